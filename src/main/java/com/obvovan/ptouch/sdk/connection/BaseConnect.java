package com.obvovan.ptouch.sdk.connection;

import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TimeoutSetting;
import com.obvovan.sdk.lmprinter.HttpConnection;
import com.obvovan.sdk.lmprinter.ProgressListener;

/**
 * Base of the printer connections: the timer that bounds each transfer thread.
 */
public abstract class BaseConnect
{
	/** Printer status */
	protected PrinterStatus mStatus;
	/** Connected flag */
	protected volatile boolean mIsConnected = false;
	/** Multi mode: close() keeps an open connection */
	protected volatile boolean mIsMulti = false;
	/** Size of the last receive */
	protected int receivedSize = 0;
	/** Told of the bytes each transfer writes */
	private ProgressListener mProgressListener;

	public BaseConnect(PrinterStatus status, TimeoutSetting timeoutSetting)
	{
		mStatus = status;
	}

	public abstract boolean open();

	public abstract boolean close();

	/** Called by the timer when a transfer thread runs past its timeout */
	public abstract void timeout();

	public abstract boolean send(byte[] writeBuff, int writeSize, int timeout);

	public abstract boolean sendAsynchronous(byte[] writeBuff, int writeSize, int timeout);

	public abstract boolean receive(byte[] readBuff, int readSize, int timeout, boolean isWait);

	public abstract boolean sendReceive(String header, byte[] readBuffer, int readSize, int time);

	public abstract String sendReceive(String writeMessage, int time);

	public abstract int getReceivedSize();

	public abstract HttpConnection getHttpConnection();

	public void setProgressListener(ProgressListener listener)
	{
		mProgressListener = listener;
	}

	/**
	 * Passes a positive count of written bytes to the progress listener.
	 */
	protected void sentDataNotify(int bytes)
	{
		ProgressListener listener = mProgressListener;
		if ((bytes > 0) && (listener != null))
		{
			listener.onProgress(bytes);
		}
	}

	/**
	 * Starts the thread and waits until it ends. Each time the thread raises mCountReset the wait
	 * starts over. Past timeout milliseconds, ERROR_TIMEOUT is recorded and timeout() called.
	 * @return the thread's mSucceed, or false on timeout
	 */
	protected boolean countTimer(int timeout, ConnectionThread thread)
	{
		thread.start();
		long start = System.currentTimeMillis();
		while (thread.isAlive())
		{
			if (thread.mCountReset)
			{
				thread.mCountReset = false;
				start = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - start > timeout)
			{
				// Recorded first, so the error the stopped thread meets does not take its place
				if (mStatus.errorCode == PrinterInfo.ErrorCode.ERROR_NONE)
				{
					mStatus.errorCode = PrinterInfo.ErrorCode.ERROR_TIMEOUT;
				}
				timeout();
				return false;
			}
			try
			{
				thread.join(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return thread.mSucceed;
	}

	/**
	 * A transfer thread and the flags it reports through.
	 */
	protected static class ConnectionThread extends Thread
	{
		/** Running */
		protected volatile boolean mDoing = false;
		/** Result */
		protected volatile boolean mSucceed = false;
		/** Raised to restart the timer */
		protected volatile boolean mCountReset = false;
	}

	/**
	 * Runs countTimer on its own thread, so the caller does not wait.
	 */
	protected class TimerThread extends Thread
	{
		private final int mTimeout;
		private final ConnectionThread mThread;

		public TimerThread(int timeout, ConnectionThread thread)
		{
			mTimeout = timeout;
			mThread = thread;
		}

		@Override
		public void run()
		{
			countTimer(mTimeout, mThread);
		}
	}
}
