/*
 * Single-method callback interface that passes a String value to a listener.
 */
package com.velvoza.mobile.callbacks

interface StringCallback {
    fun accept(value: String)
}
