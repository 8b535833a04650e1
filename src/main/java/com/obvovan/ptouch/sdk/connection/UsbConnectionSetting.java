package com.obvovan.ptouch.sdk.connection;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * USB interface setting. The UsbManager is shared by every setting; mDevice is filled by
 * UsbConnection when it opens.
 */
public class UsbConnectionSetting
{
	/** USB manager */
	private static UsbManager mUsbManager;
	/** The printer found at open */
	public UsbDevice mDevice;

	public static void setUsbManager(UsbManager usbManager)
	{
		mUsbManager = usbManager;
	}

	public static UsbManager getUsbManager()
	{
		return mUsbManager;
	}
}
