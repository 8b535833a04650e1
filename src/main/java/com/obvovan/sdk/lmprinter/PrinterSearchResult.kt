/*
 * Pairs a search's error with the list of channels it found.
 */
package com.obvovan.sdk.lmprinter

class PrinterSearchResult(val error: PrinterSearchError, val channels: List<Channel>)
