/*
 * Wraps the application's server bookmark calls: each public method forwards to a MainApplication
 * method and turns the returned Command into null, false or a parsed value, depending on whether
 * the command is missing or reports "Error". Listings come from the command's item tree and ranges
 * from its output parameters. The filter is kept on the application's connection session.
 */
package com.velvoza.mobile.bookmark

import android.content.Context
import com.velvoza.mobile.MainApplication
import com.velvoza.mipsdkmobile.communication.Command

class BookmarkRepository(private val context: Context) {
    /**
     * The context's application context has to be MainApplication; any other type makes this cast
     * throw at construction.
     */
    private val app = context.applicationContext as MainApplication

    fun createBookmark(cameraId: String?,
                       description: String?,
                       reference: String?,
                       username: String?,
                       timestamp: Long?,
                       header: Long?,
                       footer: Long?,
                       name: String?): String? {

        val command = app.createBookmarkOnServer(cameraId, description, reference, username, timestamp, header, footer, name)

        // Returns the server-assigned id from the "BookmarkId" output parameter, or null on a
        // missing or error result.
        return if (command.isErrorResult()) {
            null
        } else {
            command?.outputParams?.get("BookmarkId")
        }
    }

    fun getBookmarks(bookmarkId: String? = null, maxResults: Int? = null,
                     startTime: Long? = null, endTime: Long? = null,
                     mineOnly: Boolean? = null, cameraId: String? = null,
                     keyWord: String? = null): List<BookmarkItem>? {
        return parseBookmarks(app.getBookmarksOnServer(bookmarkId, maxResults, startTime, endTime, mineOnly, cameraId, keyWord))
    }

    fun getBookmarkById(bookmarkId: String?): BookmarkItem? {
        // Still checks each returned id, so only an exact match is returned; the result is null on
        // error or when nothing matches.
        return getBookmarks(bookmarkId)?.firstOrNull { it.id == bookmarkId }
    }

    private fun parseBookmarks(command: Command?): List<BookmarkItem>? {
        return if (command.isErrorResult()) {
            null
        } else {
            val bookmarks = arrayListOf<BookmarkItem>()
            command?.items?.let { items ->
                if (items.isNotEmpty()) {
                    // Only items whose type starts with "Bookmark" count, and those without an id
                    // are skipped.
                    items.filter { it?.type?.startsWith("Bookmark") ?: false }.forEach { item ->
                        val bookmarkId = item.id?.toString()
                        if (bookmarkId.isNullOrEmpty())
                            return@forEach
                        // The first child node carries the bookmark's camera
                        val cameraItem = item.children[0]

                        val bookmarkCameraId: String?
                        val bookmarkCameraName: String?
                        if (cameraItem?.type?.startsWith("Camera") ?: false) {
                            bookmarkCameraId = cameraItem.id?.toString()
                            bookmarkCameraName = cameraItem.name
                        } else {
                            bookmarkCameraId = null
                            bookmarkCameraName = null
                        }

                        val properties = item.properties

                        // Times that are absent or not numeric become 0 instead of failing the
                        // whole parse.
                        val mTime = properties["Time"]?.toLongOrNull() ?: 0L
                        val mStartTime = properties["StartTime"]?.toLongOrNull() ?: 0L
                        val mEndTime = properties["EndTime"]?.toLongOrNull() ?: 0L
                        val mUserName = properties["Username"]
                        val mReference = properties["Reference"]
                        val mDescription = properties["Description"]

                        val newBookmark = BookmarkItem(bookmarkId, item.name,  mDescription, mTime, mStartTime, mEndTime, mUserName, mReference, bookmarkCameraId, bookmarkCameraName)

                        bookmarks.add(newBookmark)
                    }
                }
            }
            // An empty list here means a successful call with no matching items, unlike null,
            // which signals an error result.
            bookmarks
        }
    }


    fun hasBookmarks(cameraId: String?, keyword: String?, username: String?,
                     startTime: Long?, endTime: Long?, reference: Long?): Boolean {

        // A null or empty camera id gives false without a server call; otherwise the result is
        // true whenever the command exists and is not an error.
        return if(cameraId.isNullOrEmpty())
            false
        else
            app.hasBookmarksOnServer(cameraId, keyword, username, startTime, endTime, reference).isErrorResult().not()
    }

    fun deleteBookmark(bookmarkId: String?): Boolean {
        if (bookmarkId.isNullOrEmpty()) {
            return false
        }
        val result =  app.deleteBookmarkOnServer(bookmarkId)
        return result.isErrorResult().not()
    }

    fun getBookmarkRange(bookmarkId: String?): BookmarkItem.BookmarkNeighbors? {
        if (bookmarkId.isNullOrEmpty()) {
            return null
        }
        return parseBookmarkRange(app.getBookmarkRangeOnServer(bookmarkId))
    }

    private fun parseBookmarkRange(command: Command?): BookmarkItem.BookmarkNeighbors? {
        return if (command.isErrorResult()) {
            null
        } else {
            val beforeTime = command?.outputParams?.get("BeforeTime")?.toLongOrNull() ?: 0L
            val afterTime = command?.outputParams?.get("AfterTime")?.toLongOrNull() ?: 0L
            val reference = command?.outputParams?.get("Reference")

            BookmarkItem.BookmarkNeighbors(beforeTime, afterTime, reference)
        }
    }

    /**
     * The comparison ignores case, so "error" or "ERROR" also count, and a null command counts as
     * an error too.
     */
    private fun Command?.isErrorResult() = this == null || this.result.equals("Error", true)

    fun getBookmarkFilter(): BookmarkFilterItem {
        val connectionSession = app.connectionSession
        // Without a connection session or a stored filter, a new empty BookmarkFilterItem is
        // returned and is not saved back to the session.
        return connectionSession?.bookmarkStore ?: BookmarkFilterItem()
    }

    fun setBookmarkFilter(bookmarkFilterItem: BookmarkFilterItem){
        // With no connection session, the filter is silently dropped.
        app.connectionSession?.bookmarkStore = bookmarkFilterItem

    }

    companion object
}
