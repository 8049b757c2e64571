/*
 * Renders each Preference as a settings row and sends the user's actions back to a
 * SettingsCommands view model. getView inflates a new row on every call, then picks its controls
 * from the item's type: a switch for toggles, an interval seekbar for choice preferences, a row
 * click for other choices, a seekbar paired with a switch for selectable items, and a row click
 * that opens a page for summaries. Switch listeners write the new state onto the item before
 * calling the view model, so a row rebuilt later shows the same state. setItems replaces the list
 * that getView reads, while the row count comes from the list given to the ArrayAdapter
 * constructor.
 */
package com.velvoza.mobile.ux.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Switch
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.velvoza.mobile.settings.BasePreference
import com.velvoza.mobile.settings.ChoiceItem
import com.velvoza.mobile.settings.Preference
import com.velvoza.mobile.settings.SelectableItem
import com.velvoza.mobile.settings.SummaryItem
import com.velvoza.mobile.settings.ToggleItem
import com.velvoza.mobile.uielements.IntervalSeekbar
import com.velvoza.mobile.ux.common.LocaleMapper
import com.velvoza.mobile.viewmodel.SettingsCommands
import com.velvoza.mobile.R
import java.util.Locale

class SettingsAdapter(ctx: Context, layoutRes: Int, items: ArrayList<Preference>, viewModel: SettingsCommands) :
    ArrayAdapter<Preference>(ctx, layoutRes, items) {

    val appContext = ctx
    private val layoutResId = layoutRes
    /**
     * getView reads this reference instead of the base adapter's list; setItems swaps it.
     */
    private var items = items
    val viewModel = viewModel

    fun setItems(items: ArrayList<Preference>) {
        this.items = items
    }


    /**
     * The lint check is suppressed because convertView is never reused and each call inflates a
     * new row.
     */
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.layout_settings_item, parent, false)

        val title = view.findViewById<TextView>(R.id.settings_title)
        val description = view.findViewById<TextView>(R.id.settings_description)
        val separator = view.findViewById<View>(R.id.separator)
        val toggleButton = view.findViewById<Switch>(R.id.settings_toggle_button)
        val intervalSeekbar: IntervalSeekbar = view.findViewById(R.id.seekbar_intervals)
        // position must be a valid index into this list.
        val item = items[position]

        view.contentDescription = item.contentDescription

        title.text = item.title

        // Enabled rows get only the styled title, a hidden separator and no click listener;
        // description, link and controls are bound only in the else branch.
        if (item.isEnabled) {
            // The setTextAppearance overload taking only a style id exists from API 23; older
            // versions need the context overload.
            if (Build.VERSION.SDK_INT >= 23)
                title.setTextAppearance(R.style.SettingTitleTextStyle)
            else
                title.setTextAppearance(context, R.style.SettingTitleTextStyle)

            separator.visibility = View.GONE
            view.setOnClickListener(null)
        } else {
            description.text = item.description

            // May replace the description text set just above with parsed HTML.
            bindPrivacyLink(item, description)

            if (item is ToggleItem) {
                toggleButton.visibility = View.VISIBLE
                toggleButton.isChecked = item.isChecked
                toggleButton.setOnCheckedChangeListener { _, isChecked ->
                    item.isChecked = isChecked
                    // item.order tells the view model which row changed.
                    viewModel.setSwitchState(item, item.order, isChecked)
                }
            } else if (item is ChoiceItem) {
                if(item is BasePreference.ChoicePreference) {
                    intervalSeekbar.visibility = View.VISIBLE
                    intervalSeekbar.setIntervals((item.selection.options))
                    val selected = item.selection.value
                    // When no value is selected, the seekbar gets an empty string.
                    intervalSeekbar.setProgress(selected ?: "")
                    intervalSeekbar.setListener(object : IntervalSeekbar.IntervalSelectedListener {
                        override fun onIntervalSelected(interval: String) {
                            // The chosen interval string is stored under the item's
                            // shared-preferences key.
                            viewModel.applyStringSetting(item.sharedPreferencesKey, interval)
                        }
                    })
                } else {
                    view.setOnClickListener {
                        viewModel.selectOption(item, item.order)
                    }
                }
            } else if (item is SelectableItem) {
                intervalSeekbar.visibility = View.VISIBLE
                // The seekbar can slide only while the switch is off; the switch listener below
                // keeps the same rule when the state changes.
                intervalSeekbar.isEnabled = !item.isChecked
                toggleButton.visibility = View.VISIBLE
                intervalSeekbar.setIntervals(item.options)
                intervalSeekbar.setListener(object : IntervalSeekbar.IntervalSelectedListener {
                    override fun onIntervalSelected(interval: String) {
                        viewModel.slidedTo(interval, item)
                    }

                })
                intervalSeekbar.setProgress(item.selectedValue)
                toggleButton.isChecked = item.isChecked
                toggleButton.setOnCheckedChangeListener { _, isChecked ->
                    intervalSeekbar.isEnabled = !isChecked
                    item.isChecked = isChecked
                    if(isChecked)
                        // The named high and low flags tell the view model which
                        // switch change occurred, with no interval value.
                        viewModel.slidedTo(currentItem = item, high = true)
                    else
                        viewModel.slidedTo(currentItem = item, low = true)
                }
            } else if (item is SummaryItem) {
                view.setOnClickListener {
                    val value = item.value
                    // A summary with a null value ignores the click.
                    if(null != value)
                        viewModel.openPage(value)
                }
            }
        }

        return view
    }

    private fun bindPrivacyLink(item: Preference, description: TextView) {
        // The row is recognised by comparing its title with the localized usage-data string, so
        // only that row gets the link.
        if (item.title == appContext.getString(R.string.provide_usage_data)) {
            // A null description is parsed as an empty string.
            description.text = HtmlCompat.fromHtml(item.description?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            description.contentDescription = "PrivacyLink"
            description.setOnClickListener{
                // The URL is built by formatting the privacy_link string with the path that
                // LocaleMapper resolves for the default locale.
                val url = appContext.getString(R.string.privacy_link, LocaleMapper.resolveUrlPath(Locale.getDefault()))
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // The new-task flag lets the activity start even when the adapter's context is not
                // an Activity.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(i)
            }
        }
    }
}
