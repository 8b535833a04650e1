package com.obvovan.ptouch.sdk;

import android.os.Handler;

/**
 * Hands connection messages to the app's Handler: what is the message's ordinal, obj the message.
 */
public class MessageHandler
{
	private static Handler mHandler;

	public static void setHandler(Handler handler)
	{
		mHandler = handler;
	}

	public static void sendMessage(PrinterInfo.Msg msg)
	{
		Handler handler = mHandler;
		if (handler != null)
		{
			handler.obtainMessage(msg.ordinal(), msg).sendToTarget();
		}
	}
}
