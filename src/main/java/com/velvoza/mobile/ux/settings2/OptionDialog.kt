package com.velvoza.mobile.ux.settings2

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.velvoza.mobile.settings.OptionSelection
import com.velvoza.mobile.R

/**
 * Custom dialog for picking a single value from a list.
 *
 * Shows the setting title, a description, and a list of radio buttons.
 * The user can select one option and confirm with OK, or dismiss
 * without changing anything with Cancel. When confirmed, the selected
 * value is passed to the callback.
 */
class OptionDialog(private val context: Context) : Dialog(context) {

    /**
     * Listener to be notified of an option being selected.
     */
    interface OptionSelectedListener {
        /**
         * Called when user clicks OK button after selecting an option
         *
         * @param value a setting value which has been selected
         */
        fun onOptionSelected(value: String)
    }

    /**
     * Starts empty and only changes when the checked radio button changes, so pressing OK without
     * touching the list passes an empty string, not the preselected page.value.
     */
    var selectedValue: String = ""

    /**
     * Builds custom dialog and returns it
     * Sets up the title, description, radio button options and the OK and Cancel buttons
     *
     * @param page OptionSelection setting page to be displayed
     * @param callback OptionSelectedListener callback listener
     * @return custom dialog with given specification
     */
    fun buildDialog(page: OptionSelection, callback: OptionSelectedListener): Dialog {
        // Must run before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.settings_option_dialog)
        // Needs the window created by setContentView; before that the layout call has nothing to
        // size.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCancelable(true)

        val title = findViewById<TextView>(R.id.settings_option_title)
        val desc = findViewById<TextView>(R.id.settings_option_description)
        val radioGrp = findViewById<RadioGroup>(R.id.settings_option_radio_grp)
        val cancelBtn = findViewById<Button>(R.id.settings_option_cancel_btn)
        val okBtn = findViewById<Button>(R.id.settings_option_ok_btn)

        title.text = page.title
        desc.text = page.description
        // Runs while the group is still empty, so no button has id 0 yet.
        radioGrp.check(0)
        for (i in page.options.indices) {
            val radioButton = RadioButton(context)
            radioButton.text = page.options[i]
            // Checking here, before the button is added and before the listener is set, means the
            // preselection never reaches the change listener and leaves selectedValue untouched.
            if (page.options[i] == page.value) {
                radioButton.isChecked = true
            }
            // Ids are the list indices, so option 0 gets id 0; the change listener relies on them
            // to find the button.
            radioButton.id = i
            radioButton.contentDescription = i.toString()
            radioGrp.addView(radioButton)
        }
        radioGrp.setOnCheckedChangeListener { group, checkedId ->
            val btn = group.findViewById<View>(checkedId) as RadioButton
            selectedValue = btn.text.toString()
        }

        // Cancel leaves selectedValue as it was and never calls the callback.
        cancelBtn.setOnClickListener { dismiss() }
        okBtn.setOnClickListener {
            callback.onOptionSelected(selectedValue)
            dismiss()
        }

        return this
    }
}
