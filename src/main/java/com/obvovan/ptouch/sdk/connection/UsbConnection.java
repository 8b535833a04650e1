package com.obvovan.ptouch.sdk.connection;

import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import com.obvovan.ptouch.sdk.MessageHandler;
import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TimeoutSetting;
import com.obvovan.ptouch.sdk.util.ByteQueue;
import com.obvovan.ptouch.sdk.util.Logger;
import com.obvovan.sdk.lmprinter.HttpConnection;

/**
 * Implements the communication method of USB connection.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbConnection extends BaseConnect
{
    /** Interface setting */
	private static UsbConnectionSetting mInterfaceSetting;
	/** USB device handler */
	private static UsbDeviceConnection mConnection;
	
	/**
	 * Only the vendor ID is compared, so any device from this vendor is accepted.
	 */
	private static final int VENDORID_BROTHER = 0x4F9;
	/** Endpoint for output */
	private static UsbEndpoint mEndPointOut;
	/** Endpoint for input */
	private static UsbEndpoint mEndPointIn;
	
    /** Timeout flag */
	private boolean isTimeout = false;

	/**
	 * Constructor
	 * @param setting : Interface setting
	 * @param status : Printer status
	 * @param timeoutSetting : Timeout setting
	 */
	public UsbConnection(UsbConnectionSetting setting, PrinterStatus status, TimeoutSetting timeoutSetting)
    {
        super(status, timeoutSetting);
    	
        // The setting is static, so each new instance replaces the device setting used by every
        // instance.
        mInterfaceSetting = setting;
		receivedSize = 0;
    }

	/**
	 * Find the first connected Brother USB device.
	 * @param usb : USB manager
	 * @return return usb device, or null when none is found
	 */
	public static UsbDevice getUsbDevice(UsbManager usb)
	{
		if(usb == null) return null;
		
		// Retrieve the device list
	    HashMap<String, UsbDevice> devices = usb.getDeviceList();
	    // Returns the first match in HashMap iteration order. With several printers attached,
	    // which one is picked is not defined.
	    Iterator<UsbDevice> iterator = devices.values().iterator();
	    while(iterator.hasNext()) 
	    {
	    	// current connected device
	    	UsbDevice usbDevice = iterator.next();
	    	if(isBrotherPrinter(usbDevice))
	    	{
	    	    return usbDevice;
	    	}
	    }
	    
	    return null;
	}
	
	/**
     * Retrieve a value of whether or not Brother printer
     * @param usbDevice : USB device setting
     * @return return true when usbDevice has the Brother vendor ID.
     */
	private static boolean isBrotherPrinter(UsbDevice usbDevice)
	{
		if(usbDevice == null)
			return false;
        
    	if(usbDevice.getVendorId() != VENDORID_BROTHER) return false;
		
		return true;
	}


    /** (non-Javadoc)
	 * @see com.obvovan.ptouch.sdk.connection.BaseConnect#open()
	 */
    @Override
    public boolean open()
    {
        if(mIsConnected == true) return true;
        
        Logger.f_d("Brother Print SDK", "open");
        // Check USB device
    	mInterfaceSetting.mDevice = getUsbDevice( mInterfaceSetting.getUsbManager() );

    	if((mInterfaceSetting.mDevice == null) || (Printer.isCancel()))
        {
    		// Keeps the first error already recorded rather than overwriting it.
    		if(mStatus.errorCode == PrinterInfo.ErrorCode.ERROR_NONE)
    		{
                mStatus.errorCode = PrinterInfo.ErrorCode.ERROR_CREATE_SOCKET_FAILED;
                Log.e("Brother Print SDK", "USB open error");
    		}
    		return false;
        }

        if((setDevice() == false)|| (Printer.isCancel()) )
        {
        	if(mStatus.errorCode == PrinterInfo.ErrorCode.ERROR_NONE) 
        		mStatus.errorCode = PrinterInfo.ErrorCode.ERROR_CREATE_SOCKET_FAILED;
            return false;
        }
        
        mIsConnected = true;
    	isTimeout = false;

        return true;
    }
    
	/**
     *  Cut off the connection (USB device is closed)
     *  @fn boolean close()
     *  @return always true
     */
	@Override
	public boolean close()
	{
	    // In multi mode an open connection is kept, so several jobs can share it.
	    if((mIsMulti == true)&&(mIsConnected))
	    {
	        return true;
	    }
	    
	    // port close message
	    MessageHandler.sendMessage(PrinterInfo.Msg.MESSAGE_START_SOCKET_CLOSE);
	    // Close the USB device
        if (mConnection != null)
        {
        	mConnection.close();
        	mConnection = null;
        }
	    // sended port close message
	    MessageHandler.sendMessage(PrinterInfo.Msg.MESSAGE_END_SOCKET_CLOSE);
	    
	    // Setting the timeout flag makes running send and receive threads stop at their next
	    // check.
	    isTimeout = true;
	    mIsConnected = false;
	    return true;
	}
	
    /*
    * time out
    */
    @Override
    public void timeout()
    {
        // Close the USB device connection
        if (mConnection != null)
        {
        	mConnection.close();
        }
        
    	// Stops running transfer loops. Clearing mIsMulti makes a later close() actually release
    	// the device.
    	isTimeout = true;
    	mIsMulti = false;
    }

    /**
     *  Send messages
     *  @fn boolean send(byte[] writeBuff, int writeSize, int timeout)
     *  @param writeBuff [in] : Send messages
     *  @param writeSize [in] : Sending message size
     *  @param timeout [in] : Time out setting
     *  @return true when send was succeeded,else false
     */
    @Override
    public boolean send(byte[] writeBuff, int writeSize, int timeout)
    {
        if(mIsConnected  == false) return false;
    	
		SendThread  sendTh = new SendThread(writeSize, writeBuff);

        return countTimer(timeout, sendTh);
    }

    /**
     * The difference with send is to do everything from thread generation remark normal send.
     * It is necessary to do close after the method is called. 
	 * @fn boolean sendAsynchronous(byte[] writeBuff, int writeSize, int timeout)
	 * @param writeBuff [in] : Send messages
	 * @param writeSize [in] : Sending message size
	 * @param timeout [in] : Time out setting
	 * @return true when the sending thread was started, false when not connected
	 */
	@Override
	public boolean sendAsynchronous(byte[] writeBuff, int writeSize, int timeout) 
	{
        if(mIsConnected  == false) return false;
    	
		SendThread  sendTh = new SendThread(writeSize,writeBuff);
		
        TimerThread tt = new TimerThread(timeout, sendTh);
        tt.start();
        // Returns as soon as the thread starts. The send result is not reported here, and close()
        // must follow.
        return true;
	}

	/**
	 *  Receiving messages
	 *  @fn boolean receive(byte[] readBuff, int readSize, int timeout, boolean isWait)
	 *  @param readBuff [out] : Receiving messages
	 *  @param readSize [in] : Receiving message size
	 *  @param timeout [in] : Time out setting
	 *  @param isWait [in] : Wait until readSize bytes are received
	 *  @return true when receive was succeeded,else false
	 */
	@Override
	public boolean receive(byte[] readBuff, int readSize ,int timeout,boolean isWait)
	{
        if(mIsConnected  == false) return false;
        
        ReceiveThread receiveTh = new  ReceiveThread(readSize,readBuff,isWait);
        
        return countTimer(timeout, receiveTh);
	}
	
	/**
	 * set USB Device
	 * @fn boolean setDevice()
	 * @return true when set was succeeded,else false
	 */
	private boolean setDevice()
	{
		// The connection is static and shared by all instances, so an open connection is reused
		// and the endpoints are not scanned again.
		if(mConnection != null) return true;
		
	    MessageHandler.sendMessage(PrinterInfo.Msg.MESSAGE_START_CONNECT);
	    
	    // Endpoints are cleared before the scan, so a failed scan never keeps endpoints from a
	    // previous device.
	    mConnection = null;
	    mEndPointOut = null;
	    mEndPointIn = null;
	    
	    if( (mInterfaceSetting.mDevice == null) ||
	    	(mInterfaceSetting.getUsbManager() == null) )
	    {
	    	return false;
	    }
	    
	    if( mInterfaceSetting.mDevice.getInterfaceCount() == 0)
        {
        	return false;
        }
	    
		// Only the first interface is used. If it has several bulk endpoints in one direction, the
		// last one found wins.
		UsbInterface usbInterface = mInterfaceSetting.mDevice.getInterface(0);
		
        // Retrieve the information of the end point
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) 
    	{
        	// Set an output port
        	
            UsbEndpoint endPoint = usbInterface.getEndpoint(i);
            if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT)
            	{
                	mEndPointOut = endPoint;
                }
                else
                {
                	mEndPointIn = endPoint;
                }
            }
    	}        	            	            

	    // Create a USB port
	    if( (mInterfaceSetting == null) ||
	    	(mInterfaceSetting.getUsbManager() == null) )
	    {
	    	return false;
	    }
        mConnection = mInterfaceSetting.getUsbManager().openDevice(mInterfaceSetting.mDevice);
        // With force set to true, claimInterface may detach a kernel driver bound to the
        // interface. On failure, close() also marks the connection as timed out and disconnected.
        if (mConnection == null || !mConnection.claimInterface(usbInterface, true)) 
        {
        	close(); 
            return false;
        }

        MessageHandler.sendMessage(PrinterInfo.Msg.MESSAGE_END_CONNECTED);

		return true;
	}
    
    /**
     *  Send and receive messages
     *  @fn boolean sendReceive(String header, byte[] readBuffer, int readSize, int time)
     *  @param header [in] : whether there are a message before receiving
     *  @param readBuffer [in] : Receiving messages
     *  @param readSize [in] : Receiving messages size
     *  @return always true
     */
	@Override
	public boolean sendReceive(String header, byte[] readBuffer, int readSize, int time)
	{
		return true;
	}

    /**
     *  Send messages
     *  @fn String sendReceive(String writeMessage, int time)
     *  @param writeMessage [in] : Send messages
     *  @return always ""
     */
	@Override
	public String sendReceive(String writeMessage, int time)
	{
	    return "";
	}
	
	/**
     * Get receiving data size
     * @fn int getReceivedSize()
     * @return Receiving data size
     */
	@Override
	public int getReceivedSize()
	{
		return receivedSize;
	}
	
    /**
     * Sending thread
     */
    private class SendThread extends ConnectionThread
    {
        /** Sending messages */
		private final byte[] sendBuffer;
		/** Messages size count until the sending messages have all been done. */
		private int iWriteAllByte = 0;
		
		/**
		 * @fn public SendThread(int writeSize, byte[] writeBuff)
		 * @param writeSize:Sending messages size
		 * @param writeBuff:Sending messages
		 */
		public SendThread(int writeSize, byte[] writeBuff)
        {
            sendBuffer = writeBuff;
            mDoing = true;
            mSucceed = true;
            mCountReset = false;
            iWriteAllByte = writeSize;
        }

        @Override
        public void run()
        {
        	if( (mConnection == null) )
        	{
        		mStatus.errorCode = PrinterInfo.ErrorCode.ERROR_INTERNAL_ERROR;
                mSucceed = false;
	        	mDoing = false;
	            return;
        	}
        	
        	final int WRITE_SIZE_MAX_DEF = 10000;
        	byte[] temp = new byte[WRITE_SIZE_MAX_DEF];
        	int offset = 0;
        	int iWriteByte = 0;
        	
        	// Get a USB information and send the message
    		Logger.e("Brother Print SDK", "SendThread start iWriteAllByte = "+ iWriteAllByte);
        	// Sends full 10000-byte chunks while more than one chunk remains, each with a
        	// 60-second transfer timeout. For 25000 bytes, two chunks go here and the last 5000 go
        	// in the final transfer. The offset advances by the bytes actually written, so a short
        	// write is retried from where it stopped. Requires writeBuff to hold at least
        	// writeSize bytes.
        	while(iWriteAllByte > WRITE_SIZE_MAX_DEF)
        	{
        		System.arraycopy(sendBuffer, offset, temp, 0, temp.length);
    			mCountReset = true;
	            // Send the messages
	            iWriteByte = mConnection.bulkTransfer(mEndPointOut, temp, WRITE_SIZE_MAX_DEF, 60 * 1000);
	            sentDataNotify(iWriteByte);
	            
	            if (iWriteByte >= 0)
	        	{
	            	iWriteAllByte -= iWriteByte;
	            	offset += iWriteByte;
	        	}
	            else 
	            {
	    		    Logger.e("Brother Print SDK", "error iWriteByte = "+ iWriteByte);
                    // Error
	            	if (mStatus.errorCode == PrinterInfo.ErrorCode.ERROR_NONE)
	        		{
			            mStatus.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                    }
	            }
                // Check the timer that calls time out.
	            if(isTimeout == true)
            	{
                    mSucceed = false;
		        	mDoing = false;
		    		Logger.e("Brother Print SDK", "isTimeout");
		            return;
            	}
	            
	            // Check an exceptional case
				if(mStatus.errorCode != PrinterInfo.ErrorCode.ERROR_NONE)
				{
					break;
				}
	            Logger.e("Brother Print SDK", "iWriteByte = " + iWriteByte);
        	}
        	
        	// Check an exceptional case
			if((mStatus.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) &&
			   (mStatus.errorCode != PrinterInfo.ErrorCode.ERROR_CANCEL))
			{
        		Logger.e("Brother Print SDK", "mStatus.errorCode = "+ mStatus.errorCode);
                mSucceed = false;
	        	mDoing = false;
	            return;
			}
        	
        	// Send the message
            mCountReset = true;
            // False only when the chunk loop stopped early on a cancel with more than one chunk
            // left. The rest is then not sent.
            if(iWriteAllByte <= WRITE_SIZE_MAX_DEF)
        	{
        		System.arraycopy(sendBuffer, offset, temp, 0, iWriteAllByte);

	            // Send the messages
	            iWriteByte = mConnection.bulkTransfer(mEndPointOut, temp, iWriteAllByte, 60 * 1000);
	            sentDataNotify(iWriteByte);
       	
	    	    // A short final write counts as a communication error, unlike the chunk loop,
	    	    // which keeps going after a partial write.
	    	    if(iWriteByte != iWriteAllByte)
	            {
		    		Logger.e("Brother Print SDK", "iWriteByte != iWriteAllByte");
                    // Error
	            	if (mStatus.errorCode == PrinterInfo.ErrorCode.ERROR_NONE)
	        		{
			            mStatus.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                    }
	            }
        	}
        	

            mDoing = true;
            // Success also covers ERROR_CANCEL, matching the check above.
            mSucceed = ((mStatus.errorCode == PrinterInfo.ErrorCode.ERROR_NONE) || (mStatus.errorCode == PrinterInfo.ErrorCode.ERROR_CANCEL));
            mDoing = false;
            return;
        }
    }
    
    /**
     * Instance-wide queue shared by every receive on this connection. Bytes read past readSize
     * stay queued and are returned first by the next receive.
     */
    ByteQueue readQueue = new ByteQueue(1024);
    /**
     * Receiving thread：There are a multi-byte receive possibilities. It stores to a Queue and simultaneously performs division.
     */
    private class ReceiveThread extends ConnectionThread
    {
        /** Receiving messages, Define the size */
        int readSize = 0;
        /** Receiving messages */
		final byte[] readBuff;
		/** Receiving flag */
		final boolean mIsWait;
		
        /**
         * The caller's buffer is filled in place, and only after the read loop ends.
         */
        public ReceiveThread(int size,byte[] buffer,boolean isWait)
        {
        	readSize = size;
        	readBuff = buffer;
            mDoing = true;
            mCountReset = false;
            mIsWait = isWait;
            mSucceed = true;
        }
        
        @Override
        public void run()
        {
            if((readBuff == null) || (readBuff.length < readSize) || 
            		(mConnection == null))
            {
                mStatus.errorCode = PrinterInfo.ErrorCode.ERROR_INTERNAL_ERROR;
                mSucceed = false;
	        	mDoing = false;
	        	Logger.f_d("Brother Print SDK", "ReceiveThread readBuff.length " + (readBuff == null ? -1 : readBuff.length) + ",readSize = "+readSize);
	            return;
            }
            
            // No bulk IN endpoint was found. The receive fails without setting an error code.
            if (mEndPointIn == null)
            {
                mSucceed = false;
	        	mDoing = false;
	            return;
            }
            // Read the messages
            int maxSize = mEndPointIn.getMaxPacketSize();
            byte[] packetBuffer = new byte[maxSize];
            final int timeout = 10000;
            int iReadByte = 0;
            
            // Repeat to retrieve the data
            while(readQueue.getLength() < readSize){
            	// Get the data
	            iReadByte = mConnection.bulkTransfer(mEndPointIn, packetBuffer, maxSize, timeout);
	            Logger.f_d("SDK", "readQueue.getLength()="+readQueue.getLength() +"iReadByte="+iReadByte+",readSize=" +readSize +"readBuff[0]"+readBuff[0]);
	            if(iReadByte > 0) {
					byte[] temp = new byte[iReadByte];
					System.arraycopy(packetBuffer, 0, temp, 0, iReadByte);
					readQueue.enqueue(temp);
				}

				// It has already received the data
				if (readQueue.getLength() >= readSize) {
					mSucceed = true;
					break;
				}
							
                // It is an error if it is less than 0
				if(iReadByte < 0)
	            {
	                // Error
	            	if (mStatus.errorCode == PrinterInfo.ErrorCode.ERROR_NONE)
	        		{
	            		mStatus.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
	        		}
	                mSucceed = false;
		    		Logger.f_d("Brother Print SDK", "iReadByte < 0");
	            	break;
	            }
				
                // Check the timer that calls time out.
	            if(isTimeout == true)
            	{
		    		Logger.f_d("Brother Print SDK", "isTimeout");
                    mSucceed = false;
	        		return;
            	}
				
				// It is OK if it is not empty even if there is not Queue data though it has failed to finish the data receiving process
	            if((mIsWait == false) && (readQueue.getLength() != 0))
	            {
	            	mSucceed = true;
	            	break;
	            }
	            
	            
	            // Check an exceptional case
				if((mStatus.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) &&
				   (mStatus.errorCode != PrinterInfo.ErrorCode.ERROR_CANCEL))
				{
		    		Logger.f_d("Brother Print SDK", "ReceiveThread mStatus.errorCode " + mStatus.errorCode);
					// A status error reports a received size of -1 and copies nothing into
					// readBuff.
					receivedSize = -1;
					mSucceed = false;
	                break;
				}
			
            }
          
            mDoing = false;

            // Copy message to readBuff
            if ( mSucceed ) {
            	// Copies at most readSize bytes. With 70 bytes queued and readSize 64, 64 are
            	// copied and 6 stay queued.
            	int size = Math.min(readQueue.getLength(), readSize);
            	receivedSize = size;
				if (receivedSize > 0) {
					byte[] temp = readQueue.dequeue(receivedSize);
					System.arraycopy(temp, 0, readBuff, 0, size);
				}

            }
            
            return;
        }
    }

	@Override
	public HttpConnection getHttpConnection() {
		// A USB connection has no HTTP connection, so this always returns null.
		return null;
	}
}
