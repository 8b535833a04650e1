/*
 * Sends HTTP requests to a printer through an injected IHttpsService and turns each outcome into
 * an IHttpObserver.HttpResponse. httpRequest maps the abstract method and content type to a raw
 * method, headers and an optional body, then calls recursiveHttpRequest. recursiveHttpRequest
 * retries on 401 or 500, passing each retry whatever time remains. A 401 goes through
 * addCredentialRetryRequest, which builds a Digest Authorization header from the WWW-Authenticate
 * challenge and re-enters the recursion. A weakly held IRawPortNetworkLock delegate receives raw
 * port suspend and release calls and upload progress.
 */
package com.obvovan.sdk.lmprinter

import android.annotation.SuppressLint
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.TreeMap
import java.util.UUID
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlin.math.max

/**
 * Serves as both the observer the service calls back into and the progress listener for uploads.
 * The optional credential is read only by attachedCredentialType and by the 401 handling for
 * EWS_Password.
 */
internal class HttpConnection(
    private val httpService: IHttpsService,
    private val credential: ChannelCredential? = null
) : IHttpObserver, ProgressListener {
    companion object {
        private const val INVALID_RESPONSE_CODE = -1
        private const val CONTENT_TYPE_KEY = "Content-Type"
        /**
         * Connect timeout passed to the service on every attempt, separate from the overall time
         * budget threaded through the retries.
         */
        private const val CONNECTION_TIMEOUT_MILL_SEC = 5000
    }

    /**
     * Only these two status codes trigger a retry; every other code goes straight to result
     * mapping.
     */
    enum class HttpStatusCode(val code: Int) {
        Unauthorized(401),
        InternalServerError(500)
    }

    /**
     * setDelegate must run before suspendRawPort, releaseRawPort, onProgress or httpRequest, or
     * the lateinit access throws. Once the delegate has been collected, those calls do nothing or
     * return false.
     */
    private lateinit var rawPortDelegate: WeakReference<IRawPortNetworkLock>
    fun setDelegate(delegate: IRawPortNetworkLock) {
        this.rawPortDelegate = WeakReference(delegate)
    }

    override fun suspendRawPort(): Boolean {
        // Reports false when the delegate is gone, as if the port could not be suspended.
        return this.rawPortDelegate.get()?.suspendRawPort() ?: false
    }

    override fun releaseRawPort(): Boolean {
        return this.rawPortDelegate.get()?.releaseRawPort() ?: false
    }

    override fun attachedCredentialType(): IHttpObserver.CredentialType {
        // Only a PrinterAdminPassword credential maps to EWS_Password; a null credential or any
        // other type reports None.
        return if (this.credential?.type == ChannelCredential.Type.PrinterAdminPassword) {
            IHttpObserver.CredentialType.EWS_Password
        } else IHttpObserver.CredentialType.None
    }

    /**
     * Receives byte counts from the service, because this object is passed as the listener in
     * recursiveHttpRequest.
     */
    override fun onProgress(bytesWritten: Int) {
        this.rawPortDelegate.get()?.dataSentProgress(bytesWritten)
    }

    override fun httpRequest(
        uri: String,
        method: IHttpObserver.HTTP_Method,
        query: Map<String, String>,
        data: ByteArray,
        dataType: IHttpObserver.HTTP_Data_ContentType,
        credentialType: IHttpObserver.CredentialType,
        entireTimeoutMillSec: Int
    ): IHttpObserver.HttpResponse {

        // Resets the delegate's progress to zero before any bytes of this request are sent.
        this.rawPortDelegate.get()?.dataSentProgress(0)
        // Header map shared by every attempt of this request; Content-Type, method override,
        // Expect and later Authorization are added to this same map.
        val requestProperties = mutableMapOf<String, String>(
            "Accept" to "*/*",
            "User-Agent" to "SDK",
            "Connection" to "Close"
        )
        // Overridden methods travel as POST with the real verb in X-HTTP-Method-Override, e.g.
        // PUT_OVER_POST gives method POST and override PUT.
        val methodRaw = when (method) {
            IHttpObserver.HTTP_Method.GET -> "GET"
            IHttpObserver.HTTP_Method.POST -> "POST"
            IHttpObserver.HTTP_Method.GET_OVER_POST -> "POST"
            IHttpObserver.HTTP_Method.PUT_OVER_POST -> "POST"
        }
        val methodOverride = when (method) {
            IHttpObserver.HTTP_Method.GET -> null
            IHttpObserver.HTTP_Method.POST -> null
            IHttpObserver.HTTP_Method.GET_OVER_POST -> "GET"
            IHttpObserver.HTTP_Method.PUT_OVER_POST -> "PUT"
        }
        if (methodOverride != null) {
            requestProperties["X-HTTP-Method-Override"] = methodOverride
        }

        // The body is dropped for GET and for content type None, so a POST with dataType None
        // sends no body even when data is non-empty.
        val dataRaw = when {
            method != IHttpObserver.HTTP_Method.GET
                    && dataType != IHttpObserver.HTTP_Data_ContentType.None -> data
            else -> null
        }

        // Content-Type is set only for non-empty data with a type other than None; Other falls
        // back to application/octet-stream, the same as BINARY.
        if (data.isNotEmpty()) {
            val contentType = when (dataType) {
                IHttpObserver.HTTP_Data_ContentType.JSON_UTF_8 -> "application/json; charset=utf-8"
                IHttpObserver.HTTP_Data_ContentType.BINARY -> "application/octet-stream"
                IHttpObserver.HTTP_Data_ContentType.XML_UTF_8 -> "application/xml; charset=utf-8"
                IHttpObserver.HTTP_Data_ContentType.X_WWW_FORM_URL_ENCODED -> "application/x-www-form-urlencoded"
                IHttpObserver.HTTP_Data_ContentType.Other -> "application/octet-stream"
                IHttpObserver.HTTP_Data_ContentType.None -> null
            }
            if (contentType != null) {
                requestProperties[CONTENT_TYPE_KEY] = contentType
            }
        }
        // Counts retries after the first attempt, so tryIndex runs 0 to 3 and at most four
        // requests are made.
        val retryMaxCount = 3
        if (method == IHttpObserver.HTTP_Method.PUT_OVER_POST) {
            // Asks the server to confirm with a 100 response before the body of a PUT_OVER_POST is
            // uploaded.
            requestProperties["Expect"] = "100-continue"
        }

        val sslContext = this.createSSLContext()
        val hostnameVerifier = this.createPhoenixHostnameVerifier()

        // A zero or negative timeout means no overall limit, represented as Int.MAX_VALUE; elapsed
        // time is still subtracted on retries.
        val restTimeMillSec = if (entireTimeoutMillSec <= 0) Int.MAX_VALUE else entireTimeoutMillSec
        // Any exception from the service, the retry sleep or header building becomes
        // ConnectionFailed with response code -1 and an empty BINARY body.
        try {
            return this.recursiveHttpRequest(
                retryMaxCount,
                0,
                uri,
                query,
                methodRaw,
                requestProperties,
                dataRaw,
                sslContext,
                hostnameVerifier,
                credentialType,
                restTimeMillSec
            )
        } catch (e: Exception) {
            return IHttpObserver.HttpResponse(
                IHttpObserver.HttpResponse.MetaErrorCode.ConnectionFailed,
                e.message ?: "",
                INVALID_RESPONSE_CODE,
                ByteArray(0),
                IHttpObserver.HTTP_Data_ContentType.BINARY
            )
        }
    }

    /**
     * tryIndex is the number of attempts already made; recursion depth is bounded by
     * retryMaxCount.
     */
    private fun recursiveHttpRequest(
        retryMaxCount: Int,
        tryIndex: Int,
        uri: String,
        query: Map<String, String>,
        methodRaw: String,
        requestProperties: MutableMap<String, String>,
        dataRaw: ByteArray?,
        sslContext: SSLContext,
        hostnameVerifier: HostnameVerifier,
        credentialType: IHttpObserver.CredentialType,
        restTimeMillSec: Int
    ): IHttpObserver.HttpResponse {
        // newTryIndex also serves as the digest nonce count when an Authorization header is built
        // for the next attempt.
        val newTryIndex = tryIndex + 1
        val startTime = System.currentTimeMillis()
        // newTryIndex <= 1 holds only for tryIndex 0, so only the first EWS_Password attempt goes
        // without a body. Every later attempt, including the one carrying Authorization, sends
        // dataRaw.
        val httpResponse = this.httpService.httpsRequest(
            uri,
            query,
            methodRaw,
            requestProperties,
            if (credentialType == IHttpObserver.CredentialType.EWS_Password
                && newTryIndex <= 1)
                null
            else dataRaw, // Exclude data when attempting EWS Password
            sslContext,
            hostnameVerifier,
            this,
            restTimeMillSec,
            CONNECTION_TIMEOUT_MILL_SEC
        )
        // Header names are matched ignoring case, so a server's "content-type" is found under
        // CONTENT_TYPE_KEY and "www-authenticate" under WWW-Authenticate.
        val insensitiveOrderResponseHeader = this.insensitiveOrderMap(httpResponse.responseHeaders)
        val responseContentType: IHttpObserver.HTTP_Data_ContentType =
            this.httpResponseContentType(insensitiveOrderResponseHeader)

        // Retry logic when get HttpStatusCode.Unauthorized

        if (tryIndex < retryMaxCount) {
            // The reply to the last permitted attempt (tryIndex 3) skips this branch and falls
            // through to result mapping, even when it is 401 or 500.
            if (httpResponse.responseCode == HttpStatusCode.Unauthorized.code) {
                // retry with credentials
                val endTime = System.currentTimeMillis()
                // Remaining budget is the old budget minus this attempt's duration, floored at 1:
                // 10000 ms with a 2500 ms attempt leaves 7500.
                return addCredentialRetryRequest(
                    credentialType,
                    httpResponse,
                    insensitiveOrderResponseHeader,
                    requestProperties,
                    newTryIndex,
                    methodRaw,
                    uri,
                    retryMaxCount,
                    query,
                    dataRaw,
                    sslContext,
                    hostnameVerifier,
                    Math.max(
                        1,
                        restTimeMillSec - (endTime - startTime).toInt()
                    )
                )
            } else if (httpResponse.responseCode == HttpStatusCode.InternalServerError.code) {
                // fixed wait before retrying
                val waitMillSec = 1000L
                // Blocks the calling thread. endTime is read after the sleep, so the second is
                // charged to the budget: 10000 minus a 500 ms attempt minus 1000 ms leaves 8500.
                // Authorization is then removed, so the next attempt goes without credentials and
                // a new 401 rebuilds it.
                Thread.sleep(waitMillSec)
                // remove authentication header
                requestProperties.remove("Authorization")
                val endTime = System.currentTimeMillis()

                // return recursive func request
                return this.recursiveHttpRequest(
                    retryMaxCount,
                    newTryIndex,
                    uri,
                    query,
                    methodRaw,
                    requestProperties,
                    dataRaw,
                    sslContext,
                    hostnameVerifier,
                    credentialType,
                    Math.max(
                        1,
                        restTimeMillSec - (endTime - startTime).toInt()
                    )
                )
            }
        }
        // Return recursive error judgement
        when (httpResponse.result) {
            // Only Success keeps the content type parsed from the headers; a null body becomes an
            // empty array.
            HttpResponse.Result.Success -> {
                return IHttpObserver.HttpResponse(
                    IHttpObserver.HttpResponse.MetaErrorCode.ResponseReceived,
                    "",
                    httpResponse.responseCode,
                    httpResponse.responseBody ?: ByteArray(0),
                    responseContentType
                )
            }

            // Failure results prefix the message with a tag and append the body decoded as UTF-8,
            // e.g. "(Timeout)" alone when the body is null.
            HttpResponse.Result.Timeout -> {
                return IHttpObserver.HttpResponse(
                    IHttpObserver.HttpResponse.MetaErrorCode.ConnectionFailed,
                    "(Timeout)" + (httpResponse.responseBody?.toString(Charsets.UTF_8) ?: ""),
                    httpResponse.responseCode,
                    httpResponse.responseBody ?: ByteArray(0),
                    IHttpObserver.HTTP_Data_ContentType.None
                )
            }

            HttpResponse.Result.NoResponse -> {
                return IHttpObserver.HttpResponse(
                    IHttpObserver.HttpResponse.MetaErrorCode.ConnectionFailed,
                    "(NoResponse)" + (httpResponse.responseBody?.toString(Charsets.UTF_8) ?: ""),
                    httpResponse.responseCode,
                    httpResponse.responseBody ?: ByteArray(0),
                    IHttpObserver.HTTP_Data_ContentType.None
                )
            }

            HttpResponse.Result.UnknownHost -> {
                return IHttpObserver.HttpResponse(
                    IHttpObserver.HttpResponse.MetaErrorCode.ConnectionFailed,
                    "(UnknownHost)" + (httpResponse.responseBody?.toString(Charsets.UTF_8) ?: ""),
                    httpResponse.responseCode,
                    httpResponse.responseBody ?: ByteArray(0),
                    IHttpObserver.HTTP_Data_ContentType.None
                )
            }

            // A TLS failure is reported as InvalidCredential, not ConnectionFailed.
            HttpResponse.Result.FailedSSL -> {
                return IHttpObserver.HttpResponse(
                    IHttpObserver.HttpResponse.MetaErrorCode.InvalidCredential,
                    "(FailedSSL)" + (httpResponse.responseBody?.toString(Charsets.UTF_8) ?: ""),
                    httpResponse.responseCode,
                    httpResponse.responseBody ?: ByteArray(0),
                    IHttpObserver.HTTP_Data_ContentType.None
                )
            }

            // Unlike the other failures, the message is the body text alone, with no tag.
            HttpResponse.Result.OtherError -> {
                return IHttpObserver.HttpResponse(
                    IHttpObserver.HttpResponse.MetaErrorCode.SequenceLogicError,
                    httpResponse.responseBody?.toString(Charsets.UTF_8) ?: "",
                    httpResponse.responseCode,
                    httpResponse.responseBody ?: ByteArray(0),
                    IHttpObserver.HTTP_Data_ContentType.None
                )
            }
        }
    }

    // Add credential retry request
    private fun addCredentialRetryRequest(
        credentialType: IHttpObserver.CredentialType,
        httpResponse: HttpResponse,
        insensitiveOrderResponseHeader: TreeMap<String, List<String>>,
        requestProperties: MutableMap<String, String>,
        newTryIndex: Int,
        methodRaw: String,
        uri: String,
        retryMaxCount: Int,
        query: Map<String, String>,
        dataRaw: ByteArray?,
        sslContext: SSLContext,
        hostnameVerifier: HostnameVerifier,
        restTimeMillSec: Int
    ): IHttpObserver.HttpResponse {
        // The elapsed time measured here covers only header building before the nested attempt, so
        // the budget passed on barely shrinks.
        val startTime = System.currentTimeMillis()
        // Only EWS_Password is answered; a 401 with any other type, None included, ends with
        // SequenceLogicError and no retry.
        when (credentialType) {
            IHttpObserver.CredentialType.EWS_Password -> {
                val password = this.credential?.password
                // Null is checked before type: a missing credential yields MissingCredential, a
                // non-admin credential yields MismatchedCredentialFormat, and neither sends
                // another request.
                if (this.credential == null) {
                    return IHttpObserver.HttpResponse(
                        IHttpObserver.HttpResponse.MetaErrorCode.MissingCredential,
                        "ChannelCredential of admin password is required.",
                        httpResponse.responseCode,
                        ByteArray(0),
                        IHttpObserver.HTTP_Data_ContentType.None
                    )
                }
                if (this.credential.type != ChannelCredential.Type.PrinterAdminPassword) {
                    return IHttpObserver.HttpResponse(
                        IHttpObserver.HttpResponse.MetaErrorCode.MismatchedCredentialFormat,
                        "The ChannelCredential does not match the required format.",
                        httpResponse.responseCode,
                        ByteArray(0),
                        IHttpObserver.HTTP_Data_ContentType.None
                    )
                }
                // Only the first WWW-Authenticate value is used; if it is missing or the password
                // is null, the result is SequenceLogicError.
                val serverAuth = insensitiveOrderResponseHeader["WWW-Authenticate"]?.first()
                if (serverAuth != null && password != null) {
                    // The header stays in the shared map for every later attempt unless a 500
                    // removes it.
                    requestProperties["Authorization"] =
                        this.createPhoenixAuthHeaderValue(
                            serverAuth,
                            newTryIndex,
                            password,
                            methodRaw,
                            uri
                        )
                    val endTime = System.currentTimeMillis()
                    val newResponse = this.recursiveHttpRequest(
                        retryMaxCount,
                        newTryIndex,
                        uri,
                        query,
                        methodRaw,
                        requestProperties,
                        dataRaw,
                        sslContext,
                        hostnameVerifier,
                        credentialType,
                        max(1, restTimeMillSec - (endTime - startTime).toInt())
                    )
                    // A persistent 401 is re-answered at each nested level with nc 2, then 3,
                    // until tryIndex reaches 3. The last 401 then surfaces here and becomes
                    // InvalidCredential, carrying the original response code.
                    if (newResponse.statusCode == HttpStatusCode.Unauthorized.code) {
                        return IHttpObserver.HttpResponse(
                            IHttpObserver.HttpResponse.MetaErrorCode.InvalidCredential,
                            "Authentication failed. The authentication credentials may be incorrect.",
                            httpResponse.responseCode,
                            ByteArray(0),
                            IHttpObserver.HTTP_Data_ContentType.None
                        )
                    }
                    return newResponse
                } else {
                    return IHttpObserver.HttpResponse(
                        IHttpObserver.HttpResponse.MetaErrorCode.SequenceLogicError,
                        "The printer's authentication method is different from what was expected.",
                        httpResponse.responseCode,
                        ByteArray(0),
                        IHttpObserver.HTTP_Data_ContentType.None
                    )
                }
            }
            else -> {
                return IHttpObserver.HttpResponse(
                    IHttpObserver.HttpResponse.MetaErrorCode.SequenceLogicError,
                    "Unexpected authentication credentials were requested by the printer.",
                    httpResponse.responseCode,
                    ByteArray(0),
                    IHttpObserver.HTTP_Data_ContentType.None
                )
            }
        }
    }

    /**
     * Compares the whole lowercased first Content-Type value: "application/json" without a charset
     * gives Other, and a missing header gives None.
     */
    private fun httpResponseContentType(
        insensitiveOrderResponseHeader: TreeMap<String, List<String>>
    ) = insensitiveOrderResponseHeader[CONTENT_TYPE_KEY]?.first()?.lowercase()
        .let {
            when (it) {
                "application/json; charset=utf-8" -> IHttpObserver.HTTP_Data_ContentType.JSON_UTF_8
                "application/octet-stream" -> IHttpObserver.HTTP_Data_ContentType.BINARY
                "application/xml; charset=utf-8" -> IHttpObserver.HTTP_Data_ContentType.XML_UTF_8
                "application/x-www-form-urlencoded" -> IHttpObserver.HTTP_Data_ContentType.X_WWW_FORM_URL_ENCODED
                null -> IHttpObserver.HTTP_Data_ContentType.None
                else -> IHttpObserver.HTTP_Data_ContentType.Other
            }
        }

    /**
     * Copying into a TreeMap with a case-insensitive comparator makes lookups ignore case. Names
     * differing only in case collapse to one entry, with the later one in iteration order winning.
     * The comparator sorts a null key first, so such an entry can be stored without throwing.
     */
    private fun insensitiveOrderMap(map: Map<String, List<String>>): TreeMap<String, List<String>> {
        val nullableStringComparator = Comparator<String?> { lhs, rhs ->
            when {
                lhs == null && rhs == null -> 0
                lhs == null -> -1
                rhs == null -> 1
                else -> String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs)
            }
        }

        val insensitiveOrderHeader = TreeMap<String, List<String>>(nullableStringComparator)
        insensitiveOrderHeader.putAll(map)

        return insensitiveOrderHeader
    }

    private fun createSSLContext(): SSLContext {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(
            null,
            arrayOf(PhoenixTrustManager()),
            SecureRandom()
        )

        return sslContext
    }

    private class PhoenixTrustManager : X509TrustManager {
        @SuppressLint("TrustAllX509TrustManager")
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

        @SuppressLint("TrustAllX509TrustManager")
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    private fun createPhoenixHostnameVerifier(): HostnameVerifier {
        return HostnameVerifier { _, _ -> true }
    }


    // Create Phoenix Auth Header Value
    fun createPhoenixAuthHeaderValue(
        serverAuth: String,
        nonceCount: Int,
        password: String,
        method: String,
        uri: String,
    ): String {
        // The nonce count is zero-padded to eight digits, e.g. 1 becomes "00000001".
        val nc = String.format("%08d", nonceCount)
        // A random UUID without hyphens, giving a 32-character hex client nonce per header.
        val cnonce = UUID.randomUUID().toString().replace("-", "")
        val username = "admin"
        // A realm, nonce or qop missing from the challenge is inserted as the text "null" by the
        // string templates below.
        val serverAuthMap = parseWwwAuthenticate(serverAuth)
        val realm = serverAuthMap["realm"]
        val nonce = serverAuthMap["nonce"]
        val qop = serverAuthMap["qop"]

        // Returns 64 bits twice over as 32 lowercase hex characters, two per byte; negative bytes
        // format as unsigned, e.g. -1 becomes "ff".
        fun md5(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(input.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { String.format("%02x", it) }
        }

        // The password enters only through ha1; ha2 binds the method and uri, and the final hash
        // combines both with the nonce, count, client nonce and qop.
        val ha1 = md5("$username:$realm:$password")
        val ha2 = md5("$method:$uri")
        val response = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")

        // algorithm echoes the challenge's value or defaults to MD5, while the hashes above are
        // always MD5. opaque is appended only when the challenge supplied it.
        return String.format(
            "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", algorithm=%s, cnonce=\"%s\", nc=%s, qop=%s, response=\"%s\"",
            username, realm, nonce, uri, serverAuthMap["algorithm"] ?: "MD5",
            cnonce, nc, qop, response
        ) + (serverAuthMap["opaque"]?.let { ", opaque=\"$it\"" } ?: "")
    }

    // Parse WWW-Authenticate
    fun parseWwwAuthenticate(header: String): Map<String, String> {
        // A key is a run of word characters followed directly by '='. The value is either a quoted
        // string, which may hold commas and spaces, or a bare token up to a comma or whitespace.
        val pattern = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))")
        val authMap = mutableMapOf<String, String>()

        // Even without removing the prefix, the scheme word would not match, since a key must be
        // followed directly by '='. For example, Digest realm="P", nonce="n1", qop=auth yields
        // realm P, nonce n1 and qop auth.
        header.removePrefix("Digest ").let {
            pattern.findAll(it).forEach { match ->
                val (key, quoted, token) = match.destructured
                // An empty quoted value yields "", since the token group is empty too; a repeated
                // key keeps its last value.
                authMap[key] = quoted.ifEmpty { token }
            }
        }
        return authMap
    }
}
