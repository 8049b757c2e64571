package com.velvoza.mobile.ux

/**
 * Host of a [LoadingLayout].
 */
interface LoadingHost {
    /**
     * @return the loading layout.
     */
    fun getLoadingLayout(): LoadingLayout?

    fun retry()
}
