/*
 * Holds no state; the connection constructors take an instance of it.
 */
package com.obvovan.ptouch.sdk;

public class TimeoutSetting
{
}
