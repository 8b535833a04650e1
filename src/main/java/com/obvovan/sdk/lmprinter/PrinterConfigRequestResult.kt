/*
 * Declares an empty class with no fields or methods.
 */
package com.obvovan.sdk.lmprinter

class PrinterConfigRequestResult
