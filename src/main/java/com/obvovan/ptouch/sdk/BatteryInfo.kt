/*
 * Declares an empty class with no fields or methods.
 */
package com.obvovan.ptouch.sdk

class BatteryInfo
