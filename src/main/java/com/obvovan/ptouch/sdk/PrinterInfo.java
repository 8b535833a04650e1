package com.obvovan.ptouch.sdk;

public class PrinterInfo
{
	public enum ErrorCode
	{
		ERROR_NONE,
		ERROR_CREATE_SOCKET_FAILED,
		ERROR_COMMUNICATION_ERROR,
		ERROR_INTERNAL_ERROR,
		ERROR_CANCEL,
		ERROR_TIMEOUT
	}

	/**
	 * Messages a connection sends to the app's handler.
	 */
	public enum Msg
	{
		MESSAGE_START_CONNECT,
		MESSAGE_END_CONNECTED,
		MESSAGE_START_SOCKET_CLOSE,
		MESSAGE_END_SOCKET_CLOSE
	}
}
