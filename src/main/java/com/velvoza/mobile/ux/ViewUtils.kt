package com.velvoza.mobile.ux

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.TextView
import com.velvoza.mobile.R

/**
 * Extension function. Sets the text color from a color resource id.
 *
 * @param colorResId Color id
 */
fun TextView.setTextColorResource(colorResId: Int) {
    // Context.getColor exists only from API 23; older devices use the deprecated Resources call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) setTextColor(
        context.getColor(
            colorResId
        )
    ) else setTextColor(
        context.resources
            .getColor(colorResId)
    )
}

/**
 * Extension function. Smart visibility/invisibility setter where final state depends on param.
 *
 * @param visible if true the view is set to visible otherwise use invisible.
 */
fun View.setViewVisible(visible: Boolean) {
    // Hiding uses INVISIBLE, not GONE, so the view keeps its space in the layout.
    if (visible) visibility = View.VISIBLE else visibility = View.INVISIBLE
}

/**
 * Helper index resolver for audio menu item. Used for displaying correctly selected item.
 *
 * @param context context used to resolve the menu item titles.
 * @param text title audio menu item.
 * @param oldIndex previous index
 *
 * @return index of selected audio menu item or previous index if nothing is found.
 */
fun audioSourceIndex(context: Context, text: String, oldIndex: Int): Int {
    // Text matching none of the four titles keeps the old index, so an unknown title leaves the
    // selection unchanged.
    var index = oldIndex
    if (text == context.getString(R.string.audio_source_all)) {
        // Indices 0 to 3 follow the order all, microphone, speaker, off.
        index = 0
    } else if (text == context.getString(R.string.audio_source_microphone)) {
        index = 1
    } else if (text == context.getString(R.string.audio_source_speaker)) {
        index = 2
    } else if (text == context.getString(R.string.audio_off)) {
        index = 3
    }
    return index
}
