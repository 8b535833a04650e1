package com.obvovan.ptouch.sdk.util;

/**
 * FIFO of bytes. The buffer grows when an enqueue does not fit.
 */
public class ByteQueue
{
	private byte[] mBuffer;
	/** Index of the first queued byte */
	private int mHead = 0;
	private int mLength = 0;

	public ByteQueue(int capacity)
	{
		mBuffer = new byte[capacity];
	}

	public synchronized void enqueue(byte[] data)
	{
		if (mHead + mLength + data.length > mBuffer.length)
		{
			byte[] buffer = new byte[Math.max(mBuffer.length, mLength + data.length) * 2];
			System.arraycopy(mBuffer, mHead, buffer, 0, mLength);
			mBuffer = buffer;
			mHead = 0;
		}
		System.arraycopy(data, 0, mBuffer, mHead + mLength, data.length);
		mLength += data.length;
	}

	/**
	 * Removes and returns the first size bytes.
	 */
	public synchronized byte[] dequeue(int size)
	{
		byte[] data = new byte[size];
		System.arraycopy(mBuffer, mHead, data, 0, size);
		mHead += size;
		mLength -= size;
		return data;
	}

	public synchronized int getLength()
	{
		return mLength;
	}
}
