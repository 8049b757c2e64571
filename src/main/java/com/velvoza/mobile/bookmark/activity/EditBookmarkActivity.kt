/*
 * Edits an existing bookmark identified by the BookmarkId extra. onStart loads it on a background
 * thread and fills the form, unless times have already changed. Save and delete each run on a
 * worker thread and post their outcome back to the UI thread. The screen finishes with result 111
 * after a save, 112 after a delete and 113 when the bookmark cannot be loaded; a failure leaves it
 * open with a snackbar.
 */
package com.velvoza.mobile.bookmark.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.velvoza.mobile.bookmark.BookmarkItem
import com.velvoza.mobile.R

class EditBookmarkActivity : AbstractAddBookmarkActivity() {

    private var bookmarkId: String? = null
    private var deleteButton: Button? = null
    private var canDelete: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is set before super.onCreate, so the base onCreate already sees it.
        layoutResId = R.layout.edit_bookmark_layout
        super.onCreate(savedInstanceState)

        bookmarkId = intent.getStringExtra("BookmarkId")
        // A missing or empty id ends the screen at once, since the load, save and delete all key
        // on it.
        if (bookmarkId.isNullOrEmpty()) {
            finish()
            return
        }

        actionBar?.setTitle(getString(R.string.edit_bookmark_screen_title))
        deleteButton = findViewById(R.id.delete_bookmark_btn)
        // The button only opens a confirmation dialog; deleteBookmark runs from that dialog's
        // click listener.
        deleteButton?.setOnClickListener { setupLoadingViews() }
    }

    override fun onStart() {
        super.onStart()
        // Skipped once times have changed, so onStart does not reload stored values over edited
        // ones.
        if (!timesChanged) {
            setupToolbar()
        }
    }

    /**
     * The save action sends the current fields through the application's updateSetting instead.
     */
    override fun saveBookmark() {
        setupTimeViews()
    }

    private fun setupLoadingViews() {
        val application = getMainApplication()
        application?.showDeleteBookmarkDialog(this, DialogInterface.OnClickListener { _, _ ->
            deleteBookmark()
        })
    }

    private fun setupToolbar() {
        setLoadingState(true)

        Thread {
            val bookmark = bookmarkRepository?.getBookmarkById(bookmarkId)
            runOnUiThread { applyBookmark(bookmark) }
        }.start()
    }

    private fun applyBookmark(bookmark: BookmarkItem?) {
        if (bookmark == null) {
            setResult(113)
            finish()
            return
        }

        hideLoading()
        startMillis = bookmark.startMillis
        endMillis = bookmark.endMillis
        cameraId = bookmark.cameraId
        cameraName = bookmark.cameraName
        // Delete permission comes from the camera's BookmarkDelete setting, and populateFields
        // applies it to the button.
        canDelete = getMainApplication().isCameraSettingYes(cameraId, "BookmarkDelete")
        // The editor's result comes after onStart started this load, so its times are kept.
        if (!timesChanged) populateFields(bookmark)
    }

    private fun populateFields(bookmark: BookmarkItem) {
        setHeadline(bookmark.headline)
        setDescription(bookmark.description)
        setStartTime(bookmark.startTime)
        setEventTime(bookmark.eventTime)
        setEndTime(bookmark.endTime)
        updateDeleteButton()
    }

    private fun setupTimeViews() {
        hideKeyboard()
        setLoadingState(false)

        Thread {
            // The save result feeds handleSaveResult.
            val result = getMainApplication().updateSetting(bookmarkId, hashMapOf(
                "Name" to headline,
                "Description" to description,
                "Time" to eventTime.toString(),
                "StartTime" to startTime.toString(),
                "EndTime" to endTime.toString()
            ))

            runOnUiThread { handleSaveResult(result) }
        }.start()
    }

    private fun handleSaveResult(success: Boolean) {
        if (success) {
            setResult(111)
            finish()
        } else {
            hideLoading()
            showSnackbar(getString(R.string.bookmark_edit_failed_message))
        }
    }

    private fun deleteBookmark() {
        hideKeyboard()
        setLoadingState(false)

        Thread {
            // A null repository counts as a failed delete, so the error snackbar is shown.
            val result = bookmarkRepository?.deleteBookmark(bookmarkId) ?: false
            runOnUiThread { handleDeleteResult(result) }
        }.start()
    }

    private fun handleDeleteResult(success: Boolean) {
        if (success) {
            setResult(112)
            finish()
        } else {
            hideLoading()
            showSnackbar(getString(R.string.bookmark_delete_error_message))
        }
    }

    private fun updateDeleteButton() {
        deleteButton?.visibility = if (canDelete) View.VISIBLE else View.GONE
    }
}
