/*
 * Lets the user edit the saved bookmark filter: a keyword, an optional time range that is either a
 * spinner preset or a custom start and end picked with date sliders, and a set of cameras.
 * onCreate copies the stored filter into fields, onViewCreated pushes those fields into the views
 * and wires the listeners, and each edit updates the fields again. On save, collectFilter builds a
 * fresh BookmarkFilterItem and writes it to BookmarkRepository. Tablets save from the parent
 * fragment's toolbar and notify FilterResultListener; phones use the options menu and report to
 * the target fragment with request code 10.
 */
package com.velvoza.mobile.bookmark.cameras

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.velvoza.mipsdkmobile.Logger
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import com.velvoza.mobile.bookmark.BookmarkEditText
import com.velvoza.mobile.bookmark.BookmarkFilterItem
import com.velvoza.mobile.bookmark.BookmarkRepository
import com.velvoza.mobile.navigation.formatDurationText
import com.velvoza.mobile.navigation.isTablet
import com.velvoza.mobile.navigation.openBookmarkAddCameras
import com.velvoza.mobile.ux.ConnectionBannerManager
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.velvoza.mobile.ux.SlidingActionButton
import com.velvoza.mobile.ux.DialogHelper
import com.velvoza.mobile.ux.common.makeSnackbarWithDuration
import com.velvoza.mobile.uielements.CustomSpinner
import com.googlecode.android.widgets.DateSlider.DateSlider
import com.googlecode.android.widgets.DateSlider.DateTimeSlider
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * The fields hold the filter being edited; they survive view recreation because onCreate loads
 * them only once per fragment instance.
 */
class BookmarkFilterFragment : Fragment() {

    /**
     * Nullable because it is built only when an activity is attached; when it is null,
     * collectFilter writes nothing.
     */
    private var bookmarkStore: BookmarkRepository? = null
    private lateinit var connectionWatcher: ConnectionBannerManager
    /**
     * Set in onAttach from the parent fragment; it stays null when the parent does not implement
     * the interface, and then a tablet save only stores the filter.
     */
    private var resultListener: FilterResultListener? = null

