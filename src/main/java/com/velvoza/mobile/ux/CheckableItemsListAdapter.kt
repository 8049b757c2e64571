/*
 * Shows cameras in two sections, each headed by a header row: the selected cameras come first
 * under one header, then the visible cameras under a second header. A title filter narrows both
 * sections at once. Every row position is worked out from the two section sizes, so getItemCount,
 * getItem, getItemId and getItemViewType must all agree on that layout. Selection changes update
 * both the full selected set and its visible subset. No method here notifies the RecyclerView, so
 * callers must do that after any change.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvoza.mobile.navigation.isTablet
import com.velvoza.mobile.R
import java.util.Locale
import java.util.TreeSet

class CheckableItemsListAdapter(
    context: Context,
    private val items: ArrayList<ListDataItemCamera>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * The set is ordered by title and uses title equality, so two cameras with the same title
     * count as one element, and contains/remove match by title.
     */
    private val selectedItems = TreeSet<ListDataItemCamera>(Comparator { first, second -> first.title.compareTo(second.title) })
    /**
     * Holds the cameras that pass the current filter, starting as a copy of every item;
     * publishResults rebuilds it.
     */
    private val visibleItems = ArrayList<ListDataItemCamera>(items)
    /**
     * Holds the selected cameras that pass the current filter; this is what the first section
     * actually displays.
     */
    private val visibleSelectedItems = TreeSet<ListDataItemCamera>(Comparator { first, second -> first.title.compareTo(second.title) })
    /**
     * While true, each section keeps at least one row, so an empty section shows a placeholder
     * instead of disappearing.
     */
    private var filterActive: Boolean = false
    private val cameraFilter: CameraFilter = CameraFilter()
    private val deselectAllHeader = ListDataItemHeader(context.getString(R.string.bookmark_filters_cameras_add_deselect_all))
    private val selectAllHeader = ListDataItemHeader(context.getString(R.string.bookmark_filters_cameras_add_select_all))
    private val emptyFilterItem = ListDataItemEmpty(context.getString(R.string.bookmark_filters_cameras_add_empty_text))
    private val emptyItem = ListDataItemEmpty(context.getString(R.string.bookmark_filters_cameras_add_empty_text))

    init {
        // Stable ids come from getItemId, which keeps header ids fixed and gives selected rows ids
        // distinct from the same camera's id below.
        setHasStableIds(true)
    }

    /**
     * These view type numbers must match the values returned by getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types: 0 = header, 2 = empty text, anything else = camera
        val viewHolder = when (viewType) {
            0 -> {
                val itemView = layoutInflater.inflate(R.layout.list_item_title_and_button, parent, false)
                HeaderViewHolder(itemView, listener)
            }
            2 -> {
                val itemView = layoutInflater.inflate(R.layout.list_item_empty, parent, false)
                EmptyViewHolder(itemView)
            }
            else -> {
                val itemView = layoutInflater.inflate(R.layout.list_item_single_line_checkable, parent, false)
                CameraViewHolder(itemView, listener)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getItem(position)?.let {
            if (holder is CameraViewHolder && it is ListDataItemCamera) {
                holder.titleView.text = it.title
                holder.checkBox.contentDescription = it.title
                holder.checkBox.isChecked = it.checked
                // Rows above the second header belong to the selected section and get a different
                // view id from rows in the lower section.
                holder.itemView.id = if (position < selectAllHeaderPosition)
                    R.id.listItemSection1
                else
                    R.id.listItemSection2

            }
            if (holder is HeaderViewHolder && it is ListDataItemHeader) {
                holder.titleView.text = it.headerText
                holder.actionButton.text = it.buttonText
                val buttonVisibility = if (it.buttonVisible) View.VISIBLE else View.GONE
                holder.actionButton.visibility = buttonVisibility
            }
            if (holder is EmptyViewHolder && it is ListDataItemEmpty) {
                holder.titleView.text = it.title
            }
        }
    }

    override fun getItemCount(): Int {
        // The count is selected rows plus two headers plus item rows. For example, 2 selected and
        // 5 visible without a filter gives 2+1+1+5=9. With an active filter that matches nothing,
        // it gives 1+1+1+1=4, because each section holds one placeholder.
        return getFilteredSelectedCount() + 1 + 1 + getFilteredItemCount()
    }

    override fun getItemId(position: Int): Long {
        // Non-camera rows, such as headers and placeholders, fall back to 0 here, but their ids
        // are chosen by the branches below.
        val cameraNumber = (getItem(position) as? ListDataItemCamera)?.number ?: 0
        val id = when {
            position == deselectAllHeaderPosition -> -301
            position == selectAllHeaderPosition -> -302
            // A selected row gets the negated camera number, so camera 7 has id -7 in the first
            // section and 7 in the second.
            position < selectAllHeaderPosition -> {
                // The visible and filtered counts differ only when a filter is active and the
                // section is empty (0 against 1), which marks the row as the placeholder.
                if (getVisibleSelectedCount() != getFilteredSelectedCount()) {
                    -303
                } else {
                    -cameraNumber
                }
            }
            else -> {
                if (getVisibleItemCount() != getFilteredItemCount()) {
                    -304
                } else {
                    cameraNumber
                }
            }
        }
        return id.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is ListDataItemHeader -> 0
            is ListDataItemEmpty -> 2
            else -> 1
        }
    }

    override fun getFilter(): Filter {
        return cameraFilter
    }

    /**
     * Maps a position to its item. With 2 selected rows, position 0 is the first header, 1 and 2
     * are selected items at set index position-1, 3 is the second header, and 4 onward map to
     * visibleItems[position-4].
     */
    fun getItem(position: Int): ListDataItem? = when {
        position < 0 || position >= itemCount -> null
        position == deselectAllHeaderPosition -> deselectAllHeader
        position == selectAllHeaderPosition -> selectAllHeader
        position < selectAllHeaderPosition -> {
            if (getVisibleSelectedCount() != getFilteredSelectedCount()) {
                emptyFilterItem
            } else {
                // The TreeSet has no index, so elementAtOrNull walks it in title order on every
                // call.
                visibleSelectedItems.elementAtOrNull(position - deselectAllHeaderPosition - 1)
            }
        }
        else -> {
            if (getVisibleItemCount() != getFilteredItemCount()) {
                emptyItem
            } else {
                visibleItems[position - selectAllHeaderPosition - 1]
            }
        }
    }

    /**
     * Membership is checked against the full selected set, so a camera hidden by the filter still
     * toggles correctly.
     */
    fun toggleItem(item: ListDataItemCamera) {
        if (selectedItems.contains(item)) {
            deselectItem(item)
        } else {
            selectItem(item)
        }
    }

    fun selectItem(item: ListDataItemCamera) {
        item.checked = true
        // The lock matches the snapshot taken in performFiltering, which reads selectedItems off
        // the UI thread.
        synchronized(selectedItems) { selectedItems.add(item) }
        visibleSelectedItems.add(item)
    }

    fun deselectItem(item: ListDataItemCamera) {
        item.checked = false
        synchronized(selectedItems) { selectedItems.remove(item) }
        visibleSelectedItems.remove(item)
    }

    /**
     * Only cameras that pass the current filter are checked and added.
     */
    fun selectAll() {
        visibleItems.forEach { it.checked = true }
        synchronized(selectedItems) { selectedItems.addAll(visibleItems) }
        visibleSelectedItems.addAll(visibleItems)
    }

    /**
     * Only the visible selected cameras are cleared; selected cameras hidden by the filter stay
     * selected.
     */
    fun deselectAll() {
        synchronized(selectedItems) {
            visibleSelectedItems.forEach {
                it.checked = false
                selectedItems.remove(it)
            }
        }
        visibleSelectedItems.clear()
    }

    fun setDeselectAllHeader(headerText: String, buttonVisible: Boolean) {
        deselectAllHeader.headerText = headerText
        deselectAllHeader.buttonVisible = buttonVisible
    }

    fun setSelectAllHeader(headerText: String, buttonVisible: Boolean) {
        selectAllHeader.headerText = headerText
        selectAllHeader.buttonVisible = buttonVisible
    }

    val deselectAllHeaderPosition: Int
        get() = 0

    /**
     * The second header sits right after the first section. For example, 3 filtered selected rows
     * puts it at position 4.
     */
    val selectAllHeaderPosition: Int
        get() = getFilteredSelectedCount() + 1

    fun getSelectedNames(): List<String> {
        // The ids come back in title order, because selectedItems is sorted by title.
        val names = selectedItems.map { it.id }
        return names
    }

    fun getSelectedCount(): Int {
        return selectedItems.size
    }

    fun getVisibleSelectedCount(): Int {
        return visibleSelectedItems.size
    }

    private fun getFilteredSelectedCount(): Int {
        // While a filter is active, at least one row is reserved so the empty placeholder has a
        // position.
        return if (filterActive) visibleSelectedItems.size.coerceAtLeast(1) else visibleSelectedItems.size
    }

    fun getVisibleItemCount(): Int {
        return visibleItems.size
    }

    private fun getFilteredItemCount(): Int {
        return if (filterActive) visibleItems.size.coerceAtLeast(1) else visibleItems.size
    }

    fun getUnselectedVisibleCount(): Int {
        // Reads the checked flag rather than set membership, and counts only the visible cameras.
        return visibleItems.count { !it.checked }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    class CameraViewHolder(
        itemView: View,
        private val listener: OnItemClickListener
    ) : RecyclerView.ViewHolder(itemView) {

        val titleView: TextView = itemView.findViewById<TextView>(R.id.title)
        val checkBox: CheckBox = itemView.findViewById<CheckBox>(R.id.checkbox)
        private val rowLayout: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.listItemRegular)
        /**
         * adapterPosition is read when the click happens, so it reflects the row's current
         * position rather than its position at bind time.
         */
        private val clickListener = View.OnClickListener { view -> listener.onItemClick(view, adapterPosition) }

        init {
            if (isTablet(itemView.context)) {
                rowLayout.background = ContextCompat.getDrawable(itemView.context, R.drawable.list_bg_selector_no_divider_tablet)
            }
            itemView.setOnClickListener(clickListener)
        }
    }

    class HeaderViewHolder(
        itemView: View,
        listener: OnItemClickListener
    ) : RecyclerView.ViewHolder(itemView) {

        private val headerLayout: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.listItemHeader)
        val titleView: TextView = itemView.findViewById<TextView>(R.id.title)
        val actionButton: Button = itemView.findViewById<Button>(R.id.action)
        /**
         * The title and the action button both report the header's position through the same
         * listener, so the listener must tell them apart by the view it receives.
         */
        private val clickListener = View.OnClickListener { view -> listener.onItemClick(view, adapterPosition) }

        init {
            if (isTablet(itemView.context)) {
                headerLayout.background = ContextCompat.getDrawable(itemView.context, R.drawable.list_bg_top_divider_tablet)
            }
            titleView.setOnClickListener(clickListener)
            actionButton.setOnClickListener(clickListener)
        }
    }

    class EmptyViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        private val emptyLayout: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.listItemEmpty)
        val titleView: TextView = itemView.findViewById<TextView>(R.id.title)

        init {
            if (isTablet(itemView.context)) {
                emptyLayout.background = ContextCompat.getDrawable(itemView.context, R.drawable.list_bg_top_divider_tablet)
            }
        }
    }

    /**
     * The button text is fixed at construction, while the header text and button visibility are
     * changed through setDeselectAllHeader and setSelectAllHeader.
     */
    class ListDataItemHeader(val buttonText: String) : ListDataItem(ListDataItem.ItemType.TITLE) {
        var headerText: String = ""
        var buttonVisible: Boolean = true
    }

    class ListDataItemEmpty(title: String) : ListDataItem(ListDataItem.ItemType.TITLE, title)

    class ListDataItemCamera(
        title: String,
        id: String,
        val number: Int
    ) : ListDataItem(ListDataItem.ItemType.CAMERA, title, id) {
        var checked = false
    }

    private inner class CameraFilter : Filter() {
        private val locale: Locale = Locale.getDefault()

        /**
         * android.widget.Filter runs this on a worker thread, so the selected set is copied under
         * its lock before being read. A blank constraint returns every selected camera and every
         * item.
         */
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val result = FilterResultsHolder()
            val selectedSnapshot = synchronized(selectedItems) { ArrayList(selectedItems) }
            if (constraint.isBlank()) {
                result.matchedItems = selectedSnapshot
                result.matchCount = selectedSnapshot.size
                result.values = ArrayList(items)
                result.count = items.size
            } else {
                // Lowercasing both the constraint and each title with the same locale makes the
                // match a case-insensitive substring test.
                val filter = constraint.toString().toLowerCase(locale)
                val matchedItems = filterByName(selectedSnapshot, filter)
                result.matchedItems = matchedItems
                result.matchCount = matchedItems.size
                val allItems = filterByName(items, filter)
                result.values = allItems
                result.count = allItems.size
            }
            return result
        }

        /**
         * This runs on the UI thread. A blank constraint rebuilds from the live selectedItems
         * rather than the snapshot, so selections made during filtering are kept.
         */
        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            val filterResults = results as FilterResultsHolder
            if (constraint.isBlank()) {
                visibleSelectedItems.clear()
                visibleSelectedItems.addAll(selectedItems)
                visibleItems.clear()
                visibleItems.addAll(items)
                filterActive = false
            } else {
                val matchedItems = filterResults.matchedItems
                visibleSelectedItems.clear()
                visibleSelectedItems.addAll(matchedItems)
                // The values field holds the filtered item list built by filterByName in
                // performFiltering.
                val allItems = filterResults.values as ArrayList<ListDataItemCamera>
                visibleItems.clear()
                visibleItems.addAll(allItems)
                filterActive = true
            }
        }

        private fun filterByName(all: Collection<ListDataItemCamera>, filter: String): ArrayList<ListDataItemCamera> {
            // Works on a copy so that iterating never touches the caller's collection.
            val allItems = ArrayList(all)
            val allItemsSize = allItems.size
            val matchedItems = ArrayList<ListDataItemCamera>()
            for (i in 0 until allItemsSize) {
                val item = allItems[i]
                val title = item.title.toLowerCase(locale)
                if (title.contains(filter)) {
                    matchedItems.add(item)
                }
            }
            return matchedItems
        }

        /**
         * Carries the matched selected cameras alongside the standard values/count pair, so one
         * filter pass can feed both sections.
         */
        private inner class FilterResultsHolder : Filter.FilterResults() {
            var matchedItems: ArrayList<ListDataItemCamera> = ArrayList()
            var matchCount: Int = 0
        }
    }
}
