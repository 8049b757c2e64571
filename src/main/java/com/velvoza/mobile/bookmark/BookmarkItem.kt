/*
 * Holds one listed bookmark and derives its range's offsets from the event time: with eventTime
 * 10000, startTime 4000 and endTime 25000, startMillis is 6000 and endMillis 15000.
 */
package com.velvoza.mobile.bookmark

/**
 * One bookmark as the server lists it: a headline and description on a camera at an event time,
 * with the range of recording around it (times in ms since the epoch).
 */
class BookmarkItem(
    val id: String?,
    val headline: String?,
    val description: String?,
    val eventTime: Long,
    val startTime: Long,
    val endTime: Long,
    val addedBy: String?,
    val referenceId: String?,
    val cameraId: String?,
    val cameraName: String?
) {
    /**
     * The list's load-more row: no id.
     */
    constructor() : this(null, null, null, 0L, 0L, 0L, null, null, null, null)

    /**
     * Aliases that the list reads; for the load-more row the title is null and the time 0.
     */
    val title: String?
        get() = headline

    val time: Long
        get() = eventTime

    /**
     * How long before the event time the range starts, in ms.
     */
    val startMillis: Long
        get() = eventTime - startTime

    /**
     * How long after the event time the range ends, in ms.
     */
    val endMillis: Long
        get() = endTime - eventTime

    /**
     * The server's range for a bookmark: seconds before and after the event time, and its reference.
     */
    class BookmarkNeighbors(val before: Long, val after: Long, val reference: String?)
}
