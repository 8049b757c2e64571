/*
 * Shows one bookmark's details and plays its recorded clip inline. onCreate reads the bookmark id,
 * onStart loads the bookmark on a worker thread, and applyBookmark fills the fields on the UI
 * thread, builds a VideoStreamHelper and starts a transcoded stream through onTranscodeStopped.
 * Stream callbacks post integer message codes to `handler`, which changes the loading, play,
 * pause, fullscreen and error views on its looper. The volatile and plain flags isPlaying,
 * playbackRunning, waitingForFrame and useEventTime are shared between those callbacks and the
 * click handlers. A non-null drawerLayout selects drawer mode, where the fragment removes itself
 * or shows an empty view; otherwise it finishes its activity with a result code.
 */
package com.velvoza.mobile.bookmark.cameras

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.velvoza.mipsdkmobile.callbacks.ConnectionCallback
import com.velvoza.mipsdkmobile.callbacks.PlaybackListener
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver
import com.velvoza.mipsdkmobile.communication.VideoCommand
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R.id as Id
import com.velvoza.mobile.bookmark.BookmarkItem
import com.velvoza.mobile.bookmark.BookmarkRepository
import com.velvoza.mobile.bookmark.BookmarkTimeView
import com.velvoza.mobile.bookmark.activity.BookmarkCameraPreviewActivity
import com.velvoza.mobile.bookmark.activity.EditBookmarkActivity
import com.velvoza.mobile.callbacks.StringCallback
import com.velvoza.mobile.navigation.formatElapsedTime
import com.velvoza.mobile.navigation.openFullScreen
import com.velvoza.mobile.ux.AbstractVideoActivity
import com.velvoza.mobile.ux.ScreenFragment
import com.velvoza.mobile.ux.VideoStreamHelper
import com.velvoza.mobile.ux.VideoStreamHelper.VideoStreamListener
import com.velvoza.mobile.ux.common.makeSnackbar
import com.velvoza.mobile.R

class BookmarkDetailsFragment : ScreenFragment(), PlaybackListener, VideoStreamListener {
	
	private var videoContainer: RelativeLayout? = null
	private var playbackController: VideoStreamHelper? = null
	private var loadingIndicator: ProgressBar? = null
	private var openFullscreenButton: Button? = null
	/**
	 * Set when the handler gets message 53, 57 or 58 and cleared by the next non-empty frame,
	 * which then posts 60 to hide the error; written from both the stream callback thread and the
	 * handler.
	 */
	@Volatile private var waitingForFrame: Boolean = false
	/**
	 * Becomes true on the first non-empty frame that arrives while the controller is streaming;
	 * video taps toggle the controls only after that, and stopPlayback resets it.
	 */
	@Volatile private var playbackRunning: Boolean = false
	/**
	 * Set by startPlayback and cleared by stopPlayback; openFullscreenPreview uses it to pass
	 * either the last frame timestamp or the bookmark's event time.
	 */
	private var useEventTime: Boolean = false
	private var eventTimeView: BookmarkTimeView? = null
	private var endTimeView: BookmarkTimeView? = null
	private var headlineText: TextView? = null
	private var descriptionText: TextView? = null
	private var addedByText: TextView? = null
	private var referenceIdText: TextView? = null
	private var cameraNameText: TextView? = null
	private var durationText: TextView? = null
	private var seeLiveVideoButton: Button? = null
	private var drawerLayout: DrawerLayout? = null
	private var editButton: ImageButton? = null
	/**
	 * Stays null when the attached context does not implement StringCallback, in which case
	 * showMessage drops its text.
	 */
	private var host: StringCallback? = null
	/**
	 * Set by removeFragment so that a bookmark load finishing after removal is ignored by
	 * applyBookmark.
	 */
	private var fragmentRemoved: Boolean = false
	private var videoImage: ImageView? = null
	private var cameraNameLabel: TextView? = null
	private var playVideoButton: Button? = null
	private var pauseVideoButton: Button? = null
	private var isPlaying: Boolean = false
	/**
	 * Timestamp of the most recent frame with a non-zero size.
	 */
	private var playbackTime: Long = 0
	private var errorMessageText: TextView? = null
	/**
	 * Assigned in applyBookmark, as an empty string when the bookmark has no camera id.
	 */
	private lateinit var cameraId: String
	/**
	 * Assigned in applyBookmark; createFrameParams, reportPlaybackTime and openFullscreenPreview
	 * read it, so they depend on a completed load.
	 */
	private lateinit var bookmarkItem: BookmarkItem
	private var bookmarkId: String? = null
	private var loadingContainer: LinearLayout? = null
	private var cancelLoadingText: TextView? = null
	private var bookmarkRepository: BookmarkRepository? = null
	/**
	 * Comes from the camera's "BookmarkEdit" setting and drives the visibility of either the
	 * toolbar edit button or the edit menu item.
	 */
	private var isEditable: Boolean = false
	private var startTimeView: BookmarkTimeView? = null

