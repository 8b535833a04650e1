/*
 * Carries a network search's length in seconds and a tethering flag.
 */
package com.obvovan.sdk.lmprinter

class NetworkSearchOption(val searchDurationSecond: Double, val isTethering: Boolean)
