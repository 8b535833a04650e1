package com.obvovan.sdk.lmprinter

import java.io.OutputStream
import kotlin.math.min

fun writeWithProgress(
    out: OutputStream,
    data: ByteArray,
    bufferSize: Int = 1024,
    progressListener: ProgressListener? = null
) {
    var offset = 0
    // Progress gets each chunk's size, not a running total. For example, 2500 bytes with
    // bufferSize 1024 reports 1024, 1024, then 452. Empty data writes and reports nothing but
    // still flushes.
    while (offset < data.size) {
        val length = min(bufferSize, data.size - offset)
        out.write(data, offset, length)
        offset += length
        progressListener?.onProgress(length)
    }
    out.flush()
}
