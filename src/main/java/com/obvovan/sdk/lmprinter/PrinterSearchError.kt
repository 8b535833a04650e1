/*
 * Wraps the single error code of a printer search, where NoError marks success.
 */
package com.obvovan.sdk.lmprinter

class PrinterSearchError(val code: ErrorCode) {
    enum class ErrorCode {
        NoError,
        Canceled,
        InterfaceInactive,
        InterfaceUnsupported,
        AlreadySearching,
        NotPermitted,
        UnknownError
    }
}
