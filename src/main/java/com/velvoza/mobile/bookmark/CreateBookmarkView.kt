/*
 * Shows the create-bookmark button in one of three states: usable, saving with a progress bar in
 * place of the button, or visible with an unauthorized icon. setState stores the state and
 * re-applies visibility and background. initView does the same after inflating the layout, so the
 * view starts in the enabled state. Enabling, disabling and click listeners are forwarded to the
 * button rather than to the container.
 */
package com.velvoza.mobile.bookmark

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.velvoza.mobile.R

class CreateBookmarkView  : ConstraintLayout {
    enum class State {
        ENABLED_STATE,
        SAVING_STATE,
        INSUFFICIENT_RIGHTS_STATE
    }

    /**
     * Only this class can assign it, through setState, which keeps it in step with the buttons
     * shown.
     */
    var currentState: State = State.ENABLED_STATE
        private set

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, style: Int) : super(context, attrs, style) {
        initView()
    }

    private fun initView() {
        inflate(context, R.layout.create_bookmark_view_layout, this)
        updateButtons()
    }

    fun setState(state: State) {
        currentState = state
        updateButtons()
    }

    private fun updateButtons() {
        when (currentState) {
            State.ENABLED_STATE -> {
                findViewById<Button>(R.id.btnCreateBookmark).apply {
                    background = ContextCompat.getDrawable(context, R.drawable.ic_create_bookmark)
                }

                findViewById<ProgressBar>(R.id.savingProgressbar).apply {
                    visibility = View.GONE
                }

                findViewById<Button>(R.id.btnCreateBookmark).apply {
                    visibility = View.VISIBLE
                }
            }
            // Saving leaves the button's background untouched, so it keeps whichever icon the
            // previous state set.
            State.SAVING_STATE -> {
                findViewById<Button>(R.id.btnCreateBookmark).apply {
                    visibility = View.GONE
                }

                findViewById<ProgressBar>(R.id.savingProgressbar).apply {
                    visibility = View.VISIBLE
                }
            }
            else -> {
                findViewById<Button>(R.id.btnCreateBookmark).apply {
                    background = ContextCompat.getDrawable(context, R.drawable.ic_create_bookmark_unauthorized)
                }

                findViewById<ProgressBar>(R.id.savingProgressbar).apply {
                    visibility = View.GONE
                }

                findViewById<Button>(R.id.btnCreateBookmark).apply {
                    visibility = View.VISIBLE
                }
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        findViewById<Button>(R.id.btnCreateBookmark).apply {
            // Reads back the container's enabled flag after super, so the button mirrors it and
            // fades to half opacity when disabled.
            isEnabled = this@CreateBookmarkView.isEnabled
        }
        findViewById<Button>(R.id.btnCreateBookmark).apply {
            this.alpha = if (this@CreateBookmarkView.isEnabled) 1.0f else 0.5f
        }
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        findViewById<Button>(R.id.btnCreateBookmark).setOnClickListener(listener)
    }
}
