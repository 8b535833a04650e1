package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.Log

/**
 * Remove a stored template from the printer.
 */
class RemoveTemplate private constructor() {
    companion object {
        /**
         * Summary ids start at 21000 and detail ids at 21100, so KeyNotFound is 21102.
         * UnknownError at base + 99 stays inside each range.
         */
        const val SummaryErrorCodeBaseID = 21000
        const val ErrorCodeBaseID = 21100
    }

    data class Result(
        val errorCodeDetails: Map<Int, ErrorCode>,
        val errorCode: SummaryErrorCode,
        val allLogs: List<Log>
    ) {
        /**
         * The no-argument form gives empty details, AllSuccess and no logs.
         */
        private constructor() : this(mutableMapOf(), SummaryErrorCode.AllSuccess, listOf())
    }

    enum class ErrorCode(val id: Int) {
        /**
         * success
         */
        NoError(ErrorCodeBaseID),
        /**
         * Not supported
         */
        Unsupported(ErrorCodeBaseID + 1),
        /**
         * Stored key is not found
         */
        KeyNotFound(ErrorCodeBaseID + 2),
        /**
         * connection failed.
         */
        ConnectionFailed(ErrorCodeBaseID + 3),
        /**
         * printer status is not ready.
         */
        UnresponsiveState(ErrorCodeBaseID + 4),
        /**
         * failed to send job.
         */
        Aborted(ErrorCodeBaseID + 5),
        /**
         * missing the required credential
         */
        MissingCredential(ErrorCodeBaseID + 6),
        /**
         * invalid credential
         */
        InvalidCredential(ErrorCodeBaseID + 7),
        /**
         * credential expired
         */
        ExpiredCredential(ErrorCodeBaseID + 8),
        /**
         * mismatched format of credential
         */
        MismatchedCredentialFormat(ErrorCodeBaseID + 9),
        /**
         * unknown error
         */
        UnknownError(ErrorCodeBaseID + 99)
    }

    enum class SummaryErrorCode(val id: Int) {
        /**
         * all-success returns when all of channels return NoError.
         */
        AllSuccess(SummaryErrorCodeBaseID),
        /**
         * partial-success returns when some but not all of channels return NoError.
         */
        PartialSuccess(SummaryErrorCodeBaseID + 1),
        /**
         * all-failed returns when all all of channels return not NoError.
         */
        AllFailed(SummaryErrorCodeBaseID + 2),
        /**
         * initialization-failed returns before starting API.
         */
        InitializationFailed(SummaryErrorCodeBaseID + 3),
        /**
         * invalid-argument returns when calling API failed because of invalid arguments.
         */
        InvalidArgument(SummaryErrorCodeBaseID + 4),
        /**
         * unknown-error.
         */
        UnknownError(SummaryErrorCodeBaseID + 99);

        companion object {
            @JvmStatic
            fun <T> makeSummaryCode(array: Collection<T>, isSuccessBlock: (T) -> Boolean): SummaryErrorCode {
                // With no failure test, any item that fails isSuccessBlock counts as failed.
                return makeSummaryCode(array, isSuccessBlock, null)
            }

            @JvmStatic
            fun <T> makeSummaryCode(
                array: Collection<T>,
                isSuccessBlock: (T) -> Boolean,
                isFailedBlock: ((T) -> Boolean)?
            ): SummaryErrorCode {
                // An empty collection sets neither flag and so yields AllFailed.
                var hasSuccess = false
                var hasFailed = false
                array.forEach { item ->
                    if (isSuccessBlock(item)) {
                        hasSuccess = true
                    }
                    // isSuccessBlock may run twice per item here, so it should have no side
                    // effects.
                    if (isFailedBlock == null) {
                        if (!isSuccessBlock(item)) {
                            hasFailed = true
                        }
                    } else {
                        // An item matching neither block counts toward neither flag, so one
                        // success plus one such item gives AllSuccess.
                        if (isFailedBlock(item)) {
                            hasFailed = true
                        }
                    }
                }
                return if (hasSuccess) {
                    if (hasFailed) {
                        PartialSuccess
                    } else {
                        AllSuccess
                    }
                } else {
                    // Without any success the result is AllFailed, whether or not a failure was
                    // seen.
                    AllFailed
                }
            }
        }
    }
}
