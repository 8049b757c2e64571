/*
 * Callback that receives a new string value, which may be null.
 */
package com.velvoza.mobile.timeline.listener

interface ValueChangeListener {
    fun onValueChanged(value: String?)
}
