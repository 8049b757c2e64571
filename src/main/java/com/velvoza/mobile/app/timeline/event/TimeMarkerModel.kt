/*
 * Describes a timeline bar as a changeable span in ms plus a type; the subclass names the kind of
 * span, and the optional code overrides its color.
 */
package com.velvoza.mobile.app.timeline.event

/**
 * A span drawn as a bar on the timeline; start and end are in ms.
 */
class TimeMarkerModel(var start: Long, var end: Long, val type: MarkerType) {

    /**
     * code is the bar's color; null draws the timeline's color for the type.
     */
    sealed class MarkerType(val code: Int?) {
        class Motion @JvmOverloads constructor(code: Int? = null) : MarkerType(code)
        class Recording @JvmOverloads constructor(code: Int? = null) : MarkerType(code)
        class AudioOut @JvmOverloads constructor(code: Int? = null) : MarkerType(code)
        class AudioIn @JvmOverloads constructor(code: Int? = null) : MarkerType(code)
    }
}
