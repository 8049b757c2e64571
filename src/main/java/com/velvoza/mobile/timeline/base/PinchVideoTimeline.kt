/*
 * Draws a video timeline view with zoom-dependent ticks and time labels, coloured bands for
 * motion, recording and audio events, bookmark icons, anchor markers and an optional editing
 * overlay with start, end and inner handles. Each onDraw takes the visible window in seconds, asks
 * the events listener to reload when that window nears the edge of the last requested range,
 * rebuilds the tick map, and paints layers in a fixed order while recording every shape for
 * accessibility. Editing state lives in a TimeSelectionController that calls onChanged to redraw.
 * isInternal switches handle drawing, hit testing and every layout fraction. Event times are
 * milliseconds, and timeline positions are whole seconds.
 */
package com.velvoza.mobile.timeline.base

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import androidx.core.view.ViewCompat
import com.velvoza.mobile.app.timeline.drawing.ColorUtil
import com.velvoza.mobile.app.timeline.drawing.TimeSelectionController
import com.velvoza.mobile.app.timeline.drawing.ZoomLevel
import com.velvoza.mobile.app.timeline.event.TimeMarkerModel
import com.velvoza.mobile.app.timeline.listener.TimeChangeListener
import com.velvoza.mobile.app.timeline.listener.TimeMarkerListener
import com.velvoza.mobile.R
import com.velvoza.mobile.timeline.accessibility.TimelineContentDescription
import com.velvoza.mobile.timeline.listener.EventsReloadListener
import com.velvoza.mobile.timeline.listener.ItemSelectionListener
import com.velvoza.mobile.timeline.listener.ValueChangeListener
import com.velvoza.mobile.timeline.model.LockMode
import com.velvoza.mobile.timeline.model.TimelineItem
import com.velvoza.mobile.ux.DialogHelper
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Identifiers for the three editing handles. They are the keys passed to the controller's
 * selectTime and getLabel, the values reported to onEventTimeClickListener, and the entries of
 * itemOrder.
 */
private const val EVENT_START_TIME_MARKER = "EventStartTime"
private const val EVENT_END_TIME_MARKER = "EventEndTime"
private const val EVENT_INNER_TIME_MARKER = "EventInnerTime"

