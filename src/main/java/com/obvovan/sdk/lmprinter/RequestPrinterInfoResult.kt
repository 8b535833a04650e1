/*
 * Declares the generic class RequestPrinterInfoResult, which has no members or behavior.
 */
package com.obvovan.sdk.lmprinter

class RequestPrinterInfoResult<T>
