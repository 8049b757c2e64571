/*
 * Bookmark filter values, which the empty constructor fills with null or -1.
 */
package com.velvoza.mobile.bookmark

data class BookmarkFilterItem(
    var keyword: String?,
    var startTime: Long,
    var endTime: Long,
    var cameras: String?,
    var selectedPosition :Int)
    {
        constructor() : this(null, -1L, -1L, null, -1)
    }
