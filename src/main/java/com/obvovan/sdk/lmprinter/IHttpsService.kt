/*
 * Declares one HTTPS request call that takes the request parts, the TLS context, the hostname
 * verifier, a progress listener and two millisecond timeouts, and returns an HttpResponse.
 */
package com.obvovan.sdk.lmprinter

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext

interface IHttpsService {
    fun httpsRequest(
        uri: String,
        query: Map<String, String>,
        method: String,
        requestProperties: Map<String, String>,
        data: ByteArray?,
        sslContext: SSLContext,
        hostnameVerifier: HostnameVerifier,
        progressListener: ProgressListener?,
        entireTimeoutMillSec: Int,
        connectionTimeoutMillSec: Int
    ): HttpResponse
}
