package com.obvovan.ptouch.sdk;

/**
 * Status of the printer, holding the first error of an operation.
 */
public class PrinterStatus
{
	public volatile PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
