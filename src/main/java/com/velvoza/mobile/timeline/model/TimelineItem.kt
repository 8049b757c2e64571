package com.velvoza.mobile.timeline.model

interface TimelineItem {
    val name: String?
    var time: Long
    val type: Anchor

    /**
     * Both implementations return a null value.
     */
    interface Anchor {
        val value: Int?

        open class AnchorValueImpl : Anchor {
            override val value: Int? = null
        }

        /** A marker at one time, drawn as an AnchorValueImpl. */
        class Point : AnchorValueImpl()

        /** The anchor of bookmarks, which are built as AnchorOffsetImpl. */
        interface BookmarkType : Anchor

        class AnchorOffsetImpl : BookmarkType {
            override val value: Int? = null
        }
    }
}
