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

        class AnchorValueImpl : Anchor {
            override val value: Int? = null
        }

        class AnchorOffsetImpl : Anchor {
            override val value: Int? = null
        }
    }
}
