/*
 * Tests HttpConnection over HTTPS against a MockWebServer that plays the printer's web service,
 * which requires digest authentication of user admin with qop auth. Each test makes its requests
 * through post, which wraps the server's address in HttpsService and installs a Lock delegate that
 * records progress. The tests cover the challenge-then-retry flow and the method-override header.
 * They also cover retries on server errors, wrong or missing credentials, and a port where nothing
 * is listening.
 */
package com.obvovan.sdk.lmprinter

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Collections

class HttpConnectionTest {
    private val password = "initpass"
    private val realm = "printer"
    /**
     * A fixed nonce lets the server compute the digest it expects.
     */
    private val nonce = "dcd98b7102dd2f0e8b11d0f600bfb0c093"
    private val server = MockWebServer()
    private val received = Collections.synchronizedList(mutableListOf<RecordedRequest>())
    private val body = ByteArray(3000) { 'x'.code.toByte() }
    /**
     * Volatile because the server's dispatcher thread reads it.
     */
    @Volatile private var failing = false

    /**
     * Always lets the raw port be suspended and released, and keeps each progress report.
     */
    private class Lock : IRawPortNetworkLock {
        val progress: MutableList<Int> = Collections.synchronizedList(mutableListOf<Int>())
        override fun suspendRawPort() = true
        override fun releaseRawPort() = true
        override fun dataSentProgress(bytes: Int) {
            progress.add(bytes)
        }
    }

    @Before
    fun startWebService() {
        // A certificate issued for localhost, which the server presents.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
    }

    @After
    fun stopWebService() {
        server.close()
    }

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The printer's web service: digest authentication (RFC 2617, qop auth) of user admin. */
    private fun answer(request: RecordedRequest): MockResponse {
        received.add(request)
        // While failing is set, every request gets 500 before any authentication check, so each
        // retry is counted.
        if (failing) return MockResponse.Builder().code(500).build()
        // as HTTP servers do, an expectation other than 100-continue is refused
        if (request.headers["Expect"]?.equals("100-continue", ignoreCase = true) == false) {
            return MockResponse.Builder().code(417).build()
        }
        // Matches key="value" or key=value: group 2 holds a quoted value and group 3 a bare one,
        // so realm="printer" and nc=00000001 both parse.
        val fields = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))")
            .findAll(request.headers["Authorization"]?.removePrefix("Digest ") ?: "")
            .associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        // HA1 = MD5 of user:realm:password.
        val ha1 = md5("admin:$realm:$password")
        // encodedPath excludes the query, so the client's uri field must be the path alone.
        val ha2 = md5("${request.method}:${request.url.encodedPath}")
        // Expected response = MD5 of HA1:nonce:nc:cnonce:auth:HA2.
        val expected = md5("$ha1:$nonce:${fields["nc"]}:${fields["cnonce"]}:auth:$ha2")
        // The challenge sends no opaque value, so a client that echoes one is refused.
        if (fields["username"] != "admin" || fields["qop"] != "auth" || fields["uri"] != request.url.encodedPath ||
            fields["algorithm"] != "MD5" || "opaque" in fields || fields["response"] != expected) {
            // The challenge names realm, qop auth, the nonce and MD5, which the client must use on
            // its next request.
            return MockResponse.Builder().code(401)
                .addHeader("WWW-Authenticate", "Digest realm=\"$realm\", qop=\"auth\", nonce=\"$nonce\", algorithm=MD5")
                .build()
        }
        return MockResponse.Builder().code(200)
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .body("{\"result\":\"ok\"}")
            .build()
    }

    /**
     * Each call builds a fresh connection, so no digest state carries over between tests.
     */
    private fun post(address: String, credential: ChannelCredential?, lock: Lock = Lock(),
                     method: IHttpObserver.HTTP_Method = IHttpObserver.HTTP_Method.POST): IHttpObserver.HttpResponse {
        val connection = HttpConnection(HttpsService(address), credential)
        connection.setDelegate(lock)
        // The query value holds a space and an ampersand, so it only comes back intact if it was
        // encoded.
        return connection.httpRequest("/api/config", method, mapOf("name" to "a b&c"), body,
            IHttpObserver.HTTP_Data_ContentType.JSON_UTF_8, IHttpObserver.CredentialType.EWS_Password, 10000)
    }

    @Test
    fun postIsAcceptedAfterTheDigestChallenge() {
        val lock = Lock()
        val response = post("localhost:${server.port}", ChannelCredential.printerAdminPassword(password), lock)

        assertEquals(IHttpObserver.HttpResponse.MetaErrorCode.ResponseReceived, response.metaErrorCode)
        assertEquals(200, response.statusCode)
        assertEquals("{\"result\":\"ok\"}", response.data.toString(Charsets.UTF_8))
        assertEquals(IHttpObserver.HTTP_Data_ContentType.JSON_UTF_8, response.dataType)
        // Two requests: the unauthenticated first one draws the 401 challenge, and the second
        // carries the digest.
        assertEquals(2, received.size)
        // The first request goes out without a body, so the 3000 bytes are sent only once.
        assertEquals(0L, received[0].bodySize)
        assertArrayEquals(body, received[1].body!!.toByteArray())
        assertEquals("a b&c", received[1].url.queryParameter("name"))
        // Progress reports add up to the 3000 body bytes, with the challenged request contributing
        // nothing.
        assertEquals(body.size, lock.progress.sum())
    }

    @Test
    fun putOverPostIsAccepted() {
        val response = post("localhost:${server.port}", ChannelCredential.printerAdminPassword(password),
            method = IHttpObserver.HTTP_Method.PUT_OVER_POST)
        assertEquals(200, response.statusCode)
        // PUT_OVER_POST is expected to send the override header naming PUT.
        assertEquals("PUT", received.last().headers["X-HTTP-Method-Override"])
    }

    /**
     * The timeout bounds the run if the retries do not stop.
     */
    @Test(timeout = 20000)
    fun serverErrorsAreRetriedThreeTimesOnly() {
        failing = true
        val response = post("localhost:${server.port}", ChannelCredential.printerAdminPassword(password))
        assertEquals(IHttpObserver.HttpResponse.MetaErrorCode.ResponseReceived, response.metaErrorCode)
        assertEquals(500, response.statusCode)
        // 4 requests = the first try plus 3 retries; the last 500 is still handed back as a
        // received response.
        assertEquals(4, received.size)
    }

    @Test
    fun credentialsAreRefused() {
        // The wrong password draws a second 401, which is expected to surface as
        // InvalidCredential.
        val wrong = post("localhost:${server.port}", ChannelCredential.printerAdminPassword("wrong"))
        assertEquals(IHttpObserver.HttpResponse.MetaErrorCode.InvalidCredential, wrong.metaErrorCode)

        // With no credential the 401 cannot be answered, giving MissingCredential.
        val missing = post("localhost:${server.port}", null)
        assertEquals(IHttpObserver.HttpResponse.MetaErrorCode.MissingCredential, missing.metaErrorCode)
    }

    @Test
    fun nothingListeningFailsToConnect() {
        // Binds port 0 to get a free port, then closes the socket so nothing listens there.
        val port = ServerSocket(0).use { it.localPort }
        val response = post("127.0.0.1:$port", ChannelCredential.printerAdminPassword(password))
        assertEquals(IHttpObserver.HttpResponse.MetaErrorCode.ConnectionFailed, response.metaErrorCode)
    }
}
