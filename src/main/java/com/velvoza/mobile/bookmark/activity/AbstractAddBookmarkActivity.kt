/*
 * Provides the shared screen for entering a bookmark's headline, description and start, event and
 * end times, and leaves the actual save to a subclass through saveBookmark. A subclass sets
 * layoutResId before calling onCreate, which inflates that layout, then wires the toolbar, the
 * three time views, the loading overlay and the headline watcher, and creates the repository.
 * Tapping a time view opens BookmarkEditTimesActivity with all three times, and an accepted result
 * writes them back and sets timesChanged. Save is refused with an inline error while the headline
 * is blank, and typing clears that error again. The loading overlay also decides whether the back
 * key is honoured.
 */
package com.velvoza.mobile.bookmark.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.bookmark.BookmarkEditText
import com.velvoza.mobile.bookmark.BookmarkRepository
import com.velvoza.mobile.bookmark.BookmarkTimeView
import com.velvoza.mobile.ux.AbstractVideoActivity
import com.velvoza.mobile.ux.LocalizedActivity
import com.velvoza.mobile.ux.DialogHelper
import com.velvoza.mobile.ux.common.makeSnackbar
import com.velvoza.mobile.R
import java.util.TimeZone

abstract class AbstractAddBookmarkActivity : LocalizedActivity(), TextWatcher {

    /**
     * Read from the "OpenedFromScreen" intent extra and handed to analytics when a save goes
     * ahead.
     */
    private var openedFromScreen: String? = null
    /**
     * Set only when the times editor returns result 117, so subclasses can tell that the user's
     * edited times must not be overwritten.
     */
    protected var timesChanged: Boolean = false
    protected var actionBar: ActionBar? = null
    /**
     * Must be set by the subclass before super.onCreate, because onCreate passes it straight to
     * setContentView.
     */
    protected var layoutResId: Int = 0
    private var loadingContainer: LinearLayout? = null
    private var cancelButton: TextView? = null
    protected var bookmarkRepository: BookmarkRepository? = null
    /**
     * cameraId and cameraName are filled by the subclass and forwarded to the times editor.
     */
    protected var cameraId: String? = null
    protected var cameraName: String? = null
    /**
     * Not read here; a subclass keeps the offsets around the event time in these fields, in
     * milliseconds.
     */
    protected var startMillis: Long = 0
    protected var endMillis: Long = 0
    /**
     * Returns the raw text without trimming, or null when the layout has no headline view.
     */
    protected val headline: String?
        get() = if (headlineView == null) null else headlineView!!.text?.toString()
    protected val description: String?
        get() = if (descriptionView == null) null else descriptionView!!.text?.toString()
    /**
     * These three times read 0 when their view is missing from the layout.
     */
    protected val startTime: Long
        get() = if (startTimeView == null) 0 else startTimeView!!.time
    protected val eventTime: Long
        get() = if (eventTimeView == null) 0 else eventTimeView!!.time
    protected val endTime: Long
        get() = if (endTimeView == null) 0 else endTimeView!!.time

    private var headlineErrorView: TextView? = null
    private var timeViewsHolder: LinearLayout? = null
    private var headlineView: BookmarkEditText? = null
    private var descriptionView: BookmarkEditText? = null
    private var startTimeView: BookmarkTimeView? = null
    private var eventTimeView: BookmarkTimeView? = null
    private var endTimeView: BookmarkTimeView? = null
    private var timeZone: TimeZone = TimeZone.getDefault()
    /**
     * Cleared by setLoadingState(false) and set again by hideLoading or setLoadingState(true);
     * onBackPressed checks it.
     */
    private var backAllowed = true

    abstract fun saveBookmark()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the setup calls below, because they all look up views in this
        // layout.
        setContentView(layoutResId)
        setupToolbar()
        setupTimeViews()
        setupLoadingViews()

