/*
 * Declares a checkable Preference with options and a selected value.
 */
package com.velvoza.mobile.settings

interface SelectableItem : Preference {
    var isChecked: Boolean
    val options: ArrayList<String>
    val selectedValue: String
}
