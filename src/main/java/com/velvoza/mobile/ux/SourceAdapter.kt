/*
 * RecyclerView adapter with one row per key of an ordered map, in insertion order: the key is the
 * row text, and the triple holds the row icon, whether the row is enabled, and a suffix for
 * content descriptions. A single click listener is shared by every row, and the check mark shows
 * on the row whose computed index equals selectedIndex.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvoza.mobile.R.id as Id
import com.velvoza.mobile.R
import java.util.LinkedHashMap

/**
 * selectedIndex is read only while binding, so changing it affects only rows bound afterwards.
 */
class SourceAdapter(private val context: Context, private val data: LinkedHashMap<String, Triple<Drawable, Boolean, String>>,
                    var selectedIndex: Int, private val itemLayoutRes: Int,
                    private val itemClickListener: View.OnClickListener?)
    : RecyclerView.Adapter<SourceAdapter.SourceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(itemLayoutRes, parent, false)
        return SourceViewHolder(view, itemClickListener)
    }

    override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
        with(holder) {
            textView.text = data.keys.elementAt(position)
            // The check mark is set both ways on every bind because holders are reused across
            // rows.
            checkMark?.setViewVisible(selectedIndex == audioSourceIndex(context, holder.textView.text.toString(), position))
        }

        val latLng = data.keys.elementAt(position)
        data[latLng]?.let { value ->
            value.second?.let { updateItemState(holder, it) }
            value.first?.let { holder.imageView?.setImageDrawable(it) }
            // The third value forms the text_, icon_ and linearLayout_ descriptions, so "x" gives
            // "text_x".
            value.third.let {
                holder.textView.contentDescription = "text_$it"
                holder.imageView?.contentDescription = "icon_$it"
                holder.itemView.contentDescription = "linearLayout_$it"
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Both states are written explicitly so a reused holder does not keep the disabled look of an
     * earlier row.
     */
    private fun updateItemState(holder: SourceViewHolder, enabled: Boolean) {
        if (!enabled) {
            with(holder) {
                rootView.isEnabled = false
                textView.setTextColorResource(R.color.textColorTitle)
            }
        } else {
            with(holder) {
                rootView.isEnabled = true
                textView.setTextColorResource(R.color.textColorPrimary)
            }
        }
    }

    inner class SourceViewHolder(view: View, listener: View.OnClickListener?) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(Id.source_item_text)
        /**
         * Nullable so item layouts without a check mark or icon can be used; the text view is
         * required.
         */
        val checkMark: ImageView? = view.findViewById(Id.source_item_check_mark)
        val imageView: ImageView? = view.findViewById(Id.source_item_img)
        val rootView: View = view

        init {
            view.setOnClickListener(listener)
        }
    }

}
