/*
 * Filters fixed lists of folders, views and cameras by typed text and shows the matches as one
 * list split into titled sections. SearchFilter does the work. performFiltering, which Android
 * runs on a worker thread, collects each group's matches into a SearchFilterResults.
 * publishResults then rebuilds visibleItems from those results and notifies the list. A blank
 * query shows the recent-search history given to setHistory instead. Count, positions and getItem
 * all read visibleItems, not the empty list handed to the base adapter.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.widget.Filter
import com.velvoza.mipsdkmobile.Logger
import com.velvoza.mobile.R
import java.util.Locale

/**
 * Search adapter is populated based on search keyword.
 */
class SearchAdapter(context: Context, searchContext: SearchContext) :
    ItemsListAdapter(
        context,
        R.layout.list_item_regular,
        ArrayList()
    ) {
    private val filter = SearchFilter()
    private val logTag = javaClass.name
    private val ptzKeyword = "ptz"
    private val audioKeyword = "audio"
    private val pttKeyword = "ptt"
    private val recentSearchesTitle = context.getString(R.string.title_recent_searches)
    private val viewsTitle = context.getString(R.string.title_views)
    private val foldersTitle = context.getString(R.string.title_folders)
    private val camerasTitle = context.getString(R.string.view_title_cameras)
    private val views = searchContext.views
    private val cameras = searchContext.cameras
    private val folders = searchContext.folders
    private val camerasPtz = searchContext.camerasPtz
    private val camerasAudio = searchContext.camerasAudio
    private val camerasPtt = searchContext.camerasPtt
    /**
     * Replaced whole by setHistory and read by performFiltering when the query is blank, so a new
     * history shows only on the next filter run.
     */
    private var history: List<ListDataItem> = ArrayList<ListDataItem>()
    /**
     * The rows on screen: each section title followed by its items, cleared and refilled on every
     * publishResults.
     */
    private val visibleItems = ArrayList<ListDataItem>()
    override fun getItem(position: Int): ListDataItem? {
        return getVisibleItem(position)
    }

    override fun getFilter(): Filter {
        return filter
    }

    /**
     * Indexes visibleItems directly, so a position outside it throws instead of returning null.
     */
    fun getVisibleItem(position: Int): ListDataItem {
        return visibleItems[position]
    }

    override fun getCount(): Int {
        return visibleItems.size
    }

    /**
     * Skips section titles and returns the first real match. It returns null when only titles are
     * shown; for example, a blank query with empty history leaves just the recent searches title.
     */
    fun findFirstNonTitleItem(): ListDataItem? {
        for (i in 0 until count) {
            if (visibleItems[i].type != ListDataItem.ItemType.TITLE) return visibleItems[i]
        }
        return null
    }

    fun setHistory(updatedHistory: List<ListDataItem>) {
        this.history = updatedHistory
    }

    private inner class SearchFilter : Filter() {
        private val locale: Locale
        /**
         * Substring match on the lowercased title; the filter text was already lowercased with the
         * same locale in performFiltering.
         */
        private fun filterFolders(normalizedFilter: String): ArrayList<ListDataItem> {
            val items = ArrayList(folders)
            val itemCount = items.size
            var item: ListDataItem
            var nameNormalized: String
            val results = ArrayList<ListDataItem>()
            for (i in 0 until itemCount) {
                item = items[i]
                nameNormalized = item.title.lowercase(locale)
                if (nameNormalized.contains(normalizedFilter)) results.add(item)
            }
            return results
        }

        private fun filterViews(normalizedFilter: String): ArrayList<ListDataItem> {
            val items = ArrayList(views)
            val itemCount = items.size
            var item: ListDataItem
            var nameNormalized: String
            val results = ArrayList<ListDataItem>()
            for (i in 0 until itemCount) {
                item = items[i]
                nameNormalized = item.title.lowercase(locale)
                if (nameNormalized.contains(normalizedFilter)) results.add(item)
            }
            return results
        }

        private fun filterCameras(normalizedFilter: String): ArrayList<ListDataItem> {
            val items = ArrayList(cameras)
            val itemCount = items.size
            val results = ArrayList<ListDataItem>()
            // The words ptz, audio and ptt are pulled out of the query as capability requirements,
            // and the rest is rejoined as the name text. Example: "door ptz audio" leaves "door"
            // with ptz and audio set. Only the first occurrence of each word is removed, so "ptz
            // ptz" still requires the name to contain "ptz". A query of just "audio" leaves empty
            // name text, which every title contains.
            val keywords = normalizedFilter.split(" ").toMutableList()
            val ptz: Boolean = keywords.remove(ptzKeyword)
            val audio: Boolean = keywords.remove(audioKeyword)
            val ptt: Boolean = keywords.remove(pttKeyword)
            val cleanKeyword: String =
                keywords.joinToString(" ")
            // Used only for the debug log; matching relies on the three flags.
            val keywordsFound =
                (if (ptz) 1 else 0) + (if (audio) 1 else 0) + if (ptt) 1 else 0
            Logger.logDebug(logTag, "keywordsFound: $keywordsFound")
            for (i in 0 until itemCount) {
                val item = items[i]
                val nameNormalized = item.title.lowercase(locale)
                // A capability is checked only when its word was in the query, and every requested
                // one must match, so "ptz audio" needs the id in both sets.
                if (nameNormalized.contains(cleanKeyword) && (!ptz || matchesKeyword(
                        ptzKeyword,
                        item
                    )) && (!audio || matchesKeyword(
                        audioKeyword,
                        item
                    )) && (!ptt || matchesKeyword(
                        pttKeyword,
                        item
                    ))
                ) results.add(item)
            }
            return results
        }

        /**
         * Looks the item id up in the set belonging to the keyword; any other keyword gives false.
         */
        private fun matchesKeyword(keyword: String, item: ListDataItem): Boolean {
            if (keyword == ptzKeyword) return camerasPtz.contains(item.id)
            if (keyword == audioKeyword) return camerasAudio.contains(item.id) else if (keyword == pttKeyword) return camerasPtt.contains(
                item.id
            )
            return false
        }

        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = SearchFilterResults()
            // Whitespace-only text counts as blank. Otherwise views travel in the standard values
            // and count, while folders and cameras use the extra fields.
            if (constraint.isBlank()) {
                results.values = history
                results.count = history.size
            } else {
                val normalizedFilter: String = constraint.toString().lowercase(locale)
                results.folderResults = filterFolders(normalizedFilter)
                results.folderCount = results.folderResults.size
                val viewResults = filterViews(normalizedFilter)
                results.values = viewResults
                results.count = viewResults.size
                results.cameraResults = filterCameras(normalizedFilter)
                results.cameraCount = results.cameraResults.size
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The cast holds because this filter's performFiltering always returns a
            // SearchFilterResults.
            val searchResults: SearchFilterResults = results as SearchFilterResults
            if (constraint.isBlank()) {
                visibleItems.clear()
                val items = searchResults.values as ArrayList<ListDataItem>
                // The title is added even for empty history, showing a count of 0.
                visibleItems.add(
                    ListDataItem(
                        ListDataItem.ItemType.TITLE,
                        String.format("%s (%d)", recentSearchesTitle, items.size)
                    )
                )
                visibleItems.addAll(items)
            } else {
                visibleItems.clear()
                val folders = searchResults.folderResults
                // Each section and its title appear only when it has matches, in the order
                // folders, views, cameras. For example, 2 folders and 3 cameras give the folders
                // title with (2), the two folders, the cameras title with (3) and the three
                // cameras.
                if (folders.size > 0) {
                    visibleItems.add(
                        ListDataItem(
                            ListDataItem.ItemType.TITLE,
                            String.format("%s (%d)", foldersTitle, folders.size)
                        )
                    )
                    visibleItems.addAll(folders)
                }
                val views = searchResults.values as ArrayList<ListDataItem>
                if (views.size > 0) {
                    visibleItems.add(
                        ListDataItem(
                            ListDataItem.ItemType.TITLE,
                            String.format("%s (%d)", viewsTitle, views.size)
                        )
                    )
                    visibleItems.addAll(views)
                }
                val cams = searchResults.cameraResults
                if (cams.size > 0) {
                    visibleItems.add(
                        ListDataItem(
                            ListDataItem.ItemType.TITLE,
                            String.format("%s (%d)", camerasTitle, cams.size)
                        )
                    )
                    visibleItems.addAll(cams)
                }
            }
            notifyDataSetChanged()
        }

        /**
         * Carries folder and camera matches alongside the base values, which hold either history
         * or views.
         */
        private inner class SearchFilterResults : FilterResults() {
            var folderCount = 0
            var cameraCount = 0
            var folderResults = ArrayList<ListDataItem>()
            var cameraResults = ArrayList<ListDataItem>()
        }

        init {
            // Read once when the adapter creates its filter, so later locale changes don't affect
            // lowercasing.
            locale = Locale.getDefault()
        }
    }

    /**
     * Source lists for searching, plus the sets of camera ids checked for the ptz, audio and ptt
     * keywords.
     */
    class SearchContext(
        val views: ArrayList<ListDataItem>,
        val cameras: ArrayList<ListDataItem>,
        val folders: ArrayList<ListDataItem>,
        val camerasPtz: HashSet<String?>,
        val camerasAudio: HashSet<String?>,
        val camerasPtt: HashSet<String?>
    )
}
