package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.ScrollView

class LockableScrollView  constructor(ctx: Context, attrs: AttributeSet) : ScrollView(ctx, attrs) {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private var m_isScrollable = true

    /**
     * Set m_isScrollable.
     * @param scrollable - boolean If false, then dis-allow scrolling, otherwise allow scrolling
     */
    fun setScrollingEnabled(scrollable: Boolean) {
        Log.d("BOP","scroll status -"+scrollable)
        m_isScrollable = scrollable
    }

    /**
     * When locked, a DOWN is refused so no gesture starts; later events of the gesture still go to
     * ScrollView.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return when(ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (m_isScrollable){
                    super.onTouchEvent(ev)
                }else{
                    m_isScrollable
                }
            }
             else -> super.onTouchEvent(ev)

        }
        }
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When locked, touches are never intercepted, so children keep receiving drags.
        return m_isScrollable && super.onInterceptTouchEvent(ev)
    }


}
