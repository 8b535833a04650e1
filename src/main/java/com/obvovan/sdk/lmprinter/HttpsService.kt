/*
 * Sends one HTTPS request to a fixed address and maps the outcome onto HttpResponse. httpsRequest
 * builds the URL from address, uri and a URL-encoded query, then applies the caller's SSL context,
 * hostname verifier, timeouts and headers. It streams any body through writeWithProgress and then
 * reads the status, body and headers. The network exceptions it catches become an HttpResponse
 * with code -1 and the exception message as the body, instead of being thrown.
 */
package com.obvovan.sdk.lmprinter

import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import kotlin.math.min

/**
 * Writes data in chunks of at most bufferSize bytes and reports each chunk's length, not a running
 * total; for example, 2500 bytes with a buffer of 1024 report 1024, 1024 and 452, and empty data
 * only flushes.
 */
fun writeWithProgress(
    out: OutputStream,
    data: ByteArray,
    bufferSize: Int = 1024,
    progressListener: ProgressListener? = null
) {
    var offset = 0
    while (offset < data.size) {
        val length = min(bufferSize, data.size - offset)
        out.write(data, offset, length)
        offset += length
        progressListener?.onProgress(length)
    }
    out.flush()
}

/**
 * The printer's web service at address (host or host:port), reached over HttpsURLConnection.
 */
class HttpsService(private val address: String) : IHttpsService {
    override fun httpsRequest(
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
    ): HttpResponse {
        val queryString = query.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val url = URL("https://$address$uri" + if (queryString.isEmpty()) "" else "?$queryString")
        try {
            val connection = url.openConnection() as HttpsURLConnection
            try {
                connection.sslSocketFactory = sslContext.socketFactory
                connection.hostnameVerifier = hostnameVerifier
                connection.requestMethod = method
                connection.connectTimeout = connectionTimeoutMillSec
                connection.readTimeout = entireTimeoutMillSec
                requestProperties.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                // Output is enabled only when there is a non-empty body to send, so requests with
                // a null or empty body send none.
                if (data != null && data.isNotEmpty()) {
                    connection.doOutput = true
                    connection.outputStream.use { writeWithProgress(it, data, progressListener = progressListener) }
                }
                // Reading responseCode sends the request if it has not been sent yet and waits for
                // the status line.
                val responseCode = connection.responseCode
                // 4xx and 5xx bodies come from the error stream
                val body = (if (responseCode >= 400) connection.errorStream else connection.inputStream)
                    ?.use { it.readBytes() } ?: ByteArray(0)
                // Success means that a status was received, so 4xx and 5xx responses also come
                // back as Success with their code; a null stream gives an empty body.
                return HttpResponse(HttpResponse.Result.Success, responseCode, body, connection.headerFields)
            } finally {
                // Runs on both the return path and the exception path, before the outer catches
                // map the exception.
                connection.disconnect()
            }
        } catch (e: SocketTimeoutException) {
            // These catches sit before the IOException one because each of these types is a
            // subclass of IOException and would otherwise never be reached.
            return failure(HttpResponse.Result.Timeout, e)
        } catch (e: UnknownHostException) {
            return failure(HttpResponse.Result.UnknownHost, e)
        } catch (e: SSLException) {
            return failure(HttpResponse.Result.FailedSSL, e)
        } catch (e: ConnectException) {
            return failure(HttpResponse.Result.NoResponse, e)
        } catch (e: IOException) {
            return failure(HttpResponse.Result.OtherError, e)
        }
    }

    private fun failure(result: HttpResponse.Result, e: IOException): HttpResponse {
        // A code of -1 marks that no status was read, and the body holds the exception message, or
        // is empty when the exception has none.
        return HttpResponse(result, -1, (e.message ?: "").toByteArray(Charsets.UTF_8), mapOf())
    }
}
