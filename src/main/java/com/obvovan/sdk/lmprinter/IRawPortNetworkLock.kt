package com.obvovan.sdk.lmprinter

/**
 * Handed in by HttpConnection's caller through setDelegate.
 */
interface IRawPortNetworkLock {
    fun suspendRawPort(): Boolean

    fun releaseRawPort(): Boolean

    fun dataSentProgress(bytes: Int)
}
