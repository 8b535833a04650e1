/*
 * Carries the length of a BLE search in seconds.
 */
package com.obvovan.sdk.lmprinter

class BLESearchOption(val searchDurationSecond: Double)
