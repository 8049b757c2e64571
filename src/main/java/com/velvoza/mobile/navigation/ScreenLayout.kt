/*
 * Reports whether the screen size class is large or bigger, and treats a null context as not a
 * tablet.
 */
package com.velvoza.mobile.navigation

import android.content.Context
import android.content.res.Configuration

fun isTablet(context: Context?) : Boolean {
    return context?.let {
        it.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >=  Configuration.SCREENLAYOUT_SIZE_LARGE
    } ?: false
}
