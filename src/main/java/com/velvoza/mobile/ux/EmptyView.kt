/*
 * A scrollable placeholder that inflates a fixed layout with an icon, a title, a description and
 * an action button, and fills them from a State value. Setting state rewrites the texts at once.
 * UNKNOWN, the default, hides the whole content container and clears the texts, while every other
 * state shows it. The button's click handler comes only from actionListener and is never changed
 * by state. The views are bound in init, so both setters can be used right after construction.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.velvoza.mobile.R

class EmptyView(context: Context, attrs: AttributeSet) : NestedScrollView(context, attrs) {

    enum class State {
        UNKNOWN,
        NO_ITEMS_ON_SERVER,
        NO_CAMERAS_ON_SERVER,
        ALL_ITEMS_HIDDEN,
        NO_ITEMS_IN_FOLDER,
        NO_SEARCH_RESULTS
    }

    private lateinit var layoutContainer: ViewGroup
    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var actionButton: Button

    /**
     * The setter hands the listener straight to the button; assigning null removes it.
     */
    var actionListener: View.OnClickListener? = null
        set(value) {
            field = value
            actionButton.setOnClickListener(value)
        }

    /**
     * Assigning the same value again still reruns updateContent.
     */
    var state: State = State.UNKNOWN
        set(value) {
            field = value
            updateContent()
        }

    init {
        bindViews()
    }

    private fun bindViews() {
        // Attaches the layout as children of this scroll view, so the lookups below search it; the
        // lateinit fields are unset until they run.
        inflate(context, R.layout.empty_view_layout, this)
        layoutContainer = findViewById(R.id.empty_view_layout)
        iconView = findViewById(R.id.empty_view_icon)
        titleView = findViewById(R.id.empty_view_title)
        descriptionView = findViewById(R.id.empty_view_description)
        actionButton = findViewById(R.id.empty_view_action)
    }

    /**
     * NO_SEARCH_RESULTS is the only state with its own title. ALL_ITEMS_HIDDEN and
     * NO_ITEMS_IN_FOLDER are the only states that set an action label (open filters and go back),
     * and the rest blank it.
     */
    private fun updateContent() {
        when (state) {
            State.NO_ITEMS_ON_SERVER -> {
                layoutContainer.visibility = VISIBLE
                titleView.text = resources.getString(R.string.empty_state_title_nothing_to_see)
                descriptionView.text = resources.getString(R.string.empty_state_desc_no_items_on_server)
                actionButton.text = ""
            }
            State.NO_CAMERAS_ON_SERVER -> {
                layoutContainer.visibility = VISIBLE
                titleView.text = resources.getString(R.string.empty_state_title_nothing_to_see)
                descriptionView.text = resources.getString(R.string.empty_state_desc_no_cameras_on_server)
                actionButton.text = ""
            }
            State.ALL_ITEMS_HIDDEN -> {
                layoutContainer.visibility = VISIBLE
                titleView.text = resources.getString(R.string.empty_state_title_nothing_to_see)
                descriptionView.text = resources.getString(R.string.empty_state_desc_all_items_hidden)
                actionButton.text = resources.getString(R.string.empty_state_action_open_filters)
            }
            State.NO_ITEMS_IN_FOLDER -> {
                layoutContainer.visibility = VISIBLE
                titleView.text = resources.getString(R.string.empty_state_title_nothing_to_see)
                descriptionView.text = resources.getString(R.string.empty_state_desc_no_items_in_folder)
                actionButton.text = resources.getString(R.string.empty_state_action_go_back)
            }
            State.NO_SEARCH_RESULTS -> {
                layoutContainer.visibility = VISIBLE
                titleView.text = resources.getString(R.string.empty_state_title_no_results_found)
                descriptionView.text = resources.getString(R.string.empty_state_desc_no_search_results)
                actionButton.text = ""
            }
            else -> {
                layoutContainer.visibility = GONE
                titleView.text = ""
                descriptionView.text = ""
                actionButton.text = ""
            }
        }
    }
}
