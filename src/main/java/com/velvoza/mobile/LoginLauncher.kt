/*
 * Builds a login address by joining baseUrl and path, then adds only the user name, culture and
 * return URL that are not empty. It asks DialogHelper.openUrl to open the result and returns
 * whatever that call reports.
 */
package com.velvoza.mobile

import android.content.Context
import android.net.Uri
import com.velvoza.mobile.ux.DialogHelper

/**
 * Opens the web login page, passing the user name, culture and return URL as query parameters when given.
 */
class LoginLauncher {

    companion object LoginUrlBuilder {

        @JvmStatic
        fun launch(context: Context?, baseUrl: String?, path: String?, userName: String?, lang: String?, returnUrl: String?): Boolean {
            // Both baseUrl and path must be non-empty, otherwise nothing is opened and false is
            // returned. They are joined as plain strings, so any separating slash must already be
            // in one of them.
            if (!baseUrl.isNullOrEmpty() && !path.isNullOrEmpty()) {
                val params = buildParams(userName, lang, returnUrl)
                val uri = buildUri(baseUrl + path, params)
                return DialogHelper.openUrl(context, uri.toString())
            }
            return false
        }

        private fun buildParams(userName: String?, lang: String?, returnUrl: String?): Map<String, String> {
            // HashMap gives no ordering guarantee, so the order of the query parameters in the
            // built address is not fixed.
            val map = HashMap<String, String>()
            if (!userName.isNullOrEmpty()) map["Username"] = userName
            if (!lang.isNullOrEmpty()) map["culture"] = lang
            if (!returnUrl.isNullOrEmpty()) map["ReturnUrl"] = returnUrl
            return map
        }

        private fun buildUri(target: String, params: Map<String, String>): Uri {
            var uri = Uri.parse(target).buildUpon()
            for ((key, value) in params) {
                // appendQueryParameter encodes each key and value, and any query already in target
                // is kept ahead of the added ones.
                uri = uri.appendQueryParameter(key, value)
            }
            return uri.build()
        }
    }
}
