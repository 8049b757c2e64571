/*
 * Declares a Preference that carries a mutable checked state.
 */
package com.velvoza.mobile.settings

interface ToggleItem : Preference {
    var isChecked: Boolean
}
