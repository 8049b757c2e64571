/*
 * Binds ListDataItem entries to three row layouts: a title row, a single-line row with an icon,
 * and a regular row with icon, description and an optional checkbox. getItemViewType maps each
 * item's type to one of three view-type numbers, and getView dispatches on that number. Each row
 * builder inflates its layout only when no view is recycled and stores a holder of looked-up child
 * views in the view's tag. On reuse it refills that holder. Icons are loaded once at construction
 * and chosen by getIcon, which subclasses may override.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.velvoza.mobile.R

/*
Main ListAdapter class to display title, single-line and regular items in the list view
 */
open class ItemsListAdapter (context: Context, private var layoutId: Int, items: ArrayList<ListDataItem>)
    : ArrayAdapter<ListDataItem?>(context, layoutId, items) {

    /**
     * Each holder extends the previous one with the extra views its layout has. A recycled view's
     * tag always matches its row type because the list view only hands back views of the same view
     * type.
     */
    protected open class TextViewHolder(view: View) {
        val title: TextView = view.findViewById(R.id.title)
    }

    protected open class TextImageViewHolder(view: View): TextViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
    }

    protected class RegularViewHolder(view: View): TextImageViewHolder(view) {
        val description: TextView = view.findViewById(R.id.description)
        /**
         * Nullable so the regular layout passed in as layoutId may lack a checkbox view.
         */
        val checkBox: CheckBox? = view.findViewById(R.id.checkbox)
    }

    /**
     * These values must stay distinct and within 0 until getViewTypeCount, because the list view
     * keeps its recycled views per view type.
     */
    private var titleViewType = 0
    private val singleLineViewType = 1
    private val regularViewType = 2

    private var layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val folderIcon = context.resources.getDrawable(R.drawable.ic_icons_folder, context.theme)
    private val viewIcon   = context.resources.getDrawable(R.drawable.ic_icons_view, context.theme)
    private val cameraIcon = context.resources.getDrawable(R.drawable.ic_icons_cameras, context.theme)
    private val recentIcon = context.resources.getDrawable(R.drawable.ic_icons_search_history, context.theme)

    // Uses the checkable item layout
    constructor(context: Context, items: ArrayList<ListDataItem>): this(context, R.layout.list_item_checkable, items)

    /**
     * Must match the number of distinct values getItemViewType returns, here 0, 1 and 2.
     */
    override fun getViewTypeCount(): Int {
        // This implementation contains various item types
        return 3
    }

    /**
     * FOLDER, VIEW, CAMERA and RECENT get an icon. Any other type, including null, yields null,
     * which clears the row's image.
     */
    open fun getIcon(type: ListDataItem.ItemType?): Drawable? {
        return when (type) {
            ListDataItem.ItemType.FOLDER -> folderIcon

            ListDataItem.ItemType.VIEW ->  viewIcon

            ListDataItem.ItemType.CAMERA -> cameraIcon

            ListDataItem.ItemType.RECENT -> recentIcon
            else -> null
        }
    }

    private fun getTitleView(position: Int, view: View?, parent: ViewGroup): View {
        // Get data item for this position
        val item = getItem(position)
        var titleView: View? = null

        if (view == null) {
            titleView = layoutInflater.inflate(R.layout.list_item_title, parent, false)
            val viewHolder = TextViewHolder(titleView)
            titleView.tag = viewHolder
        } else {
            titleView = view
        }

        // The tag is read back in both branches: a fresh view carries the holder just created, and
        // a recycled one carries the holder from its first inflation.
        val viewHolder = titleView.tag as TextViewHolder
        viewHolder.title.text = item?.title
        return titleView!!
    }

    private fun getSingleLineView(position: Int, view: View?, parent: ViewGroup): View {
        val item = getItem(position)
        var singleLineView: View? = null

        if (view == null) {
            singleLineView = layoutInflater.inflate(R.layout.list_item_single_line, parent, false)
            val viewHolder = TextImageViewHolder(singleLineView)
            singleLineView.tag = viewHolder
        } else {
            singleLineView = view
        }

        val viewHolder = singleLineView.tag as TextImageViewHolder
        viewHolder.title.text = item?.title
        val icon = getIcon(item?.type)
        viewHolder.image.setImageDrawable(icon)
        return singleLineView!!
    }

    private fun getRegularView(position: Int, view: View?, parent: ViewGroup): View {
        val item = getItem(position) as ListDataItem
        var regularView: View? = null

        if (view == null) {
            // Uses the layout given at construction, so the checkable default and the
            // list_item_regular layout from FilteredItemAdapter share this path.
            regularView = layoutInflater.inflate(layoutId, parent, false)
            val viewHolder = RegularViewHolder(regularView)
            regularView.tag = viewHolder
        } else {
            regularView = view
        }

        val viewHolder = regularView.tag as RegularViewHolder
        viewHolder.title.text = item.title
        viewHolder.description.text = item.description
        val icon = getIcon(item.type)
        viewHolder.image.setImageDrawable(icon)

        viewHolder.checkBox?.let {
            it.contentDescription = item.title
        }

        return regularView!!
    }

    // Called when rendering the list
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val viewType = getItemViewType(position)
        val newView = when (viewType) {
            titleViewType -> getTitleView(position, view, parent)

            singleLineViewType -> getSingleLineView(position, view, parent)

            else -> getRegularView(position, view, parent)
        }
        // Every row, whatever its type, gets the item's type name as content description; for
        // example, a CAMERA row gets "CAMERA".
        newView.contentDescription = getItem(position)?.type?.name
        return newView
    }

    /**
     * Example: a RECENT item returns 1 and is drawn by getSingleLineView, while a FOLDER item
     * falls to else, returns 2 and is drawn by getRegularView.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)?.type) {
            ListDataItem.ItemType.TITLE -> titleViewType

            ListDataItem.ItemType.RECENT,
            ListDataItem.ItemType.CAMERA -> singleLineViewType

            else -> regularViewType
        }
    }
}
