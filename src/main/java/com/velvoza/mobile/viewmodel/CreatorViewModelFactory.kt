/*
 * ViewModel factory that ignores the requested class and returns whatever the creator lambda
 * builds, with an unchecked cast.
 */
package com.velvoza.mobile.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CreatorViewModelFactory<T>(
    private val creator: () -> T
): ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM {
        return creator() as VM
    }
}
