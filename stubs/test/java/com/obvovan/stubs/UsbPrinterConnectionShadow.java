/*
 * Stand-in for the USB printer (a device, not rebuilt): a Robolectric shadow of the USB
 * connection that keeps what bulk OUT transfers write and answers bulk IN transfers from bytes
 * that the test gives as the printer's reply. With none to give, an IN transfer waits up to its
 * timeout and then returns -1, as a real device does; closing the connection ends the wait. Enable with
 * @Config(shadows = UsbPrinterConnectionShadow.class).
 */
package com.obvovan.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbPrinterConnectionShadow extends ShadowUsbDeviceConnection {
    /** Every connection shares the one printer. */
    private static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    private static final Object lock = new Object();
    private boolean closed = false;

    /** The printer sends these bytes; IN transfers take them in order. */
    public static void reply(byte[] bytes) {
        synchronized (lock) {
            reply.write(bytes, 0, bytes.length);
            lock.notifyAll();
        }
    }

    /** All bytes written to the printer so far. */
    public static byte[] written() {
        synchronized (lock) {
            return written.toByteArray();
        }
    }

    public static void reset() {
        synchronized (lock) {
            written.reset();
            reply.reset();
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (lock) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                written.write(buffer, offset, length);
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            try {
                while (reply.size() == 0 && !closed && System.currentTimeMillis() < end) {
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                return -1;
            }
            if (reply.size() == 0 || closed) {
                return -1;
            }
            byte[] pending = reply.toByteArray();
            int n = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, offset, n);
            reply.reset();
            reply.write(pending, n, pending.length - n);
            return n;
        }
    }

    @Implementation
    protected void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
