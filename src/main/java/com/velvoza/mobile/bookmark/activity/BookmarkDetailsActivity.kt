/*
 * Shows a BookmarkDetailsFragment for the bookmark id taken from the intent, closing at once when
 * the id is missing or empty.
 */
package com.velvoza.mobile.bookmark.activity

import android.os.Bundle
import com.velvoza.mobile.bookmark.cameras.BookmarkDetailsFragment
import com.velvoza.mobile.ux.LocalizedActivity
import com.velvoza.mobile.R

class BookmarkDetailsActivity : LocalizedActivity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.fragment_container)
        val bookmarkId = intent?.getStringExtra("BookmarkId")
        if (bookmarkId.isNullOrEmpty()) {
            finish()
            return
        }
        // The id is handed to the fragment as its arguments under the same BookmarkId key; replace
        // swaps out any fragment already in the container.
        val bn = Bundle()
        bn.putString("BookmarkId", bookmarkId)
        val fragment = BookmarkDetailsFragment()
        fragment.arguments = bn
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container_root_layout, fragment).commit()
    }
}
