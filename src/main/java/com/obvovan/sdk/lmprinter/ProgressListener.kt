package com.obvovan.sdk.lmprinter

/**
 * Told of each count of bytes written.
 */
interface ProgressListener {
    fun onProgress(bytesWritten: Int)
}
