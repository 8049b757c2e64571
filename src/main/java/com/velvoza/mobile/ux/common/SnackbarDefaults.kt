/*
 * Holds the default snackbar margins in pixels: 24 dp for the bottom and 16 dp for each side,
 * converted once when the object is first used and exposed through static getters.
 */
package com.velvoza.mobile.ux.common

import com.velvoza.mobile.ux.DialogHelper

/**
 * Object to define default snackbar values.
 */
object SnackbarDefaults {

    private val DEFAULT_BOTTOM_MARGIN: Int = DialogHelper.dpToPixels(24)
    private val DEFAULT_LEFT_MARGIN: Int = DialogHelper.dpToPixels(16)
    private val DEFAULT_RIGHT_MARGIN: Int = DialogHelper.dpToPixels(16)

    @JvmStatic
    val defaultBottomMargin: Int
        get() = DEFAULT_BOTTOM_MARGIN

    @JvmStatic
    val defaultLeftMargin: Int
        get() = DEFAULT_LEFT_MARGIN

    @JvmStatic
    val defaultRightMargin: Int
        get() = DEFAULT_RIGHT_MARGIN

}
