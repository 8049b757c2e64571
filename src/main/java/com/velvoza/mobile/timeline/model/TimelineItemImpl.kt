/*
 * Plain TimelineItem with name, a mutable time and an anchor type.
 */
package com.velvoza.mobile.timeline.model

class TimelineItemImpl(
    override val name: String?,
    override var time: Long,
    override val type: TimelineItem.Anchor
) : TimelineItem
