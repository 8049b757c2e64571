/*
 * Single-method callback interface with no arguments and no result.
 */
package com.velvoza.mobile.timeline.listener

interface ActionListener {
    fun onAction()
}
