/*
 * A scrollable, pinch-zoomable time axis view that turns touches into calls on subclasses through
 * jumpToTime, scrollToTime and handleFling. onTouchEvent passes every event to a scale detector,
 * which changes upi, and to a gesture detector, whose drags turn pixel offsets into times with
 * pixelsToTime. The touch listener runs before onTouchEvent and marks where each gesture starts
 * and ends. During a drag, SeekHandler reports seeks at most once per 500 ms, and it reports the
 * final position when the finger lifts. The pinch path and setTimelineUnits both keep upi within
 * 120 to 36000.
 */
package com.velvoza.mobile.timeline.base

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Scroller
import androidx.core.view.ViewCompat
import com.velvoza.mobile.timeline.listener.ActionListener
import com.velvoza.mobile.timeline.listener.PlaybackListener
import com.velvoza.mobile.timeline.listener.SeekListener
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

abstract class BaseTimeline(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {
    var seekToTimeListener: SeekListener? = null
    var gestureListener: PlaybackListener? = null
    var onSwipeListener: ActionListener? = null

    internal val paint: Paint = Paint()

    internal val rectF = RectF()

    internal var loop: Boolean = false
    internal var timelineStartTime: Long = 0
    internal var timelineEndTime: Long = Long.MAX_VALUE
    /**
     * Default position. realTime starts equal to it, and realTime is the value that seek listeners
     * receive.
     */
    internal var timelineCurrentTime: Long = 50000

    internal var realTime: Long = timelineCurrentTime

    internal var scrollable: Boolean = true
    internal var scrolling: Boolean = false

    internal val scroller = Scroller(context, null, true)
    /**
     * A drag or a pinch clears this flag, and finger up restores it, so handleFling runs only for
     * touches that had neither.
     */
    private var flingEnabled = true

    private var seekHandler = SeekHandler()

    /**
     * Time units per inch of screen. A larger value fits more time into the same width.
     */
    internal var upi = 2400.0

    private fun onChanged() {
        seekToTimeListener ?.seekTo(realTime)
    }

    private fun timeToPixels(time: Long): Double {
        // For example, with xdpi 400 and upi 2400, 1200 time units become 1200 * 400 / 2400 = 200
        // px.
        return time * context.resources.displayMetrics.xdpi / upi
    }

    fun pixelsToTime(pixels: Long): Double {
        return (pixels / context.resources.displayMetrics.xdpi) * upi
    }

    fun timeToX(time: Long): Double {
        // The current time sits at the horizontal centre of the padded area, and earlier times
        // fall to its left.
        return (paddingLeft + getInnerWidth() / 2 + timeToPixels(time - timelineCurrentTime))
    }

    protected fun setTimelineUnits(upi: Double) {
        this.upi = when {
            upi > maxUnits -> maxUnits
            upi < minUnits -> minUnits
            else -> upi
        }
    }

    /**
     * Throttles seek notifications so that during a drag at most one delayed callback is queued at
     * a time.
     */
    private class SeekHandler : Handler() {
        private val messageWhat = 1
        //  0.5s = 500ms
        private val delayMillis: Long = 500

        fun postSeek(timeline: BaseTimeline?) {
            // A seek is already queued, so this call is dropped. The queued runnable reads
            // realTime when it runs, so it still reports the latest position.
            if (hasPendingSeek()) {
                return
            }
            enqueueSeek(SeekRunnable(timeline))
        }

        /**
         * Drops any queued seek and reports right away, so the listener does not also get the
         * delayed call later.
         */
        fun cancelAndSeek(timeline: BaseTimeline?) {
            if (hasPendingSeek())
                removeMessages(messageWhat)

            if (timeline != null) {
                timeline.onChanged()
            }
        }

        private fun enqueueSeek(runnable: Runnable): Boolean {
            val message = Message.obtain(this, runnable)
            // The tag lets hasMessages and removeMessages find this message among others on the
            // handler.
            message.what = messageWhat

            return sendMessageDelayed(message, delayMillis)
        }

        private fun hasPendingSeek(): Boolean {
            return hasMessages(messageWhat)
        }

        private class SeekRunnable(private var target: BaseTimeline?) : Runnable {
            override fun run() {
                if (target != null)
                    target!!.onChanged()
            }
        }
    }


    private val scaleDetector : ScaleGestureDetector

    private fun getInnerWidth() : Int {
        return (width) - paddingStart - paddingEnd
    }

    init {
        scaleDetector = ScaleGestureDetector(context, object: ScaleGestureDetector.SimpleOnScaleGestureListener() {
            var baseUpi: Double = 1.0
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    flingEnabled = false
                    if(scrollable) {
                        // The product of upi and the finger span stays fixed for the whole pinch.
                        baseUpi = upi * detector.currentSpanX
                    }
                    return super.onScaleBegin(detector)
                }

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    if(scrollable) {
                        // For example, upi 2400 at span 300 gives a baseUpi of 720000. Spreading
                        // the fingers to span 600 gives upi 1200, so each inch shows half as much
                        // time, and the result is then clamped.
                        upi = max(minUnits, min(maxUnits, baseUpi / detector.currentSpanX))

                        invalidate()
                    }
                    return super.onScale(detector)
                }
        })

        setOnTouchListener { _, motionEvent ->
            if(scrollable){
                if (motionEvent.action == MotionEvent.ACTION_DOWN){
                    scrolling = true
                    gestureListener?.onStart()
                }
                if (motionEvent.action == MotionEvent.ACTION_UP){
                    scrolling = false
                    // If flingEnabled is still true, this gesture had no drag and no pinch.
                    if(flingEnabled){
                        handleFling(motionEvent)
                    }
                    flingEnabled = true
                    if(scrolled) {
                        // Replaces the throttled pending seek with an immediate report of where
                        // the drag ended.
                        seekHandler?.cancelAndSeek(this)
                    }
                    scrolled = false
                    gestureListener?.onStop()
                }
            }

            // The listener only tracks the gesture's start and end; returning false lets
            // onTouchEvent run the gesture and scale detectors.
            false
        }
    }


    val currentTime: Long
        get() = realTime

    private val minUnits: Double = 120.0
    private val maxUnits: Double = 36000.0


    /**
     * onScroll sets this flag and finger up clears it, so only gestures that actually moved cause
     * a final seek.
     */
    private var scrolled = false

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        private var startTime: Double = 0.0
        private var savedTime: Long = 0
        private var animator = ValueAnimator()

        override fun onDown(e: MotionEvent): Boolean {
            // Drag positions are measured from the time at touch down, not added up from one move
            // event to the next.
            startTime = timelineCurrentTime.toDouble()
            savedTime = timelineCurrentTime

            scroller.forceFinished(true)
            cancelAnimator()
            ViewCompat.postInvalidateOnAnimation(this@BaseTimeline)
            // Returning true makes the detector keep sending scroll events for this gesture.
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // A drag stops handleFling from running on finger up.
            flingEnabled = false
            if(scrollable){
                scrolled = true
                onSwipeListener?.onAction()

                // e1 is the initial down event, so the offset is measured from the gesture start
                val time = startTime + pixelsToTime((e1.x - e2.x).toLong())

                // Dragging left makes the offset positive and moves to a later time. The result is
                // rounded, scaled by 1000 and offset by 500, so 12.6 becomes 13500.
                jumpToTime(time.roundToLong() * 1000 + 500)
                seekHandler?.postSeek(this@BaseTimeline)
            }
            return true
        }

        /**
         * Flings reach subclasses only through handleFling, which the touch listener calls on
         * finger up.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if(!scrollable) return true
            if(velocityX > -1800 && velocityX < 1800) {
                return true
            }
            return true
        }

        private fun cancelAnimator() {
            if (animator.isStarted || animator.isRunning) {
                animator.cancel()
            }
        }
    }

    private val gestureDetector = GestureDetector(context, GestureListener())

    private var multiTouch = false
    private lateinit var lastEvent: MotionEvent

    init {
        gestureDetector.setIsLongpressEnabled(false)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector gets every event, including the multi-pointer ones the gesture
        // detector never sees.
        scaleDetector.onTouchEvent(event)

        if(event.pointerCount == 1) {
            // back to a single pointer after multi-touch: restart the gesture with a down event
            if(multiTouch && event.action != MotionEvent.ACTION_DOWN) {
                event.action = MotionEvent.ACTION_DOWN
                // The synthetic down makes onDown reset startTime to the current time, so the
                // remaining finger drags on from where the pinch left off.
                gestureDetector.onTouchEvent(event)
            }
            gestureDetector.onTouchEvent(event)
        } else {
            // a further pointer appeared: cancel the running single-pointer gesture
            if(!multiTouch) {
                lastEvent.action = MotionEvent.ACTION_CANCEL
                // lastEvent is the previous single-pointer event, so the cancel is sent in that
                // gesture's terms.
                gestureDetector.onTouchEvent(lastEvent)
            }
        }
        lastEvent = event
        multiTouch = event.pointerCount != 1
        return true
    }

    /**
     * Called on finger up only for touches that had no drag or pinch, and it receives that up
     * event.
     */
    abstract fun handleFling(event: MotionEvent?)

    /**
     * Called on every drag move. The seek listener is notified separately through SeekHandler.
     */
    abstract fun jumpToTime(time: Long);
    abstract fun scrollToTime(time: Long, smooth: Boolean = false);
}
