package com.velvoza.mobile.ux

/**
 * Going up the levels of a folder stack, as Back does.
 */
interface MediaStatus {
    fun goUpOneLevel(): Boolean
    fun hasUpperLevels(): Boolean
}