	override fun onAttach(context: Context) {
		super.onAttach(context)
		host = context as? StringCallback
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		val args = arguments
		// An absent or empty id finishes the host activity, and drawerLayout then stays null.
		bookmarkId = args?.getString("BookmarkId")
		if (bookmarkId.isNullOrEmpty()){
			activity?.finish()
		} else {
			// Whether this lookup finds a drawer decides every later branch through
			// hasDrawerLayout: cancel, delete and not-found handling.
			drawerLayout = activity?.findViewById(R.id.drawer_layout)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
		inflater.inflate(R.layout.bookmark_details_layout, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		vApp?.analyticsTracker?.logScreenView("BookmarkDetails")
		// Without a drawer the layout's own toolbar becomes the action bar with up navigation,
		// which onOptionsItemSelected answers by finishing the activity.
		if (!hasDrawerLayout()) {
			val toolbar = view.findViewById<View>(R.id.action_bar) as Toolbar?
			toolbar?.visibility = View.VISIBLE
			val activity = activity as? AppCompatActivity
			activity?.setSupportActionBar(toolbar)
			activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
		}


		setActionBarTitle(getString(R.string.bookmark_details_screen_title))
		// When the base class provides an action bar layout, the edit button is added there;
		// onCreateOptionsMenu then only toggles its visibility, and onDestroyView removes it.
		if (actionBarLayout != null) {
			editButton = layoutInflater.inflate(R.layout.fragment_toolbar_edit_button, null) as ImageButton
			editButton?.setOnClickListener { openEditScreen() }
			actionBarLayout?.addView(editButton)
		}
		initCancelButton()
		initVideoViews()
		initTimeViews()
		initDetailViews()
		headlineText = view.findViewById<View>(R.id.bookmark_headline_text) as TextView?
		descriptionText = view.findViewById<View>(R.id.bookmark_description_text) as TextView?
		seeLiveVideoButton = view.findViewById(R.id.see_live_video_btn)
		seeLiveVideoButton?.setOnClickListener { openFullScreen(cameraId, vApp.connectionSession, activity!!) }
		openFullscreenButton = view.findViewById(R.id.btn_open_fullscreen_camera_preview)
		openFullscreenButton?.setOnClickListener { openFullscreenPreview() }
		// Must exist before onStart calls loadBookmark; without it the lookup yields null and the
		// screen reports the bookmark as not found.
		bookmarkRepository = BookmarkRepository(context!!)
		// The retry button on the empty-content view repeats the whole load.
		view.findViewById<Button>(Id.emptyContentButton).setOnClickListener { loadBookmark() }
	}

	private fun initVideoViews(){
		videoContainer = view?.findViewById(R.id.video_container)
		videoImage = view?.findViewById(R.id.imageView1)
		videoImage?.setOnClickListener{
			// Taps act only while playing with frames flowing; showing the controls also schedules
			// their automatic hiding after 5000 ms through message 50.
			if (isPlaying && !waitingForFrame && playbackRunning){
				if (isPauseButtonVisible()){
					hidePauseButton()
					hideFullscreenButton()
				} else {
					showPauseButton()
					showFullscreenButton()
					scheduleHideLoading()
				}
			}
		}
		cameraNameLabel = view?.findViewById(R.id.txtCameraName)
		errorMessageText = view?.findViewById(R.id.video_error_message)

		playVideoButton = view?.findViewById(R.id.play_video_btn)
		playVideoButton?.setOnClickListener{
			startPlayback()
		}

		pauseVideoButton = view?.findViewById(R.id.pause_video_btn)
		pauseVideoButton?.setOnClickListener{
			pausePlayback()
		}

		loadingIndicator = view?.findViewById(R.id.loading)
		val config = resources.configuration
		updateVideoHeight(config)
	}

	private fun initCancelButton(){
		loadingContainer = view?.findViewById(R.id.loading_dlg_with_cancel_container)
		cancelLoadingText = view?.findViewById(R.id.cancel_loading_btn)
		cancelLoadingText?.setOnClickListener {
			// Clears the protocol's connection callback before leaving: in drawer mode the
			// fragment removes itself and closes the drawer, otherwise the activity finishes.
			MainApplication.protocol?.setConnectionCallback(null as ConnectionCallback?)
			if (hasDrawerLayout()) {
				removeFragment()
				closeDrawer()
			} else {
				activity?.finish()
			}
		}
	}

	private fun initTimeViews(){
		// All three time views share one text size and hide their own edit buttons, so the times
		// cannot be changed from this screen.
		val txtSize = 14f
		startTimeView = view?.findViewById(R.id.bookmark_start_time)
		startTimeView?.setLabel(getString(R.string.bookmark_start_time_label))
		startTimeView?.setLabelTextSize(txtSize)
		startTimeView?.setTimeTextSize(txtSize)
		startTimeView?.findViewById<Button>(R.id.bookmark_edit_time_btn)
			?.visibility = View.GONE

		eventTimeView = view?.findViewById(R.id.bookmark_event_time)
		eventTimeView?.setLabel(getString(R.string.bookmark_event_time_label))
		eventTimeView?.setLabelTextSize(txtSize)
		eventTimeView?.setTimeTextSize(txtSize)
		eventTimeView?.findViewById<Button>(R.id.bookmark_edit_time_btn)
			?.visibility = View.GONE

		endTimeView = view?.findViewById(R.id.bookmark_end_time)
		endTimeView?.setLabel(getString(R.string.bookmark_end_time_label))
		endTimeView?.setLabelTextSize(txtSize)
		endTimeView?.setTimeTextSize(txtSize)
		endTimeView?.findViewById<Button>(R.id.bookmark_edit_time_btn)
			?.visibility = View.GONE

	}

	private fun initDetailViews(){
		addedByText = view?.findViewById(R.id.bookmark_added_by)
		referenceIdText = view?.findViewById(R.id.bookmark_reference_id)
		cameraNameText = view?.findViewById(R.id.bookmark_camera_name)
		durationText = view?.findViewById(R.id.bookmark_duration_text)
	}

	override fun onStart() {
		super.onStart()
		// Runs on every start, so returning from the edit screen shows reloaded data and a freshly
		// created stream.
		loadBookmark()
	}

	private fun loadBookmark(){
		showLoadingContainer()
		// The repository read runs off the main thread, and the result is posted back with
		// runOnUiThread; if the activity is gone by then, the result is dropped.
		val worker = Thread{
			val item = bookmarkRepository?.getBookmarkById(bookmarkId)
			activity?.runOnUiThread { applyBookmark(item) }
		}
		worker.start()
	}

	private fun applyBookmark(item: BookmarkItem?){
		// A load that finishes after removeFragment must not touch views or start a stream.
		if(fragmentRemoved) return
		if(item == null){
			finishWithNotFound()
		} else {
			bookmarkItem = item
			hideLoadingContainer()
			cameraId = item.cameraId ?: ""
			// The controller has to exist before onTranscodeStopped, which starts a stream only
			// when a controller is present and not already streaming.
			createPlaybackController()
			onTranscodeStopped()
			isEditable = vApp.isCameraSettingYes(cameraId, "BookmarkEdit")
			activity?.invalidateOptionsMenu()
			populateFields(item)
		}
	}

	private fun createPlaybackController(){
		(VideoStreamHelper(vApp, cameraId, null, this, this, false)).also {
			playbackController = it
			it.setLive(false)
			it.setExtraParams(VideoStreamHelper.KIND_PBVA)
		}
	}

	private fun populateFields(item: BookmarkItem){
		cameraNameLabel?.text = item.cameraName
		setHeadline(item.headline)
		val description = item.description
		// A null or empty description is shown as "-".
		if(description.isNullOrEmpty()){
			setDescription("-")
		} else {
			setDescription(item.description)
		}
		setStartTime(item.startTime)
		setEventTime(item.eventTime)
		setEndTime(item.endTime)
		setAddedBy(item.addedBy)
		setReferenceId(item.referenceId)
		setCameraName(item.cameraName)
		// Duration is taken from the time views after they are set, and a missing view counts as
		// 0; for example, start 1000 and end 61000 pass 60000 to formatElapsedTime.
		setDuration(formatElapsedTime(activity!!, getEndTime() - getStartTime()))
	}

	override fun onPause() {
		super.onPause()
		// Stops the stream and unregisters the connectivity handler; onResume registers it again,
		// and the stream restarts through the next load or a 1003 message.
		stopPlayback()
		ConnectivityStateReceiver.removeHandler(connectivityHandler)
	}

	override fun onResume() {
		super.onResume()
		ConnectivityStateReceiver.addHandler(connectivityHandler)
	}

	private fun setHeadline(headline: String?){
		headlineText?.text = headline
	}

	private fun setDescription(description: String?){
		descriptionText?.text = description
	}

	private fun getStartTime(): Long{
		return startTimeView?.time ?: 0
	}

	private fun setStartTime(startTime: Long){
		startTimeView?.time = startTime
	}

	private fun setEventTime(eventTime: Long){
		eventTimeView?.time = eventTime
	}

	private fun getEndTime(): Long{
		return endTimeView?.time ?: 0
	}

	private fun setEndTime(endTime: Long){
		endTimeView?.time = endTime
	}

	private fun setAddedBy(addedBy: String?){
		addedByText?.text = addedBy
	}

	private fun setReferenceId(referenceId: String?){
		referenceIdText?.text = referenceId
	}

	private fun setCameraName(cameraName: String?){
		cameraNameText?.text = cameraName
	}

	private fun setDuration(duration: String){
		durationText?.text = duration
	}

	private fun showLoadingContainer(){
		loadingContainer?.visibility = View.VISIBLE
	}

	private fun hideLoadingContainer(){
		loadingContainer?.visibility = View.GONE
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		// Uses either the toolbar edit button or an inflated menu item, never both, and shows it
		// according to isEditable.
		when {
			actionBarLayout != null -> editButton?.visibility = if(isEditable) View.VISIBLE else View.GONE
			else -> {
				inflater.inflate(R.menu.bookmark_details_menu, menu)
				val editItem = menu.findItem(R.id.item_edit)
				editItem?.isVisible = isEditable
			}
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> activity?.finish()
			R.id.item_edit -> openEditScreen()
		}
		// Reports every item as handled, including ones matched by neither branch.
		return true
	}

	// The edit button added to the host's toolbar goes with the details.
	override fun onDestroyView() {
		super.onDestroyView()
		actionBarLayout?.removeView(editButton)
	}

	override fun onDetach() {
		super.onDetach()
		host = null
	}

	/**
	 * The video area is a third of the display height in portrait and half in landscape, using
	 * integer division; for example, 1920 px gives 640, and 1080 px in landscape gives 540.
	 */
	fun updateVideoHeight(config: Configuration) {
		var params: LinearLayout.LayoutParams?
		params = if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.heightPixels / 3)
		} else {
			LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.heightPixels / 2)
		}
		videoContainer?.layoutParams = params
		videoContainer?.invalidate()
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		updateVideoHeight(newConfig)
	}

	fun openEditScreen(){
		if (!bookmarkId.isNullOrEmpty()) {
			val intent = Intent(activity, EditBookmarkActivity::class.java)
			intent.putExtra("BookmarkId", bookmarkId)
			intent.putExtra("OpenedFromScreen", "BookmarkDetails")
			// Request code 110 is matched in onActivityResult to handle edit success, deletion or
			// a missing bookmark.
			startActivityForResult(intent, 110)
		}
	}

	fun openFullscreenPreview(){
		if (!bookmarkId.isNullOrEmpty()) {
			val intent = Intent(activity, BookmarkCameraPreviewActivity::class.java)
			// Resets the shared static flag before the preview activity opens.
			AbstractVideoActivity.returningFromActivity = false
			intent.putExtra("CameraId", cameraId)
			intent.putExtra("CameraName", bookmarkItem.cameraName)
			// After playback has been started, the preview continues from the last frame
			// timestamp; otherwise it opens at the bookmark's event time.
			intent.putExtra("Time", if (useEventTime) playbackTime else bookmarkItem.eventTime)
			intent.putExtra("PlayingState", if (isPlaying) 1.0 else 0.0)
			intent.putExtra("BookmarkId", bookmarkId)
			startActivityForResult(intent, 115)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Edit results: 111 shows a success snackbar, 112 means deleted, and 113 means not found;
		// the preview (115) only reports 113.
		if (requestCode == 110){
			when(resultCode){
				111 -> showSnackbar(getString(R.string.bookmark_edit_success_message))
				112 -> {
					if (hasDrawerLayout()) {
						removeFragment()
						showMessage(getString(R.string.bookmark_delete_success_message))
					} else {
						// Outside drawer mode, the deletion result is passed on to whoever opened
						// this activity.
						activity?.setResult(112)
						activity?.finish()
					}
				}
				113 -> finishWithNotFound()
			}
		} else if (requestCode == 115) {
			if (resultCode == 113){
				finishWithNotFound()
			}
		}
		// The base class sees every result after the local handling.
		super.onActivityResult(requestCode, resultCode, data)
	}

	fun showSnackbar(text: String?){
		makeSnackbar(activity?.findViewById(android.R.id.content), text)?.show()
	}

	fun showMessage(text: String?){
		// Nothing is delivered when the text or the host is null.
		text?.let { host?.accept(it) }
	}

	fun closeDrawer(){
		drawerLayout?.closeDrawer(Gravity.START)
	}

	fun removeFragment(){
		activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
		// Set after the commit so that later callbacks, such as applyBookmark, can see the
		// removal.
		fragmentRemoved = true
	}

	fun hasDrawerLayout() : Boolean{
		return drawerLayout != null
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, which must have one or
	 * construction throws; 1000 stops the stream, and 1003 tries to start it again.
	 */
	private val connectivityHandler = object : Handler(Looper.myLooper()!!) {

		override fun handleMessage(msg: Message) {
			when (msg.what) {
				1000 -> stopPlayback()
				1003 -> onTranscodeStopped()
			}
		}
	}

	override fun onStatusChanged() {
		// Posted to the UI thread because the stream may report from another thread.
		activity?.runOnUiThread { videoImage?.visibility = View.VISIBLE }
	}

	override fun onTranscodeStarted() {
		// Not used
	}

	override fun onOriginalSizeReported() {
		// Not used
	}

	override fun onTranscodeStopped() {
		// The streaming flag is set on the calling thread before the worker starts, so a repeated
		// call finds the controller busy and starts no second stream.
		if (playbackController != null && !isControllerBusy()) {
			playbackController!!.setStreaming(true)
			Thread {
				videoImage?.let {
					// Posts 3 to show the loading indicator, then requests a stream sized to the
					// image view's current width and height.
					handler.sendEmptyMessage(3)
					playbackController!!.startTranscodedStream(createFrameParams())
				}
			}.start()
		}
	}

	override fun onLoadProgress(progress: Int) {
		// Only progress value 2 hides the loading indicator; other values are ignored.
		if (progress == 2) {
			handler.sendEmptyMessage(2)
		}
	}

	override fun onLoadResult(result: Int) {
		// Result 3 posts 58, which the handler treats as no records; other results besides 1 post
		// nothing.
		if (result == 1) {
			handler.sendEmptyMessage(59)
		} else if (result == 3) {
			handler.sendEmptyMessage(58)
		}
	}

	override fun onFrameReceived(vCmd: VideoCommand) {
		// Frames with a size of zero skip the state updates but are still displayed and still
		// dispatch events.
		if (vCmd.frameSize > 0) {
			if (isControllerBusy() && !playbackRunning) {
				playbackRunning = true
				handler.sendEmptyMessage(61)
			}
			playbackTime = vCmd.timeStamp
			if (waitingForFrame) {
				waitingForFrame = false
				handler.sendEmptyMessage(60)
			}
		}
		VideoStreamHelper.displayFrame(vCmd, videoImage)
		dispatchPlaybackEvents(vCmd)
	}

	// Maps the playback event bits of the frame header to handler messages
	private fun dispatchPlaybackEvents(vCmd: VideoCommand) {
		// Bits are tested in a fixed order and only the first match posts; for example, flags 0x50
		// carry 0x40 and 0x10 but post only 53. The handler treats 53 and 57 as no records and 54
		// to 56 as a time reset while playing.
		if (vCmd.headerPlaybackEvents != null) {
			val events = vCmd.headerPlaybackEvents
			val flags: Int = events.flags
			if ((flags and 0x40) == 0x40) {
				handler.sendEmptyMessage(53)
			} else if ((flags and 0x10) == 0x10) {
				handler.sendEmptyMessage(54)
			} else if ((flags and 0x20) == 0x20) {
				handler.sendEmptyMessage(55)
			} else if ((flags and 0x200) == 0x200) {
				handler.sendEmptyMessage(56)
			} else if ((flags and 0x100) == 0x100) {
				handler.sendEmptyMessage(57)
			}
		}
	}

	fun stopPlayback() {
			// Resets every playback flag so the next stream starts from scratch; button visibility
			// is left unchanged.
			playbackController?.stopStream()
			isPlaying = false
			useEventTime = false
			playbackRunning = false
			waitingForFrame = false
	}

	fun pausePlayback() {
		isPlaying = false
		// Pauses by setting the speed to 0, so the stream stays open and startPlayback can resume
		// it at speed 1.
		playbackController?.setPlaybackSpeed(0.0)
		resetPlayControls()
	}

	fun resetPlayControls() {
		hidePauseButton()
		showPlayButton()
		showFullscreenButton()
	}

	fun startPlayback() {
		isPlaying = true
		useEventTime = true
		playbackController?.setPlaybackSpeed(1.0)
		hidePlaybackButtons()
	}

	fun hidePlayButton() {
		playVideoButton?.visibility = View.GONE
	}

	fun showPlayButton() {
		playVideoButton?.visibility = View.VISIBLE
	}

	fun isPauseButtonVisible(): Boolean {
		return pauseVideoButton?.visibility == View.VISIBLE
	}

	fun hidePauseButton() {
		pauseVideoButton?.visibility = View.GONE
	}

	fun showPauseButton() {
		pauseVideoButton?.visibility = View.VISIBLE
	}

	fun showFullscreenButton() {
		openFullscreenButton?.visibility = View.VISIBLE
	}

	fun hideFullscreenButton() {
		openFullscreenButton?.visibility = View.GONE
	}

	fun showError(errorMessage: String?) {
		errorMessageText?.visibility = View.VISIBLE
		errorMessageText?.text = errorMessage
		hidePlaybackButtons()
		// Clears the last displayed frame so that only the error text shows.
		videoImage?.setImageBitmap(null)
	}

	fun showNoRecords() {
		showError(getString(R.string.no_records))
	}

	fun hideError() {
		errorMessageText?.visibility = View.GONE
	}

	fun createFrameParams(): HashMap<String, String> {
		val analyticsEvent = HashMap<String, String>()
		// Width and height are 0 before layout and become the text "null" without an image view.
		analyticsEvent["DestWidth"] = videoImage?.width.toString() + ""
		analyticsEvent["DestHeight"] = videoImage?.height.toString() + ""
		// Time and TimeRangeBegin both use the bookmark start, so the stream opens at the
		// beginning of the range that ends at endTime.
		analyticsEvent["Time"] = bookmarkItem.startTime.toString() + ""
		analyticsEvent["TimeRangeBegin"] = bookmarkItem.startTime.toString() + ""
		analyticsEvent["TimeRangeEnd"] = bookmarkItem.endTime.toString() + ""
		return analyticsEvent
	}

	private fun reportPlaybackTime() {
		// Sets the stream's Time property back to the bookmark start and returns the controls to
		// their paused state.
		vApp?.changeStreamProperty(playbackController?.videoId, "Time", bookmarkItem.startTime.toString())
		isPlaying = false
		resetPlayControls()
	}

	private fun scheduleHideLoading() {
		// Removing pending messages first means repeated taps restart the 5000 ms timer instead of
		// stacking hides.
		handler.removeMessages(50)
		handler.sendEmptyMessageDelayed(50, 5000L)
	}

	private fun hidePlaybackButtons() {
		hidePlayButton()
		hidePauseButton()
		hideFullscreenButton()
	}

	/**
	 * Assigned in the init block below, which runs during construction on the constructing
	 * thread's looper.
	 */
	private var handler: Handler

	private fun finishWithNotFound() {
		if (hasDrawerLayout()) {
			// In drawer mode the screen stays open and shows its empty view with a retry button
			// instead of finishing.
			showEmptyContent()
		} else {
			activity?.setResult(113)
			activity?.finish()
		}
	}

	private fun showEmptyContent() {
		requireView().findViewById<ScrollView>(Id.mainLayout).visibility = View.GONE
		requireView().findViewById<LinearLayout>(Id.emptyContent).visibility = View.VISIBLE
		hideLoadingContainer()
		// Clearing editability and rebuilding the menu hides the edit action for the missing
		// bookmark.
		isEditable = false
		activity?.invalidateOptionsMenu()
	}

	init {
		handler = object : Handler(Looper.myLooper()!!) {
			override fun handleMessage(msg: Message) {
				// Messages arriving after the fragment is detached are dropped before any view is
				// touched.
				if (!isAdded) return
				when (msg.what) {
					2 -> hideLoading()
					3 -> showLoading()
					49 -> hidePlaybackButtons()
					50 -> {
						hidePauseButton()
						// The pause button always hides, but the fullscreen button hides only
						// while playing, so a paused clip keeps it.
						if (isPlaying) {
							hideFullscreenButton()
						}
					}
					53, 57, 58 -> {
						waitingForFrame = true
						showNoRecords()
					}
					54, 55, 56 -> saveTimeIfPlaying()
					60 -> {
						hideError()
						showFullscreenButton()
					}
					// Sent once when frames start flowing, and shows the play and fullscreen
					// buttons.
					61 -> resetPlayButtons()
				}
				super.handleMessage(msg)
			}
		}
	}

	private fun saveTimeIfPlaying() {
		if (isPlaying) {
			reportPlaybackTime()
		}
	}

	private fun resetPlayButtons() {
		showPlayButton()
		showFullscreenButton()
	}

	override fun hideLoading() {
		loadingIndicator?.visibility = View.GONE
	}

	override fun showLoading() {
		loadingIndicator?.visibility = View.VISIBLE
		// Showing the indicator also hides all playback buttons and any earlier error.
		hidePlaybackButtons()
		hideError()
	}

	private fun isControllerBusy(): Boolean {
		// Returns false when no controller has been created yet.
		return playbackController?.isStreaming ?: false
	}

	companion object
}
