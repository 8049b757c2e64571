/*
 * Base activity that answers a denied permission result for request code 125 with a dialog
 * pointing the user to the app's system settings page. For each denied permission it updates the
 * shared BaseMicrophoneView.recordingDisabled flag and shows the dialog only when that flag is
 * set. The dialog is built on first need and reused afterwards. Dismissing it clears the flag
 * again.
 */
package com.velvoza.mobile.ux

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.velvoza.mobile.PushToTalk.BaseMicrophoneView
import com.velvoza.mobile.R

@SuppressLint("Registered")
open class PermissionAlertActivity: LocalizedActivity() {
    private var dialogBuilder: AlertDialog.Builder? = null
    private var alertDialog: AlertDialog? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Microphone permission request
        if (requestCode == 125) {
            for (i in permissions.indices) {
                val permission = permissions[i]
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and above, a false rationale answer after denial sets
                        // recordingDisabled to true and leads to the dialog. A true answer sets it
                        // false, so no dialog appears.
                        BaseMicrophoneView.recordingDisabled = !shouldShowRequestPermissionRationale(permission)
                    }
                    if (BaseMicrophoneView.recordingDisabled) {
                        // The builder is null only before the first dialog, so createDialog runs
                        // once and later denials reuse alertDialog.
                        if (dialogBuilder == null) {
                            createDialog()
                        }
                        alertDialog?.show()
                    }
                }
            }
        }
    }

    private fun createDialog() {
        dialogBuilder = DialogHelper.createAlertBuilder(this, -1)
        dialogBuilder?.apply {
            setTitle(getString(R.string.permission_denied))
            setMessage(getString(R.string.turn_on_microphone_permission))
            setNegativeButton(getString(R.string.tab_settings)) { _, _ ->
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The package URI selects this app's own details screen for the settings action.
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)
            }
            setPositiveButton(getString(R.string.dlgOKBtn)) { _, _ ->
                alertDialog?.dismiss()
            }
            // Any dismissal, including the one from the OK button, resets the shared flag, so a
            // later denial evaluates it afresh.
            setOnDismissListener { BaseMicrophoneView.recordingDisabled = false }
        }
        alertDialog = dialogBuilder?.create()
    }
}
