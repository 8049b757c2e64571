/*
 * A spinner that keeps its adapter, its selection listener and the last chosen position, so
 * refreshSpinner can reattach them and restore the selection. setUpAdapter must run first; before
 * that, refreshSpinner attaches a null adapter.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import com.velvoza.mobile.R

class FilterSpinner(context: Context, attributeSet: AttributeSet): AppCompatSpinner(context, attributeSet) {
    var itemSelectedListener: AdapterView.OnItemSelectedListener? = null
    var arrayAdapter: ArrayAdapter<String>? = null

    var lastSelectedTypePosition = 0

    fun setUpAdapter(listener: AdapterView.OnItemSelectedListener, adapter: ArrayAdapter<String>) {
        this.arrayAdapter = adapter
        this.itemSelectedListener = listener
        arrayAdapter?.setDropDownViewResource(R.layout.spinner_drop_down_view)
        refreshSpinner()
    }

    fun refreshSpinner() {
        this.adapter = arrayAdapter
        // On the first call the listener is attached before the selection is restored. On later
        // calls it is detached, the selection is restored, and it is reattached in a posted
        // runnable, so it is absent during the restore.
        this.onItemSelectedListener = if (this.onItemSelectedListener == null) this.itemSelectedListener else null
        setSelection(lastSelectedTypePosition)
        if (this.onItemSelectedListener == null) post { this.onItemSelectedListener = this.itemSelectedListener }
    }

    /**
     * Every selection made through this override, including the restore in refreshSpinner, is
     * remembered for the next refresh.
     */
    override fun setSelection(position: Int) {
        super.setSelection(position)
        lastSelectedTypePosition = position
    }
}