    /**
     * Range bounds in epoch milliseconds, as stored in the repository and shown in the start and
     * end labels.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    /**
     * Captured once when the fragment is built; the formatters and the date sliders both use it,
     * so the labels and the sliders agree.
     */
    private val timeZone = TimeZone.getDefault()
    private var keyword: String? = null
    /**
     * -1 means no saved time filter, 0 to 5 are the spinner presets handled in intervalListener,
     * and 6 marks a custom range set through the date sliders.
     */
    private var selectedInterval = -1
    /**
     * Comma-separated camera ids; null or empty means no cameras are selected.
     */
    private var cameraIds: String? = null
    /**
     * Last spinner index chosen in this instance; it is not loaded from the repository, so a
     * restored custom range re-selects index 0 unless the user picked another entry earlier.
     */
    private var spinnerPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bookmarkStore = activity?.let { BookmarkRepository(it) }
        val filter = bookmarkStore?.getBookmarkFilter()
        // Copies the saved filter into the editable fields, so the view setup in onViewCreated
        // starts from the last saved state.
        startTime = filter?.startTime!!
        endTime = filter.endTime
        keyword = filter.keyword
        cameraIds = filter.cameras
        selectedInterval = filter.selectedPosition
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmark_filter, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the cast fails, the exception is only logged, tagged with the companion's class
            // name, and resultListener stays null.
            resultListener = parentFragment as FilterResultListener
        } catch (exception: ClassCastException) {
            Logger.logDebug(FACTORY.javaClass.name, exception.message)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity?.application as? MainApplication)?.analyticsTracker?.logScreenView("BookmarksFilter")
        // On tablets the menu lives on the parent's toolbar, so the click handler is attached
        // there; phones use this fragment's own options menu instead.
        if (isTablet(requireContext())) {
            parentFragment?.let {
                it.requireView().findViewById<Toolbar>(R.id.toolbarFilter)?.setOnMenuItemClickListener { item ->
                    if (item.itemId == R.id.item_save_changes) {
                        collectFilter()
                        resultListener?.onFilterApplied()
                    } else if (item.itemId == android.R.id.home) {
                        parentFragment!!.childFragmentManager.popBackStackImmediate()
                    }
                    super.onOptionsItemSelected(item)
                }
            }
        } else {
            activity?.invalidateOptionsMenu()
            configureSpinnerActivity()
        }
        // Obtained here because onResume attaches it, and onResume runs only after the view has
        // been created.
        connectionWatcher = ConnectionBannerManager.getInstance(activity)
        requireView().findViewById<CheckBox>(R.id.specificTimeCheck).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<Group>(R.id.groupSpecificTimeFrame).visibility = View.VISIBLE
            } else {
                requireView().findViewById<Group>(R.id.groupSpecificTimeFrame).visibility = View.GONE
                // When intervalListener is attached, moving the spinner back to the first entry
                // also recomputes a 2-hour range.
                requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).setSelection(0)
            }
        }
        // Checking the box fires the listener above, which shows the time group for a saved range.
        if (selectedInterval > -1) {
            requireView().findViewById<CheckBox>(R.id.specificTimeCheck).isChecked = true
        }
        requireView().findViewById<BookmarkEditText>(R.id.bookmarkKeywordEditText).setText(keyword)
        requireView().findViewById<ImageView>(R.id.tooltipIcon).setOnClickListener {
            val bar = makeSnackbarWithDuration(
                requireView().findViewById<CoordinatorLayout>(R.id.coordinator),
                getString(R.string.bookmarks_filter_keyword_tooltip), 5000)
            bar?.show()
        }
        requireView().findViewById<LinearLayout>(R.id.labelSpinner).setOnClickListener {
            requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).performClick()
        }
        // The spinner itself is disabled; the surrounding label opens it through performClick
        // instead.
        requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).isEnabled = false
        // Re-attaches intervalListener after it was removed for a custom range. The restored
        // selection then cannot overwrite the saved times, but a later pick by the user still
        // applies a preset.
        requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).performClickListener = object : CustomSpinner.OnPerformClickListener {
            override fun onPerformClick() {
                if (requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).onItemSelectedListener == null) {
                    requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).onItemSelectedListener = intervalListener
                }
            }
        }
        // The adapter hides the closed spinner view, so only the label shows; the entries appear
        // in the drop-down layout.
        val spinnerAdapter = SelectionSpinnerAdapter(activity!!, R.layout.spinner_text_view,
            resources.getStringArray(R.array.filter_bookmark_times))
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_bookmark_filter_drop_down_view)
        requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).adapter = spinnerAdapter
        // A custom range (6) is restored with the listener detached, because a selection callback
        // would replace the saved start and end with a preset. The labels are filled from the
        // saved times directly.
        if (selectedInterval == 6) {
            requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).onItemSelectedListener = null
            requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).setSelection(spinnerPosition)
            updateStartTime(startTime)
            updateEndTime(endTime)
            updateDuration(startTime, endTime)
        } else {
            if (selectedInterval > -1)
                // Restores the saved preset index; intervalListener, attached next, is what turns
                // an index into start and end times.
                requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).setSelection(selectedInterval)

            requireView().findViewById<CustomSpinner>(R.id.spinnerTimeIntervals).onItemSelectedListener = intervalListener
        }
        requireView().findViewById<RelativeLayout>(R.id.layoutAddCamera).setOnClickListener {
            openBookmarkAddCameras(fragmentManager!!, this@BookmarkFilterFragment, activity!!, cameraIds)
        }
        // 1 and 2 tell showDateSlider which bound to edit.
        requireView().findViewById<Button?>(R.id.bookmark_edit_start_time_btn)?.setOnClickListener { showDateSlider(1) }
        requireView().findViewById<Button?>(R.id.bookmark_edit_end_time_btn)?.setOnClickListener { showDateSlider(2) }
        showSelectedCameras(cameraIds)
        requireView().findViewById<Button?>(R.id.clearAllFiltersBtn)?.setOnClickListener { resetFilterFields() }
        if (isTablet(requireContext())) {
            requireView().findViewById<ScrollView>(R.id.filterScrollView).setBackgroundColor(
                ContextCompat.getColor(activity!!, R.color.filters_tablet_background))
        }
    }

    private fun configureSpinnerActivity() {
        val activity = activity
        // Only a MainSpinnerActivity host gets the close-icon toolbar and the title; other hosts
        // are left unchanged.
        if (activity is MainSpinnerActivity) {
            activity.setToolbarMode(MainSpinnerActivity.ToolbarMode.INDICATOR_CLOSE_ICON)
            activity.setToolbarTitle(getString(R.string.filter_bookmarks_screen_title))
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with detach in onPause, so the banner watches the connection only while this
        // screen is resumed.
        connectionWatcher.attach(activity)
    }

    override fun onPause() {
        connectionWatcher.detach()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Tablets get their save and home actions from the parent's toolbar, so nothing is
        // inflated for them. On phones the sliding handler of the activity's action button is also
        // cleared.
        if (!isTablet(requireContext())) {
            inflater.inflate(R.menu.filter_views_menu, menu)
            activity?.findViewById<SlidingActionButton?>(R.id.action_button)?.setSlidingHandler(null)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_save_changes) {
            collectFilter()
            // Reports the saved filter to the target fragment with request code 10 and an OK
            // result, then closes the screen by popping the parent's child back stack. The method
            // returns the pop's result.
            targetFragment!!.onActivityResult(10, Activity.RESULT_OK, null)
            return parentFragment!!.childFragmentManager.popBackStackImmediate()
        } else if (item.itemId == android.R.id.home) {
            return parentFragment!!.childFragmentManager.popBackStackImmediate()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun collectFilter() {
        val bookmarkFilter = BookmarkFilterItem()
        // A keyword is stored only when it contains non-blank text, and it is stored untrimmed: "
        // cam " keeps its spaces, while "   " leaves the keyword unset.
        requireView().findViewById<BookmarkEditText>(R.id.bookmarkKeywordEditText).text?.takeIf {
            it.trim().isNotEmpty()
        }?.let {
            bookmarkFilter.keyword = it.toString()
        }
        if (requireView().findViewById<CheckBox>(R.id.specificTimeCheck).isChecked) {
            bookmarkFilter.startTime = startTime
            bookmarkFilter.endTime = endTime
            // The interval index is recorded only when both bounds are positive, so a checked box
            // with no chosen range saves the times but no index.
            if (startTime > 0L && endTime > 0L) {
                bookmarkFilter.selectedPosition = selectedInterval
            }
        } else {
            // -1 in both bounds marks that no time range applies.
            bookmarkFilter.startTime = -1L
            bookmarkFilter.endTime = -1L
        }
        bookmarkFilter.cameras = cameraIds
        bookmarkStore?.setBookmarkFilter(bookmarkFilter)
    }

    /**
     * Maps a spinner index to a preset length in hours: 0→2, 1→6, 2→12, 3→24, 4→the whole previous
     * day, 5→168. Any other index only records the position.
     */
    val intervalListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            selectedInterval = position
            spinnerPosition = position
            when (selectedInterval) {
                0 -> setPresetRange(2, false)
                1 -> setPresetRange(6, false)
                2 -> setPresetRange(12, false)
                3 -> setPresetRange(24, false)
                4 -> setPresetRange(24, true)
                5 -> setPresetRange(7 * 24, false)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes any keyboard left open by the keyword field when the view goes away.
        DialogHelper.hideKeyboard(activity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A missing extra or missing data sets cameraIds to null, which clears the selection.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            cameraIds = data?.getStringExtra("search_camera_ids")
            // The picker answers as it closes, after this screen's view may have come back.
            if (view != null) showSelectedCameras(cameraIds)
        }
    }

    private fun getCameraName(cameraId: String): String? {
        // Searches the current session's cameras and returns the type of the first one whose name
        // equals the id. It returns null when there is no session or no match, and the label then
        // shows empty.
        return ((activity?.application as? MainApplication)?.connectionSession?.cameras?.find {
            it.name == cameraId
        })?.type
    }

    private fun showSelectedCameras(cameraIds: String?) {
        val details = requireView().findViewById<TextView>(R.id.tvSelectedCamerasDetails)
        // Shows the none-selected text for null or empty, the lookup result for a single id, and
        // otherwise a plural count: "a,b,c" splits into 3 parts and uses the quantity string for
        // 3.
        details.text =
            if (cameraIds.isNullOrEmpty()) context?.resources?.getString(R.string.bookmark_filters_cameras_none_selected)
            else cameraIds.split(",").let {
                if (it.size == 1) getCameraName(it[0])
                else context?.resources?.getQuantityString(R.plurals.numberOfSelectedCameras, it.size, it.size)
            }
    }

    private fun resetFilterFields() {
        requireView().findViewById<BookmarkEditText>(R.id.bookmarkKeywordEditText).text = null
        // Unchecking runs the checkbox listener, which hides the range group and resets the
        // spinner; nothing reaches the repository until save.
        requireView().findViewById<CheckBox>(R.id.specificTimeCheck).isChecked = false
        cameraIds = null
        showSelectedCameras(cameraIds)
    }

    private fun setPresetRange(hour: Int, previousDay: Boolean) {
        val cal = Calendar.getInstance()
        if (previousDay) {
            // Hour 24 rolls the lenient calendar to the midnight that starts tomorrow; stepping
            // back one day then gives the midnight that starts today, which is the end of
            // yesterday.
            cal.set(Calendar.HOUR_OF_DAY, 24)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.add(Calendar.DAY_OF_MONTH, -1)
        }
        val endT = cal.time.time
        // For the previous day, 24*3600000 - 60000 = 86,340,000 ms before midnight, and the extra
        // 60000 subtracted below puts the start exactly 86,400,000 ms earlier, at yesterday 00:00.
        // For 2 hours the start is 7,200,000 ms before now. The Int product stays below 2^31 even
        // for 168 hours (604,800,000).
        startTime = endT - (hour * 3600000 - if (previousDay) 60000 else 0)
        endTime = endT
        if (previousDay) {
            startTime -= 60000
        }
        updateStartTime(startTime)
        updateEndTime(endTime)
        updateDuration(startTime, endTime)
    }

    private fun updateDuration(start: Long, end: Long) {
        // The result is the label text followed by the formatted length of end minus start.
        val headerText = activity?.getString(R.string.bookmark_filter_duration_label) +
                formatDurationText(requireActivity(), end - start)
        requireView().findViewById<TextView>(R.id.tvDuration).text = headerText
    }

    fun formatTime(time: Long): String {
        // Uses MEDIUM style in the default locale, rendered in the captured time zone.
        val dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM)
        dateFormat.timeZone = timeZone
        return dateFormat.format(Date(time))
    }

    fun formatDate(time: Long): String {
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        dateFormat.timeZone = timeZone
        return dateFormat.format(Date(time))
    }

    private fun formatDateTime(time: Long): String {
        // Both the start and end labels use this "date - time" form.
        return formatDate(time) + " - " + formatTime(time)
    }

    interface FilterResultListener {
        fun onFilterApplied()
    }

    /**
     * A named companion; its class name is the log tag used in onAttach.
     */
    companion object FACTORY {
        fun create(): BookmarkFilterFragment {
            return BookmarkFilterFragment()
        }
    }

    /**
     * Type 1 edits the start and type 2 the end; any other value shows nothing.
     */
    private fun showDateSlider(type: Int) {
        val cal = Calendar.getInstance(timeZone)
        var dSlider: DateTimeSlider? = null
        when (type) {
            1 -> {
                cal.timeInMillis = startTime
                dSlider = DateTimeSlider(context, object : DateSlider.OnDateSetListener {
                    override fun onDateSet(slider: DateSlider?, selectedDate: Calendar) {
                        setCustomTime(type, selectedDate.time.time)
                    }
                }, cal)
                // The start may be no later than one minute before the end, and the end (below) no
                // earlier than one minute after the start, so slider picks keep at least 60,000 ms
                // between the bounds.
                dSlider.setMaxTime(endTime - 60000)
                dSlider.setMaxTimeEnabled(true)
            }
            2 -> {
                cal.timeInMillis = endTime
                dSlider = DateTimeSlider(context, object : DateSlider.OnDateSetListener {
                    override fun onDateSet(slider: DateSlider?, selectedDate: Calendar) {
                        setCustomTime(type, selectedDate.time.time)
                    }
                }, cal)
                dSlider.setMinTime(startTime + 60000)
                dSlider.setMinTimeEnabled(true)
            }
        }
        dSlider?.show()
        resizeDialog(dSlider)
    }

    private fun resizeDialog(dialog: DateTimeSlider?) {
        if (dialog != null) {
            val displayMetrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            var height = displayMetrics.heightPixels
            // Uses the shorter screen side as the width, e.g. 1080 on a 1080x1920 display, so the
            // dialog fits in either orientation; the height wraps its content.
            height = if (width < height) width else height
            dialog.window?.setLayout(height, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun setCustomTime(type: Int, time: Long) {
        // Any slider pick marks the range as custom (6), which onViewCreated later restores
        // without letting the spinner recompute it. The spinner's shown selection does not change.
        selectedInterval = 6
        when (type) {
            1 -> updateStartTime(time)
            2 -> updateEndTime(time)
        }
        updateDuration(startTime, endTime)
    }

    private fun updateStartTime(time: Long) {
        // The label updates only while the view exists, but the field is always set, so
        // collectFilter sees the new value.
        view?.findViewById<TextView>(R.id.tvStartTime)?.text = formatDateTime(time)
        startTime = time
    }

    private fun updateEndTime(time: Long) {
        view?.findViewById<TextView>(R.id.tvEndTime)?.text = formatDateTime(time)
        endTime = time
    }

    /**
     * Fake spinner adapter used to create "button-text" behaviour for spinner.
     * This class overrides getView method to hide selected item from closed spinner.
     */
    private class SelectionSpinnerAdapter(
        context: Context?, textViewResourceId: Int, selectionList: Array<String>
    ) : ArrayAdapter<String>(context!!, textViewResourceId, selectionList) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return super.getView(position, convertView, parent).apply {
                // Only the closed spinner view is hidden; drop-down rows come from
                // getDropDownView, which is not overridden.
                visibility = View.GONE
            }
        }
    }
}
