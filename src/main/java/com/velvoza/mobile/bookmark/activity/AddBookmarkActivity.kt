/*
 * Creates a new bookmark for one camera around an event time given in the intent. Each onStart,
 * unless the user has already edited the times, fetches the before and after offsets on a
 * background thread and places start and end around the event time. Saving runs on another thread,
 * returns result 108 on success and shows a snackbar on failure; a failed offset fetch returns 109
 * and closes.
 */
package com.velvoza.mobile.bookmark.activity

import android.os.Bundle
import com.velvoza.mobile.bookmark.BookmarkItem
import com.velvoza.mobile.R
import java.util.concurrent.TimeUnit

class AddBookmarkActivity : AbstractAddBookmarkActivity() {
    private var bookmarkInfo: BookmarkItem.BookmarkNeighbors? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which inflates this layout.
        layoutResId = R.layout.add_bookmark_layout
        super.onCreate(savedInstanceState)
        cameraId = intent.getStringExtra("CameraId")
        cameraName = intent.getStringExtra("CameraName")
        // Without a camera id the screen closes at once.
        if (cameraId.isNullOrEmpty()) {
            finish()
            return
        }
        actionBar?.title = getString(R.string.add_bookmark_screen_title)
        // If the "Time" extra is absent, the event time becomes 0.
        setEventTime(intent.getLongExtra("Time", 0))
    }

    override fun onStart() {
        super.onStart()
        if (!timesChanged) {
            loadBookmarkInfo()
        }
    }

    override fun saveBookmark() {
        addBookmark()
    }

    private fun loadBookmarkInfo() {
        // Loading with the cancel button shown, so the user can still leave while the offsets are
        // fetched.
        setLoadingState(true)
        Thread {
            val bookmarkInfo = bookmarkRepository?.getBookmarkRange(cameraId)
            runOnUiThread { handleLoadedInfo(bookmarkInfo) }
        }.start()
    }

    private fun handleLoadedInfo(bookmarkInfo: BookmarkItem.BookmarkNeighbors?) {
        // A null result, from a missing repository or a failed fetch, ends the screen with result
        // 109.
        if (bookmarkInfo == null) {
            setResult(109)
            finish()
            return
        }
        hideLoading()
        this.bookmarkInfo = bookmarkInfo
        // The editor's result comes after onStart started this load, so its times are kept.
        if (!timesChanged) applyBookmarkInfo()
    }

    // Places start and end time around the event time using the offsets (in seconds) from the server
    private fun applyBookmarkInfo() {
        if (bookmarkInfo != null) {
            startMillis = TimeUnit.SECONDS.toMillis(bookmarkInfo!!.before)
            endMillis = TimeUnit.SECONDS.toMillis(bookmarkInfo!!.after)
        }
        // For example, event time 1,000,000 ms with before 30 and after 60 gives start 970,000 and
        // end 1,060,000.
        setStartTime(eventTime - startMillis)
        setEndTime(eventTime + endMillis)
    }

    private fun addBookmark() {
        hideKeyboard()
        // Hides the cancel button and blocks back until handleSavedId runs on the UI thread.
        setLoadingState(false)
        Thread {
            val bookmarkId = bookmarkRepository?.createBookmark(
                cameraId,
                description,
                null,
                null,
                eventTime,
                startTime,
                endTime,
                headline
            )
            runOnUiThread { handleSavedId(bookmarkId) }
        }.start()
    }

    private fun handleSavedId(bookmarkId: String?) {
        // A null or empty id counts as failure, so the overlay is hidden and the screen stays open
        // for another try.
        if (!bookmarkId.isNullOrEmpty()) {
            setResult(108)
            finish()
        } else {
            hideLoading()
            showSnackbar(getString(R.string.bookmark_add_failed_message))
        }
    }
}