class PinchVideoTimeline constructor(
    ctx: Context,
    attrs: AttributeSet) : BaseTimeline(ctx, attrs), TimeSelectionController.ChangeListener {

    //zoom related data
    private val zoomLevels = SparseArray<ZoomLevel>()

    //talkback content description support
    private val timelineDescription = TimelineContentDescription()

    /**
     * Earliest start and latest end among videoEvents, in the same units as the events' start and
     * end. The videoEvents setter keeps them in step and resets them to 0 and Long.MAX_VALUE when
     * the list is empty.
     */
    var videoEventsStartTime: Long = 0
        private set
    var videoEventsEndTime: Long = Long.MAX_VALUE
        private set
    //colors
    private var activeColor: Int
    private var inactiveColor: Int
    private var defaultColor: Int
    private var fillColor: Int
    private var textColor: Int
    private var audioOutColor: Int
    private var audioInColor: Int
    private var recordingColor: Int
    private var motionColor: Int
    private var markerColor: Int
    /**
     * selectionColor paints the two thin bands between the start and end handles, and
     * selectionFillColor paints the full-height area between them.
     */
    private var selectionColor: Int
    private var selectionFillColor: Int
    private var innerMarkerColor: Int

    //The main logic for the internal event
    private var isInternal: Boolean = false
    /**
     * Passes this view as its ChangeListener, so onChanged and onMarkerChanged below are the
     * controller's callbacks.
     */
    private val timeSelectionController = TimeSelectionController(this)
    /**
     * When true, events and markers are drawn in full even while an editing mode is set. When
     * false, they are clamped or hidden outside the start..end selection (see isClippingDisabled).
     */
    var drawEventsOutsideInternalEvents = false

    //whether the area between the internal event start and end is filled while editing
    var drawFillColorInsideInternalEventEdit = true

    //loading related data
    //defines how much time to load (compared to the current time in view, a value of 3 means 3 screen with the current time in the middle)
    private var loadedEventsScreens = 3
    //defines the amount of smoothing to apply when loading events (a value between 0 and 1 where 1 will load new data for every pixel the timeline moves
    private var smoothLoadingFactor = 0.15
    /**
     * Last requested load range in whole seconds. Zero in either field counts as nothing requested
     * yet, so the next draw always calls reloadEvents.
     */
    private var requestedEventsStart: Long = 0;
    private var requestedEventsEnd: Long = 0

    /**
     * The requested range converted from seconds to milliseconds, e.g. a start of 820 reads as
     * 820000.
     */
    val requestedEventsStartTimeInMillis: Long get() = requestedEventsStart * 1000
    val requestedEventsEndTimeInMillis: Long get() = requestedEventsEnd * 1000

    /**
     * How far, in seconds, the load range reaches before and after the current time. It is
     * recomputed on every draw as the visible half-width times loadedEventsScreens.
     */
    var eventsBeforeTimeSpan: Long = 0
        private set
    var eventsAfterTimeSpan: Long = 0
        private set
    /**
     * Slack, in seconds, that the visible window may move inside the requested range before a
     * reload is requested. It is the visible width times smoothLoadingFactor.
     */
    private var loadSpan: Long = 0

    //text drawn in the center when the timeline is not scrollable
    var centerTimelineText: String = ""
        set(value) {
            field = value
            invalidate()
        }

    //drawing related data
    private val rect = RectF()

    /**
     * Styled attributes are read by index from the PinchVideoTimeline styleable array, each with a
     * fallback when unset, and the TypedArray is recycled only after the last read. The text size
     * is a dimension in pixels defaulting to 32, and the stroke width used for tick lines is fixed
     * at 4 pixels.
     */
    init {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.PinchVideoTimeline)
        activeColor = attributes.getColor(0, Color.WHITE)
        inactiveColor = attributes.getColor(5, ColorUtil.withAlpha(Color.WHITE, 50))
        defaultColor = attributes.getColor(1, Color.BLACK)
        fillColor = attributes.getColor(6, ColorUtil.withAlpha(Color.BLACK, 120))
        textColor = attributes.getColor(11, Color.WHITE)
        audioOutColor = attributes.getColor(2, Color.GREEN)
        audioInColor = attributes.getColor(13, Color.BLUE)
        recordingColor = attributes.getColor(12, Color.RED)
        motionColor = attributes.getColor(4, Color.MAGENTA)
        markerColor = attributes.getColor(14, Color.YELLOW)
        selectionColor = attributes.getColor(8, Color.GRAY)
        selectionFillColor = attributes.getColor(10, Color.TRANSPARENT)
        innerMarkerColor = attributes.getColor(9, Color.GRAY)
        centerTimelineText = attributes.getString(3) ?: ""
        paint.textSize = attributes.getDimension(7, 32.0f)
        paint.strokeWidth = 4.0f
        attributes.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        // The description is rebuilt from scratch each frame: every draw call below adds to it,
        // and the result becomes the contentDescription at the end.
        timelineDescription.reset()
        val timeLineTop = height * timeLineTopPercentage
        val textTime = height * timeTextTopPercentage
        // Visible window in whole seconds: half the width minus the left padding, converted by
        // pixelsToTime, is taken on either side of timelineCurrentTime and then clipped to the
        // timeline bounds. In loop mode the end stops one second short of timelineEndTime.
        val startCutTime = max((timelineCurrentTime - pixelsToTime((width - paddingLeft).toLong()) / 2).toLong(), timelineStartTime)
        val endCutTime = min((timelineCurrentTime + pixelsToTime((width - paddingRight).toLong()) / 2).toLong(), if(loop) timelineEndTime - 1 else timelineEndTime)
        // Runs before any drawing and may call currentEventsListener.reloadEvents from inside
        // onDraw.
        updateEventSpans(startCutTime, endCutTime)

        // Starting colour only; the tick loop sets the colour again for each line.
        paint.color = if (scrollable) activeColor else inactiveColor
        // A level takes part when upi lies in (offset, maxScale]. Several levels can be active at
        // once, each adding ticks at its own interval.
        val activeZoomLevels = ZoomLevel.getLevels().filter { level -> level.maxScale >= upi && level.offset < upi }
        fillZoomLevelMarkers(activeZoomLevels, startCutTime, endCutTime)
        drawTimeMarkers(textTime, canvas, timeLineTop)

        // Layers are painted back to front in this order. Audio bands cover recordings and
        // motions, bookmarks sit on those, the editing overlay shades everything outside the
        // selection, and anchor markers end on top.
        drawMotions(canvas, videoEvents.filter { event -> event.type is TimeMarkerModel.MarkerType.Motion } )
        drawRecordings(canvas, videoEvents.filter { event -> event.type is TimeMarkerModel.MarkerType.Recording })
        drawAudioOuts(canvas, videoEvents.filter { event -> event.type is TimeMarkerModel.MarkerType.AudioOut })
        drawAudioIns(canvas, videoEvents.filter { event -> event.type is TimeMarkerModel.MarkerType.AudioIn })
        drawBookmarks(canvas, bookmarkEvents)
        if(timeSelectionController.hasMode) { drawInternalEvents(canvas) }

        // Only anchors of type AnchorValueImpl are drawn as markers; BookmarkType items are drawn
        // separately through bookmarkEvents.
        drawMarkers(canvas, markerEvents.filter { event -> event.type is TimelineItem.Anchor.AnchorValueImpl })

        this.contentDescription = timelineDescription.getContentDescription()
    }

    /**
     * Builds a map from tick time to zoom level for every tick in the visible window. Levels are
     * processed from the finest to the coarsest, and a later level writes over an earlier one at
     * the same second, so each tick time keeps the coarsest level.
     */
    private fun fillZoomLevelMarkers(activeZoomLevels: List<ZoomLevel>, startCutTime: Long, endCutTime: Long) {
        // Cleared on every draw, since the window and the active levels change with scrolling and
        // zoom.
        zoomLevels.clear()
        activeZoomLevels.reversed().forEach { level ->
            //start at the first multiple of the level's interval
            var firstTime = startCutTime.toInt()
            // Rounds the start up to the next multiple of the interval, e.g. a start of 947 with a
            // 10 second level gives 950, so ticks stay on fixed seconds across frames.
            if (firstTime % level.seconds != 0) {
                firstTime = (firstTime / level.seconds + 1) * level.seconds
            }
            // SparseArray keeps its keys sorted, so drawTimeMarkers later walks the ticks from
            // left to right. A tick shared by two levels keeps whichever level was put last.
            for(i in firstTime..endCutTime.toInt() step level.seconds.toInt()){
                zoomLevels.put(i, level)
            }
        }
    }

    /**
     * Decides whether event data around the visible window must be reloaded. With current time
     * 1000, window 940..1060 and 3 screens, both spans are 180 and loadSpan is 18 at factor 0.15.
     * The requested range becomes 820..1180, and no reload happens while the window stays within
     * 838..1162.
     */
    private fun updateEventSpans(startCutTime: Long, endCutTime: Long) {
        eventsBeforeTimeSpan = (Math.abs(timelineCurrentTime - startCutTime) * loadedEventsScreens).toLong()
        eventsAfterTimeSpan = (Math.abs(endCutTime - timelineCurrentTime) * loadedEventsScreens).toLong()
        loadSpan = (Math.abs(endCutTime - startCutTime) * smoothLoadingFactor).toLong()
        if (requestedEventsStart != 0.toLong()) {
            // Both edges must keep at least loadSpan seconds of margin; crossing either one
            // triggers a reload of the whole range.
            if(requestedEventsStart + loadSpan <= startCutTime && requestedEventsEnd != 0.toLong() && requestedEventsEnd - loadSpan >= endCutTime) {
                return
            }
        }

        // The new range is centred on the current time using the spans just computed, and then the
        // listener is asked to fetch it.
        updateRequestedRange()
        currentEventsListener?.reloadEvents()
    }

    private fun drawTimeMarkers(textTime: Float, canvas: Canvas, timeLineTop: Float) {
        val timeLineHeight = height * timeLineHeightPercentage
        for (i in 0 until zoomLevels.size()) {
            val drawTime = zoomLevels.keyAt(i)
            val zoomLevel = zoomLevels.valueAt(i)
            // Ticks without a label start a third of timeLineTop lower than labelled ones, so they
            // appear shorter.
            var secondaryLineLength = timeLineTop / 3
            val drawTimePosition = timeToX(drawTime.toLong()).toFloat()

            if (scrollable) {
                val twoThirdsOfScreen = (width / 2) / 1.3
                val oneThirdOfScreenWidth = width / 1.6
                if (drawTimePosition > twoThirdsOfScreen && drawTimePosition < oneThirdOfScreenWidth) {
                    var fourThB: Int
                    fourThB = (width / 2 - drawTimePosition).toInt()
                    if (fourThB < 0) {
                        fourThB *= -1
                    }

                    paint.color = ColorUtil.withAlpha(activeColor, ((fourThB) * 1.5).roundToInt())
                }
            }

            // A level whose minScale is at least upi gets a text label and a full-length line. The
            // label is centred on the tick using its measured width.
            if (zoomLevel.minScale >= upi) {
                secondaryLineLength = 0F
                var time = zoomLevel.format(drawTime.toLong())
                val length = paint.measureText(time)
                val effectivePosition = drawTimePosition - length / 2
                if (scrollable) {
                    paint.color = activeColor
                    canvas.drawText(time, effectivePosition, textTime, paint)
                    timelineDescription.drawText(time, effectivePosition, textTime)
                } else {
                    // When the timeline is not scrollable, every labelled tick draws
                    // centerTimelineText at the same centred spot instead of a time, and nothing
                    // is added to the description.
                    time = centerTimelineText
                    val offset = paint.measureText(time) / 2
                    paint.color = activeColor
                    canvas.drawText(time, width / 2 - offset, textTime, paint)
                }
            }

            paint.color = if (scrollable) activeColor else inactiveColor
            // Line length scales with the level's factor. For example, a height of 200 outside
            // internal mode gives a top of 100 and a bottom of 100 + 100 × factor.
            val bottom = timeLineTop + timeLineHeight * zoomLevel.factor
            canvas.drawLine(drawTimePosition, timeLineTop + secondaryLineLength, drawTimePosition, bottom, paint)
            timelineDescription.drawLine(drawTimePosition, timeLineTop + secondaryLineLength, drawTimePosition, bottom)
        }

        timelineDescription.appendTotalTextAndLines()
    }

    fun getTimelineScale(): Long{
        // Exposes upi as a Long in thousandths, e.g. 1.5 becomes 1500; any finer fraction is
        // truncated.
        return (upi * 1000).toLong()
    }

    fun setTimelineScale(value: Long) {
         // Negative values are ignored. The value is divided as a Double, so 1500 becomes 1.5.
         if (value < 0) return
         setTimelineUnits(value / 1000.0)
    }

    private fun drawMarkers(canvas: Canvas, markerEvents: List<TimelineItem>) {
        if (markerEvents.isEmpty()) return

        // Every marker takes the first marker's type value as its colour, or markerColor when that
        // value is null.
        paint.color = markerEvents.first().type.value ?: markerColor

        markerEvents.forEach { marker ->
            val time = hideIfOutOfRange(marker) .time
            if (time != -1L) {
                val top = height * eventVerticalLineTopPercentage
                val bottom = height * eventVerticalLineBottomPercentage
                // The bar spans upi × 0.01 seconds on either side of the marker's time, truncated
                // to whole seconds before conversion.
                val left = timeToX(time / 1000 - (upi * 0.01).toInt()).toFloat()
                val right = timeToX(time / 1000 + (upi * 0.01).toInt()).toFloat()

                canvas.drawRect(left, top, right, bottom, paint)
            }
        }
    }

    /**
     * Needs both handles to be set. When drawFillColorInsideInternalEventEdit is true it fills the
     * full height between them, then draws thin bands at 47–49.5% and 96–98.5% of the height. The
     * first band sits at the top edge of the handle icons from boundsAt.
     */
    private fun drawInternalEventSelection(canvas: Canvas) {
        if (isInternal && timeSelectionController.hasStart && timeSelectionController.hasEnd) {
            val startTime = timeSelectionController.start / 1000
            val endTime = timeSelectionController.end / 1000
            val timeLineStartXPos = timeToX(startTime).toFloat()
            val timeLineEndXPos = timeToX(endTime).toFloat()

            if(drawFillColorInsideInternalEventEdit) {
                paint.color = selectionFillColor
                rect.set(timeLineStartXPos, 0F, timeLineEndXPos, height.toFloat())
                canvas.drawRect(rect, paint)
            }

            paint.color = selectionColor

            var top = height * 0.47F
            var bottom = height * 0.495F
            rect.set(timeLineStartXPos, top, timeLineEndXPos, bottom)
            canvas.drawRect(rect, paint)

            top = height * 0.96F
            bottom = height * 0.98499995F
            rect.set(timeLineStartXPos, top, timeLineEndXPos, bottom)
            canvas.drawRect(rect, paint)
        }
    }

    /**
     * In internal mode the start handle is an icon centred on the start time, added to the
     * description as a labelled item. Otherwise it is a full-height textColor bar reaching upi ×
     * 0.02 seconds to the right of the start.
     */
    private fun drawStartTime(canvas: Canvas) {
        if (timeSelectionController.hasStart) {
            val startTime = timeSelectionController.start
            if (isInternal) {
                val icon = startTimeIcon
                if (icon != null) {
                    val bounds = boundsAt(startTime)
                    icon.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
                    icon.draw(canvas)

                    timelineDescription.addTimedItem(
                            timeSelectionController.getLabel(EVENT_START_TIME_MARKER),
                            bounds.left.toFloat(), bounds.right.toFloat(), bounds.top.toFloat(), bounds.bottom.toFloat(), width)
                }
            } else {
                paint.color = textColor
                val startTimePosition = timeToX(startTime / 1000).toFloat()
                val markerTime = timeToX(startTime / 1000 + (upi * 0.02).toInt()).toFloat()
                val markerTop = 0F
                val markerBottom = height.toFloat()
                rect.set(startTimePosition, markerTop, markerTime, markerBottom)
                canvas.drawRect(rect, paint)

                timelineDescription.startInvestigation(startTimePosition, markerTime, markerBottom, markerTop, width)
            }
        }
    }

    /**
     * Mirror of drawStartTime, except the outside-mode bar reaches upi × 0.02 seconds to the left
     * of the end time. This keeps both bars inside the selection.
     */
    private fun drawEndTime(canvas: Canvas) {
        if (timeSelectionController.hasEnd) {
            val endTime = timeSelectionController.end
            if (isInternal) {
                val icon = endTimeIcon
                if (icon != null) {
                    val bounds = boundsAt(endTime)
                    icon.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
                    icon.draw(canvas)

                    timelineDescription.addTimedItem(
                            timeSelectionController.getLabel(EVENT_END_TIME_MARKER),
                            bounds.left.toFloat(), bounds.right.toFloat(), bounds.top.toFloat(), bounds.bottom.toFloat(), width)
                }
            } else {
                paint.color = textColor
                val endTimePosition = timeToX(endTime / 1000).toFloat()
                val markerTime = timeToX(endTime / 1000 - (upi * 0.02).toInt()).toFloat()
                val markerTop = 0F
                val markerBottom = height.toFloat()
                rect.set(markerTime, markerTop, endTimePosition, markerBottom)
                canvas.drawRect(rect, paint)

                timelineDescription.endInvestigation(markerTime, endTimePosition, markerBottom, markerTop, width)
            }
        }
    }

    /**
     * The inner handle is drawn only in internal mode and uses the controller's limit time. A null
     * icon draws nothing and adds no description entry.
     */
    private fun drawInnerTime(canvas: Canvas) {
        if (timeSelectionController.hasLimit && isInternal) {
            val icon = innerTimeIcon
            if (icon != null) {
                val bounds = boundsAt(timeSelectionController.limit)
                icon.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
                icon.draw(canvas)

                timelineDescription.addTimedItem(
                        timeSelectionController.getLabel(EVENT_INNER_TIME_MARKER),
                        bounds.left.toFloat(), bounds.right.toFloat(), bounds.top.toFloat(), bounds.bottom.toFloat(), width)
            }
        }
    }

    /**
     * Shades with fillColor from the end handle to the timeline's end or the right edge, whichever
     * is nearer. It does so only when the end handle lies left of the right edge.
     */
    private fun drawAfterEnd(canvas: Canvas) {
        if (timeSelectionController.hasEnd) {
            val endTimePosition = timeToX(timeSelectionController.end / 1000).toFloat()
            if (endTimePosition < width) {
                paint.color = fillColor
                val timelineEndX = timeToX(timelineEndTime).toFloat()
                val markerRight = min(timelineEndX, width.toFloat())
                val markerTop = 0F
                val markerBottom = height.toFloat()
                rect.set(endTimePosition, markerTop, markerRight, markerBottom)
                canvas.drawRect(rect, paint)
            }
        }
    }

    /**
     * Mirror of drawAfterEnd: shades from the timeline's start, or from x = 0 when that lies
     * off-screen, up to the start handle.
     */
    private fun drawBeforeStart(canvas: Canvas) {
        if (timeSelectionController.hasStart) {
            val startTimePosition = timeToX(timeSelectionController.start / 1000).toFloat()
            if (startTimePosition > 0) {
                paint.color = fillColor
                val timelineStartX = timeToX(timelineStartTime).toFloat()
                val markerLeft = max(timelineStartX, 0F)
                val markerTop = 0F
                val markerBottom = height.toFloat()
                rect.set(markerLeft, markerTop, startTimePosition, markerBottom)
                canvas.drawRect(rect, paint)
            }
        }
    }

    /**
     * A short vertical bar centred on the view's middle, from 40% to 65% of the height. It is
     * shown only while a handle is selected in internal mode.
     */
    private fun drawCenterLine(canvas: Canvas) {
        if (isInternal && timeSelectionController.hasSelection()) {
            val centerXPos = width / 2 - centerLineWidth / 2
            val left = centerXPos.toFloat()
            val right = left + centerLineWidth
            val top = height * 0.4F
            val bottom = height * 0.65F
            paint.color = innerMarkerColor
            rect.set(left, bottom, right, top)
            canvas.drawRect(rect, paint)

            timelineDescription.addMarkerCenterLine(left, right, top, bottom, width)
        }
    }

    /**
     * Only called when the controller has a mode. Shading is drawn after the selection fill and
     * before the handles, so the handles are never covered.
     */
    private fun drawInternalEvents(canvas: Canvas) {
        drawInternalEventSelection(canvas)

        //fill outside of internal event times
        drawBeforeStart(canvas)
        drawAfterEnd(canvas)

        //draw center line only if there is a selection
        drawCenterLine(canvas)
        // Must run before iterating itemOrder so that the selected handle is painted last.
        moveSelectedToEnd()
        itemOrder.forEach { drawEventMarker(it, canvas) }
    }

    /**
     * True when any video event's start..end range, both ends included, contains currentTime; an
     * empty list gives false.
     */
    fun hasVideoEventAtCurrentTime(): Boolean {

        return videoEvents.any {
            it.start <= currentTime.toLong() &&
                it.end >= currentTime.toLong()
        }
    }

    /**
     * Any string other than the three handle identifiers draws nothing.
     */
    private fun drawEventMarker(markerDescription: String, canvas: Canvas) {
        when (markerDescription) {
            EVENT_START_TIME_MARKER -> drawStartTime(canvas)
            EVENT_END_TIME_MARKER -> drawEndTime(canvas)
            EVENT_INNER_TIME_MARKER -> drawInnerTime(canvas)
        }
    }

    /**
     * Removing and re-adding in the LinkedHashSet moves the id to the end of the iteration order;
     * an id not yet in the set is simply appended. itemOrder only ever gains or regains elements,
     * so last() always has an element to return.
     */
    private fun moveSelectedToEnd() {
        val selectedId = timeSelectionController.selectedTimeId
        if (selectedId != null && itemOrder.last() != selectedId) {
            itemOrder.remove(selectedId)
            itemOrder.add(selectedId)
        }
    }

    private fun drawAudioIns(canvas: Canvas, audioIns: List<TimeMarkerModel>) {
        if (audioIns.isEmpty()) return

        // All audio-in bands use the first event's type code as their colour, falling back to
        // audioInColor. Each band spans the clamped start and end converted to seconds.
        paint.color = audioIns.first().type.code ?: audioInColor

        audioIns.forEach {
            val audioIn = clampToRange(it)
            val left = timeToX(audioIn.start / 1000).toFloat()
            val right = timeToX(audioIn.end / 1000).toFloat()
            val top = height * audioInTopPercentage
            val bottom = height * audioInBottomPercentage

            rectF.set(left, top, right, bottom)
            canvas.drawRect(rectF, paint)
            timelineDescription.addAudioIn(left, right, top, bottom, width)
        }
        timelineDescription.appendTotalAudioIns()
    }

    /**
     * Same scheme as drawAudioIns, but in the band just above it: 90–95% of the height outside
     * internal mode and 80–85% inside.
     */
    private fun drawAudioOuts(canvas: Canvas, audioOuts: List<TimeMarkerModel>) {
        if (audioOuts.isEmpty()) return

        paint.color = if (audioOuts.first().type.code != null) audioOuts.first().type.code!! else audioOutColor

        audioOuts.forEach {
            val audioOut = clampToRange(it)
            val left = timeToX(audioOut.start / 1000).toFloat()
            val right = timeToX(audioOut.end / 1000).toFloat()
            val top = height * audioOutTopPercentage
            val bottom = height * audioOutBottomPercentage

            rectF.set(left, top, right, bottom)
            canvas.drawRect(rectF, paint)
            timelineDescription.addAudioOut(left, right, top, bottom, width)
        }
        timelineDescription.appendTotalAudioOuts()
    }

    /**
     * Motion bands fill the lower part of the view, 50–100% of the height outside internal mode
     * and 55–90% inside, beneath every other event layer.
     */
    private fun drawMotions(canvas: Canvas, motions: List<TimeMarkerModel>) {
        if (motions.isEmpty()) return

        paint.color = motions.first().type.code ?: motionColor

        motions.forEach {
            val motion = clampToRange(it)
            val left = timeToX(motion.start / 1000).toFloat()
            val right = timeToX(motion.end / 1000).toFloat()
            val top = height * rectangularEventTopPercentage
            val bottom = height * rectangularEventBottomPercentage

            rectF.set(left, top, right, bottom)
            canvas.drawRect(rectF, paint)
            timelineDescription.addMotion(left, right, top, bottom, width)
        }
        timelineDescription.appendTotalMotions()
    }

    private fun drawRecordings(canvas: Canvas, recordings: List<TimeMarkerModel>) {
        if (recordings.isEmpty()) return

        paint.color = recordings.first().type.code ?: recordingColor
        recordings.forEach {
            val recording = clampToRange(it)
            val left = timeToX(recording.start / 1000).toFloat()
            val right = timeToX(recording.end / 1000).toFloat()
            // Recordings start lower than motions so both stay visible. With a height of 300
            // outside internal mode the top is (300 + 100) × 0.5 = 200, against 150 for motions;
            // inside it is (300 + 75) × 0.55 = 206.25, against 165. height / multiplier is integer
            // division.
            val multiplier = if (isInternal) 4 else 3
            val top = (height + height / multiplier) * rectangularEventTopPercentage
            val bottom = height * rectangularEventBottomPercentage

            rectF.set(left, top, right, bottom)
            canvas.drawRect(rectF, paint)
            timelineDescription.addRecording(left, right, top, bottom, width)
        }
        timelineDescription.appendTotalRecordings()
    }

    /**
     * Bookmarks hidden by hideIfOutOfRange are skipped; the rest draw bookmarkIcon within
     * bookmarkBounds.
     */
    private fun drawBookmarks(canvas: Canvas, bookmarkEvents: List<TimelineItem>) {
        if (bookmarkEvents.isEmpty()) return

        bookmarkEvents.forEach {
            val bookmarkEvent = hideIfOutOfRange(it)
            if (bookmarkEvent.time != -1L) {
                val userBounds = bookmarkBounds(bookmarkEvent)
                bookmarkIcon?.setBounds(userBounds.left, userBounds.top, userBounds.right, userBounds.bottom)
                bookmarkIcon?.draw(canvas)
                timelineDescription.addBookmark(userBounds.left.toFloat(), userBounds.right.toFloat(), userBounds.top.toFloat(), userBounds.bottom.toFloat(), width)
            }
        }

        timelineDescription.appendTotalBookmarks()
    }

    /**
     * When canClickOnBookmarks is true, the first bookmark whose enlarged bounds contain the touch
     * reports its name. The handle hit test runs afterwards regardless, so one touch can reach
     * both listeners.
     */
    override fun handleFling(e: MotionEvent?) {
        if (e != null) {
            if (canClickOnBookmarks) {
                bookmarkEvents.find { hitTest(e, expandedBookmarkBounds(it)) }?.let { onBookmarkClickListener?.onValueChanged(it.name) }
            }
            handleTimeClick(e)
        }
    }

    /**
     * Both ranges include their ends, and touch coordinates are truncated to whole pixels.
     */
    private fun hitTest(e: MotionEvent, bounds: Bounds): Boolean =
            e.x.toInt() in bounds.left..bounds.right && e.y.toInt() in bounds.top..bounds.bottom

    /**
     * Runs only in internal mode. Handles are tested in the order start, inner, end, and the first
     * hit wins, so overlapping handles give the touch to the start handle. A touch on none of them
     * reports null.
     */
    private fun handleTimeClick(e: MotionEvent) {
        if (isInternal) {
            var handled = false

            if (timeSelectionController.hasStart) {
                if (hitTest(e, expandedBounds(timeSelectionController.start))) {
                    onEventTimeClickListener?.onItemSelected(EVENT_START_TIME_MARKER)
                    handled = true
                }
            }

            if (!handled && timeSelectionController.hasLimit)
                if (hitTest(e, expandedBounds(timeSelectionController.limit))) {
                    onEventTimeClickListener?.onItemSelected(EVENT_INNER_TIME_MARKER)
                    handled = true
                }

            if (!handled && timeSelectionController.hasEnd)
                if(hitTest(e, expandedBounds(timeSelectionController.end))) {
                    onEventTimeClickListener?.onItemSelected(EVENT_END_TIME_MARKER)
                    handled = true
                }

            if (!handled) {
                onEventTimeClickListener?.onItemSelected(null)
            }
        }
    }

    var onEventTimeClickListener: ItemSelectionListener? = null
    var onBookmarkClickListener: ValueChangeListener? = null
    var currentEventsListener: EventsReloadListener? = null

    var currentTimeListener: TimeChangeListener? = null

     /**
      * Defaults to false, so bookmark touches are ignored until this is enabled.
      */
     var canClickOnBookmarks = false

    /**
     * Set only through startInternalMode and cleared by clearInternalMode. It receives start and
     * end changes and the controller's marker changes.
     */
    private var timeMarkerListener: TimeMarkerListener? = null

    /**
     * Icon rectangle for a handle at a time in milliseconds: timeIconWidth wide, centred on the
     * time's x, from 47% of the height to the bottom. With x = 300 and a 24 pixel width it spans
     * 288..312.
     */
    private fun boundsAt(time: Long): Bounds {
        val left = timeToX(time / 1000).toInt() - timeIconWidth / 2
        val top = (height * 0.47F).toInt()
        val right = left + timeIconWidth
        val bottom = (height * 1.0F).toInt()
        return Bounds(left, top, right, bottom)
    }

    /**
     * Widens the icon bounds by iconHitMargin on both sides only; the vertical extent is
     * unchanged.
     */
    private fun expandedBounds(time: Long): Bounds {
        val leftPositive = boundsAt(time)
        return Bounds(
            leftPositive.left - iconHitMargin,
            leftPositive.top,
            leftPositive.right + iconHitMargin,
            leftPositive.bottom
        )
    }

    /**
     * The bookmark is bookmarkWidth wide and centred on its time. Its vertical extent comes from
     * the percentages that depend on internal mode.
     */
    private fun bookmarkBounds(bookmark: TimelineItem): Bounds {
        val left = timeToX(bookmark.time / 1000).toInt() - bookmarkWidth / 2
        val top = (bookmarkTopPercentage * height).toInt()
        val right = bookmarkWidth + left
        val bottom = (bookmarkBottomPercentage * height).toInt()
        return Bounds(left, top, right, bottom)
    }

    /**
     * Enlarges the touch target left, right and upward by bookmarkHitMargin; the bottom stays at
     * the bookmark's bottom.
     */
    private fun expandedBookmarkBounds(bookmark: TimelineItem): Bounds {
        val bounds = bookmarkBounds(bookmark)
        return Bounds(
            bounds.left - bookmarkHitMargin,
            bounds.top - bookmarkHitMargin,
            bounds.right + bookmarkHitMargin,
            bounds.bottom
        )
    }
    /**
     * Called by TimeSelectionController when its state changes, so the view redraws.
     */
    override fun onChanged() { invalidate() }

    /**
     * Forwards to the listener given to startInternalMode; nothing happens when none is set.
     */
    override fun onMarkerChanged(marker: TimeMarkerModel) { timeMarkerListener?.onMarkerChanged(marker) }

    /**
     * Calling startInternalMode with null also drops any earlier marker listener. isInternal is
     * set afterwards so that the redraw uses the internal layout.
     */
    fun enterInternalMode(mode: LockMode) {
        startInternalMode(null, mode)
        isInternal = true
        onChanged()
    }

    fun setInternalMode(isEnabled: Boolean) {
        if(isEnabled) { clearInternalMode() }
        else { isInternal = false }
        onChanged()
    }

    /**
     * Sets the controller's mode and the listener but leaves isInternal unchanged, so handles stay
     * hidden until enterInternalMode is called.
     */
    fun startInternalMode(listener: TimeMarkerListener?, mode: LockMode) {
        timeSelectionController.setMode(mode)
        timeMarkerListener = listener
    }

    /**
     * Resets the controller, leaves the internal layout and forgets the marker listener.
     */
    fun clearInternalMode() {
        timeSelectionController.reset()
        isInternal = false
        timeMarkerListener = null
    }

    fun getCurrentInternalMode(): LockMode {
        return timeSelectionController.mode
    }

    fun getSelectedTimeId(): String?{
        return timeSelectionController.selectedTimeId
    }

    fun getSelectedTime(): Long?{
        return timeSelectionController.selectedTime
    }

    fun getInternalEventLockedStartTime(): Long{
        return timeSelectionController.lockedStart
    }

    fun getInternalEventLockedEndTime(): Long{
        return timeSelectionController.lockedEnd
    }

    fun getInternalEventStartTime(): Long{
        return timeSelectionController.start
    }

    fun getInternalEventEndTime(): Long{
        return timeSelectionController.end
    }

    fun getInternalEventInnerTime(): Long{
        return timeSelectionController.limit
    }

    /**
     * Notifies the marker listener with the value passed in, after the controller has taken it.
     */
    fun setInternalEventStartTime(l: Long) {
        timeSelectionController.setStart(l)
        timeMarkerListener?.onStartChanged(l)
    }

    fun setInternalEventEndTime(l: Long) {
        timeSelectionController.setEnd(l)
        timeMarkerListener?.onEndChanged(l)
    }

    /**
     * Unlike start and end, the inner time triggers no listener call.
     */
    fun setInternalEventInnerTime(l: Long) { timeSelectionController.setLimit(l) }

    /**
     * Selection requests are ignored outside internal mode.
     */
    fun selectStartTime() {
        if (isInternal) timeSelectionController.selectTime(EVENT_START_TIME_MARKER)
    }

    fun selectEndTime() {
        if (isInternal) timeSelectionController.selectTime(EVENT_END_TIME_MARKER)
    }

    fun selectInnerTime() {
        if (isInternal) timeSelectionController.selectTime(EVENT_INNER_TIME_MARKER)
    }

    fun clearSelection() { timeSelectionController.clearSelection() }

    fun hasSelection(): Boolean = timeSelectionController.hasSelection()

    fun setSelectedTime(l: Long) { timeSelectionController.setSelectedTime(l) }

    fun hasMode(): Boolean = timeSelectionController.hasMode

    fun isLocked() = timeSelectionController.isLocked

    /**
     * Public so callers can re-centre the requested range. It uses the spans from the most recent
     * draw and does not call reloadEvents.
     */
    fun updateRequestedRange(){
        requestedEventsStart = timelineCurrentTime - eventsBeforeTimeSpan
        requestedEventsEnd = timelineCurrentTime + eventsAfterTimeSpan
    }

    /**
     * Values of zero or below are ignored.
     */
    fun setLoadedEventsScreens(screens: Int) { if (screens > 0) loadedEventsScreens = screens }

    /**
     * Values outside 0..1 are ignored. A factor of 0 removes all slack, so a reload is requested
     * only once the window passes an edge of the requested range.
     */
    fun setSmoothLoadingFactor(factor: Double) { if (factor >= 0 && factor <= 1) smoothLoadingFactor = factor }

    /**
     * Enables or disables interaction with the timeline. A non interactive timeline is dimmed and its events are cleared.
     * @param interactive (Boolean): Specifies whether to allow interaction, or not.
     */
    fun setInteractive(interactive: Boolean) {
        alpha = if (interactive) 1.0F else 0.8F
        scrollable = interactive
        if (!interactive) {
            // Clearing goes through the property setters, which reset videoEventsStartTime and
            // videoEventsEndTime and invalidate the view.
            resetEvents()
        }
    }

    /**
     * Redraws the timeline with the events it holds.
     */
    fun refresh() { invalidate() }

    /**
     * The timeline follows the playback while it is interactive and no touch gesture moves it.
     */
    fun isPlaying(): Boolean = scrollable && !scrolling

    /**
     * Only assigning a new list runs this setter and so updates the bounds and redraws; changing
     * the contents of an existing list does not.
     */
    var videoEvents : List<TimeMarkerModel> = ArrayList()
        set(value) {
            field = value
            videoEventsStartTime = value.minByOrNull { it.start }?.start ?: 0
            videoEventsEndTime =  value.maxByOrNull { it.end }?.end ?: Long.MAX_VALUE
            invalidate()
        }

    private fun resetEvents() {
        videoEvents = ArrayList()
        markerEvents = ArrayList()
    }

    var markerEvents : List<TimelineItem> = ArrayList()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Each access builds a new filtered list from markerEvents.
     */
    private val bookmarkEvents: List<TimelineItem> get() = markerEvents.filter { it.type is TimelineItem.Anchor.BookmarkType }
    /**
     * Layout positions as fractions of the view height, each switching with isInternal. In
     * internal mode the timeline is pushed down and shortened, leaving room for the handle icons
     * that start at 47% of the height.
     */
    private val timeTextTopPercentage: Float get() = if (isInternal) 0.4F else 0.3F
    private val timeLineTopPercentage: Float get() = if (isInternal) 0.55F else 0.5F
    private val timeLineHeightPercentage: Float get() = if (isInternal) 0.35F else 0.5F
    private val eventVerticalLineTopPercentage: Float get() = if (isInternal) 0.55F else 0.5F
    private val eventVerticalLineBottomPercentage: Float get() = if (isInternal) 0.9F else 1.0F
    private val audioInTopPercentage: Float get() = if (isInternal) 0.85F else 0.95F
    private val audioInBottomPercentage: Float get() = if (isInternal) 0.9F else 1.0F
    private val audioOutTopPercentage: Float get() = if (isInternal) 0.8F else 0.9F
    private val audioOutBottomPercentage: Float get() = if (isInternal) 0.85F else 0.95F
    private val rectangularEventTopPercentage: Float get() = if (isInternal) 0.55F else 0.5F
    private val rectangularEventBottomPercentage: Float get() = if (isInternal) 0.9F else 1.0F
    private val bookmarkTopPercentage: Float get() = if (isInternal) 0.65F else 0.7F
    private val bookmarkBottomPercentage: Float get() = if (isInternal) 0.95F else 1.0F
    /**
     * Sizes are converted from dp to pixels once, when the view is constructed.
     */
    private val bookmarkWidth = DialogHelper.dpToPx(8)
    private val bookmarkHitMargin = DialogHelper.dpToPx(4)
    /**
     * These drawables may be null when resources is null; the draw code checks for null or uses
     * safe calls before drawing them.
     */
    private val bookmarkIcon = resources?.getDrawable(R.drawable.ic_bookmark_timeline, null)
    private val centerLineWidth = DialogHelper.dpToPx(2)
    private val timeIconWidth = DialogHelper.dpToPixels(8)
    private val iconHitMargin = DialogHelper.dpToPx(4)
    private val startTimeSelectedIcon = resources?.getDrawable(R.drawable.ic_timeline_start_time_selected, null)
    private val startTimeDeselectedIcon = resources?.getDrawable(R.drawable.ic_timeline_start_time_deselected, null)
    private val endTimeSelectedIcon = resources?.getDrawable(R.drawable.ic_timeline_end_time_selected, null)
    private val endTimeDeselectedIcon = resources?.getDrawable(R.drawable.ic_timeline_end_time_deselected, null)
    private val innerTimeSelectedIcon = resources?.getDrawable(R.drawable.ic_timeline_inner_time_selected, null)
    private val innerTimeDeselectedIcon = resources?.getDrawable(R.drawable.ic_timeline_inner_time_deselected, null)
    /**
     * Each handle picks its selected or deselected drawable from the controller's selection state
     * at draw time.
     */
    private val startTimeIcon: Drawable? get() = if (timeSelectionController.isStartSelected) startTimeSelectedIcon else startTimeDeselectedIcon
    private val endTimeIcon: Drawable? get() = if (timeSelectionController.isEndSelected) endTimeSelectedIcon else endTimeDeselectedIcon
    private val innerTimeIcon: Drawable? get() = if (timeSelectionController.isInnerSelected) innerTimeSelectedIcon else innerTimeDeselectedIcon
    //drawing order of the time markers; the selected one is moved to the end so it is drawn on top
    private val itemOrder = linkedSetOf(EVENT_START_TIME_MARKER, EVENT_END_TIME_MARKER, EVENT_INNER_TIME_MARKER)
    /**
     * Clips the event in place, changing its own start and end, and only when clipping is enabled
     * and the selection is ordered. With a selection of 10000..20000, an event of 5000..12000
     * becomes 10000..12000, and one of 25000..30000 collapses to 20000..20000.
     */
    private fun clampToRange(event: TimeMarkerModel): TimeMarkerModel = event.also {
        if (!isClippingDisabled) {
            val start = timeSelectionController.start
            val end = timeSelectionController.end
            if (start <= end){
                event.start = event.start.coerceIn(start..end)
                event.end = event.end.coerceIn(start..end)
            }
        }
    }
    /**
     * Clipping applies only while the controller has a mode and drawEventsOutsideInternalEvents is
     * false.
     */
    private val isClippingDisabled: Boolean get() = !timeSelectionController.hasMode || drawEventsOutsideInternalEvents
    /**
     * Writes -1 into the item's own time when that time lies outside start..end, both ends
     * included. Callers treat -1 as hidden.
     */
    private fun hideIfOutOfRange(marker: TimelineItem): TimelineItem = marker.also {
        if (!isClippingDisabled) {
            val start = timeSelectionController.start
            val end = timeSelectionController.end
            if (marker.time !in start..end) marker.time = -1L
        }
    }

    /**
     * Scrolls timeline straight to a time
     * - time: time in milliseconds
     */
    override fun scrollToTime(time: Long, forced: Boolean) {
        // A scroll request is dropped while the user is scrolling, unless forced.
        if (scrolling && !forced) return
        jumpToTime(time)
    }

    /**
     * Scrolls timeline to a time, optionally animating the scroll
     * - time: time in milliseconds
     * - animateScrolling false to not apply animation
     */
    fun scrollToTime(time: Long, forced: Boolean, animateScrolling: Boolean) {
        if (scrolling && !forced) return
        // Animates whole seconds from timelineCurrentTime to the target over 500 ms, feeding each
        // frame back through jumpToTime in milliseconds. The last frame therefore lands on a whole
        // second, e.g. a target of 12750 ends at 12000.
        if (animateScrolling){
            val endIntValue: Long = (time/1000)
            val animator = ValueAnimator.ofInt(timelineCurrentTime.toInt(), endIntValue.toInt())
            animator.duration = 500
            animator.addUpdateListener { valueAnimator ->
                val animatedValue = (valueAnimator.animatedValue as Int).toLong() * 1000
                jumpToTime(animatedValue)
            }
            animator.start()
        }
        else{
            jumpToTime(time)
        }
    }

    /**
     * Jumps to a time
     * Updates timeline current time and invalidates the view
     * - time in milliseconds
     */
    override fun jumpToTime(time: Long) {
        //when locked make sure the cursor does not exceeds the locked area
        // The timeline's bounds are in seconds, the time and the locked bounds in ms.
        var end = timelineEndTime.coerceAtMost(Long.MAX_VALUE / 1000) * 1000
        var start = timelineStartTime * 1000

        // A locked controller replaces the bounds with its locked range, which is already in
        // milliseconds.
        if (timeSelectionController.isLocked) {
            end = timeSelectionController.lockedEnd
            start = timeSelectionController.lockedStart
        }
        // If start exceeds end, coerceAtLeast runs last, so start wins.
        val newRealTime = time.coerceAtMost(end).coerceAtLeast(start)
        val newCurrent = newRealTime / 1000
        // Only a change of whole second moves the timeline. From 12 s, a time of 12800 changes
        // nothing, not even realTime, while 13050 sets realTime to 13050, sets the current time to
        // 13 and notifies the listener.
        if (newCurrent != timelineCurrentTime) {
            realTime = newRealTime
            timelineCurrentTime = newCurrent
            currentTimeListener?.onTimeChanged(realTime)
            // The redraw is scheduled for the next animation frame rather than done immediately.
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Integer pixel rectangle used for icon placement and hit testing.
     */
    private class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int)
}
