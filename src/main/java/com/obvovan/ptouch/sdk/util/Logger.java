/*
 * Writes debug and error messages under a caller-given tag to Android's Log.
 */
package com.obvovan.ptouch.sdk.util;

import android.util.Log;

public class Logger
{
	/** Debug log */
	public static void f_d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	/** Error log */
	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}
