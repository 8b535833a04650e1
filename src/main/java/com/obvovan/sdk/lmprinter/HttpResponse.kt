/*
 * Holds the outcome of one HTTPS request, namely a Result category, the status code, the raw body
 * and the response headers.
 */
package com.obvovan.sdk.lmprinter

import java.util.Objects

data class HttpResponse(
    val result: Result,
    val responseCode: Int,
    val responseBody: ByteArray?,
    val responseHeaders: Map<String, List<String>>
) {
    enum class Result {
        Success,
        Timeout,
        NoResponse,
        UnknownHost,
        FailedSSL,
        OtherError,
    }

    /**
     * Overridden because the generated equals would compare the ByteArray by reference; here
     * bodies match by content, and a null body equals only a null body.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HttpResponse) return false
        if (responseCode != other.responseCode) return false
        if (!responseBody.contentEquals(other.responseBody)) return false
        if (responseHeaders != other.responseHeaders) return false
        return true
    }

    override fun hashCode(): Int {
        // Uses the body's content hash to stay consistent with equals.
        return Objects.hash(responseCode, responseBody?.contentHashCode(), responseHeaders)
    }


}
