/*
 * Declares the contract for an HTTP request path that returns a nested HttpResponse holding a
 * MetaErrorCode, message, status, body and content type. It also declares calls to suspend and
 * release a raw port and one that reports the attached credential type. The nested HttpResponse is
 * a separate type from the top-level HttpResponse in the same package, even though the two share a
 * name.
 */
package com.obvovan.sdk.lmprinter

import java.util.Objects

interface IHttpObserver {

    enum class HTTP_Method {
        GET, POST, GET_OVER_POST, PUT_OVER_POST
    }

    enum class CredentialType {
        None, EWS_Password
    }

    enum class HTTP_Data_ContentType {
        JSON_UTF_8, BINARY, XML_UTF_8,
        X_WWW_FORM_URL_ENCODED,
        Other, None
    }

    data class HttpResponse(val metaErrorCode: MetaErrorCode,
                            val metaErrorMessage: String,
                            val statusCode: Int,
                            val data: ByteArray,
                            val dataType: HTTP_Data_ContentType
    ) {
        enum class MetaErrorCode {
            ResponseReceived, MissingCredential, InvalidCredential, ExpiredCredential, MismatchedCredentialFormat,
            ConnectionFailed, SequenceLogicError
        }

        /**
         * Overridden so that data compares by content, since the generated equals would compare
         * the array by reference; every field takes part in the comparison.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is HttpResponse) return false
            if (metaErrorCode != other.metaErrorCode) return false
            if (metaErrorMessage != other.metaErrorMessage) return false
            if (statusCode != other.statusCode) return false
            if (!data.contentEquals(other.data)) return false
            if (dataType != other.dataType) return false
            return true
        }

        override fun hashCode(): Int {
            // Uses data.contentHashCode so that equal responses produce equal hashes.
            return Objects.hash(metaErrorCode, metaErrorMessage, statusCode, data.contentHashCode(), dataType)
        }
    }

    /**
     * To provide HTTP service.
     */
    fun httpRequest(
        uri: String,
        method: HTTP_Method,
        query: Map<String, String>,
        data: ByteArray,
        dataType: HTTP_Data_ContentType,
        credentialType: CredentialType,
        entireTimeoutMillSec: Int
    ): HttpResponse

    fun suspendRawPort(): Boolean

    fun releaseRawPort(): Boolean

    fun attachedCredentialType(): CredentialType

}
