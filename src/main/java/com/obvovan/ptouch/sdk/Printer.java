package com.obvovan.ptouch.sdk;

public class Printer
{
	/** Set by the app to cancel the running operation */
	private static volatile boolean mIsCancel = false;

	public static void setCancel(boolean isCancel)
	{
		mIsCancel = isCancel;
	}

	public static boolean isCancel()
	{
		return mIsCancel;
	}
}