        bookmarkRepository = BookmarkRepository(this)
        headlineView = findViewById(R.id.bookmark_headline)
        // The activity itself is the watcher, so afterTextChanged can clear the headline error.
        headlineView?.addTextChangedListener(this)
        headlineErrorView = findViewById(R.id.bookmark_headline_error_message)
        descriptionView = findViewById(R.id.bookmark_description)
        openedFromScreen = intent.getStringExtra("OpenedFromScreen")
    }

    private fun setupLoadingViews() {
        loadingContainer = findViewById(R.id.loading_dlg_with_cancel_container)
        cancelButton = findViewById(R.id.cancel_loading_btn)
        cancelButton?.setOnClickListener {
            // Detaches the connection callback from the shared protocol before closing the screen.
            MainApplication.protocol?.setConnectionCallback(null)
            finish()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.action_bar))
        actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.close_white)
    }


    private fun setupTimeViews() {
        timeViewsHolder = findViewById(R.id.bookmark_time_views_holder)
        startTimeView = findViewById(R.id.bookmark_start_time)
        startTimeView?.setLabel(getString(R.string.bookmark_start_time_label))
        // Each view passes its own index, matching the mapping used in onTimeViewClicked.
        startTimeView?.setOnClickListener { v -> onTimeViewClicked(0) }
        eventTimeView = findViewById(R.id.bookmark_event_time)
        eventTimeView?.setLabel(getString(R.string.bookmark_event_time_label))
        eventTimeView?.setOnClickListener { v -> onTimeViewClicked(1) }
        endTimeView = findViewById(R.id.bookmark_end_time)
        endTimeView?.setLabel(getString(R.string.bookmark_end_time_label))
        endTimeView?.setOnClickListener { v -> onTimeViewClicked(2) }
    }

    // index: 0 = start time, 1 = event time, 2 = end time
    private fun onTimeViewClicked(index: Int) {
        val intent = Intent(this, BookmarkEditTimesActivity::class.java)
        AbstractVideoActivity.returningFromActivity = false
        intent.putExtra("CameraId", cameraId)
        intent.putExtra("CameraName", cameraName)
        intent.putExtra("SelectedIndex", index)
        // An index other than 0, 1 or 2 returns without launching anything. Otherwise the tapped
        // view's time also goes out as CameraUpdateTime, for example index 2 sends endTime.
        val time = when (index) {
            0 -> startTime
            1 -> eventTime
            2 -> endTime
            else -> return
        }
        intent.putExtra("StartTime", startTime)
        intent.putExtra("EventTime", eventTime)
        intent.putExtra("EndTime", endTime)
        intent.putExtra("CameraUpdateTime", time)
        // This request code must match the check in onActivityResult for the returned times to be
        // applied.
        startActivityForResult(intent, 116)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.add_edit_bookmark_menu, menu)
        return true
    }

    /**
     * Always reports the item as handled, even for unknown ids. Home closes the screen without
     * saving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.item_save_changes -> {
                // A headline of only spaces counts as empty, so both analytics and the save are
                // skipped and the error is shown instead.
                if (isHeadlineEmpty) {
                    showHeadlineError()
                } else {
                    val mainApplication = mainApplication
                    mainApplication?.analyticsTracker?.logBookmarkEdited(openedFromScreen)
                    saveBookmark()
                }
                return true
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 116: times editor request, 117: times were changed there
        if (requestCode == 116) {
            if (resultCode == 117) {
                // If data is null, all three times become 0. If one key is missing, that time
                // keeps its current value, for example no "EndTime" leaves endTime unchanged.
                setStartTime(
                    data?.getLongExtra("StartTime", startTime) ?: 0
                )
                setEventTime(
                    data?.getLongExtra("EventTime", eventTime) ?: 0
                )
                setEndTime(data?.getLongExtra("EndTime", endTime) ?: 0)
                timesChanged = true
            }
        } else {
            // Any other result for request 116 leaves the times and timesChanged untouched.
            super.onActivityResult(requestCode, resultCode, data)

        }
    }

    protected fun showSnackbar(message: String) {
        val snackbar = makeSnackbar(
            findViewById(android.R.id.content),
            message
        )
        snackbar?.show()
    }

    /**
     * Shows the overlay either way. With true, the cancel button shows and back still works; with
     * false, the cancel button hides and back is ignored until hideLoading runs.
     */
    protected fun setLoadingState(showLoadingMessage: Boolean) {
        backAllowed = showLoadingMessage
        loadingContainer?.visibility = View.VISIBLE
        cancelButton?.visibility = if (showLoadingMessage) View.VISIBLE else View.GONE
    }

    protected fun hideLoading() {
        backAllowed = true
        loadingContainer?.visibility = View.GONE
    }

    protected fun hideKeyboard() {
        DialogHelper.hideKeyboard(this)
    }

    /**
     * Each setter below does nothing when its view is missing from the layout.
     */
    protected fun setHeadline(headline: String?) {
        if (headlineView != null) headlineView!!.setText(headline)
    }

    protected fun setDescription(description: String?) {
        if (descriptionView != null) descriptionView!!.setText(description)
    }

    protected fun setStartTime(time: Long) {
        if (startTimeView != null) startTimeView!!.time = time
    }

    protected fun setEventTime(time: Long) {
        if (eventTimeView != null) eventTimeView!!.time = time
    }

    protected fun setEndTime(time: Long) {
        if (endTimeView != null) endTimeView!!.time = time
    }

    /**
     * While the overlay is shown without its cancel button, the back key is swallowed; the toolbar
     * home item still closes the screen through onOptionsItemSelected.
     */
    override fun onBackPressed() {
        if (backAllowed) {
            super.onBackPressed()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Clears the error only when the headline now has non-blank text and the error is showing, so
     * typing spaces keeps the error visible.
     */
    override fun afterTextChanged(s: Editable) {
        if (!isHeadlineEmpty && isHeadlineErrorVisible) {
            hideHeadlineError()
        }
    }

    /**
     * Swaps the headline field to a red background and shows the message; hideHeadlineError
     * restores the normal selector and hides the message.
     */
    fun showHeadlineError() {
        headlineView?.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red)
        headlineErrorView?.visibility = View.VISIBLE
    }

    fun hideHeadlineError() {
        headlineView?.setBackgroundResource(R.drawable.milestone_edit_text_selector)
        headlineErrorView?.visibility = View.GONE
    }

    val isHeadlineErrorVisible: Boolean get() = headlineErrorView?.visibility == View.VISIBLE

    /**
     * True when the headline view is missing or its trimmed text is empty.
     */
    protected val isHeadlineEmpty: Boolean get() = headlineView == null || headlineView!!.text?.trim().isNullOrEmpty()
}
