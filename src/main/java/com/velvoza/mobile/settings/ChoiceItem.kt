/*
 * Marks a Preference that offers its choices through an OptionSelection.
 */
package com.velvoza.mobile.settings

interface ChoiceItem : Preference {
    val selection: OptionSelection
}
