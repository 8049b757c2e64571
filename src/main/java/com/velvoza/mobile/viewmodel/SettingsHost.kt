/*
 * Exposes a settings model as one command interface plus its LiveData outputs.
 */
package com.velvoza.mobile.viewmodel

interface SettingsHost {
    val commands: SettingsCommands
    val events: SettingsLiveData
}
