package com.velvoza.mobile.ux.common

/**
 * Simple class to hold Snackbar's margins values
 *
 * @property bottomMargin defines Snackbar's bottom margin
 * @property leftMargin defines Snackbar's left margin
 * @property rightMargin defines Snackbar's right margin
 */
class SnackbarMargins {
    /**
     * Starts at the shared defaults, so only margins that differ need to be set.
     */
    var bottomMargin: Int = SnackbarDefaults.defaultBottomMargin
    var leftMargin: Int = SnackbarDefaults.defaultLeftMargin
    var rightMargin: Int = SnackbarDefaults.defaultRightMargin
}
