/*
 * Replaces the top byte, the alpha, of a packed color.
 */
package com.velvoza.mobile.app.timeline.drawing

object ColorUtil {
    /**
     * The color with its alpha replaced; alpha is kept within 0..255.
     */
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
}
