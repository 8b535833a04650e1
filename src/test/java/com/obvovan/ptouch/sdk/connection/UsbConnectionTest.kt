/*
 * Drives UsbConnection against Robolectric's UsbManager, with a shadow whose written bytes the
 * test reads and whose replies it queues. The tests cover open, chunked send with progress,
 * receive in pieces, asynchronous send, close and the handler messages. setUp resets the shadow
 * and installs the shared UsbManager. The connection is created lazily on first use, which comes
 * after setUp. tearDown closes the connection and clears the static handler, so no state carries
 * over into the next test.
 */
package com.obvovan.ptouch.sdk.connection

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.obvovan.ptouch.sdk.MessageHandler
import com.obvovan.ptouch.sdk.PrinterInfo
import com.obvovan.ptouch.sdk.PrinterStatus
import com.obvovan.ptouch.sdk.TimeoutSetting
import com.obvovan.sdk.lmprinter.ProgressListener
import com.obvovan.stubs.UsbPrinterConnectionShadow
import com.obvovan.usbPrinterDevice
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterConnectionShadow::class])
class UsbConnectionTest {
    /**
     * The application's UsbManager, which Robolectric backs with its shadow.
     */
    private val usbManager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
    private val status = PrinterStatus()
    /**
     * Built on first use inside a test, so setUp has already installed the UsbManager by then.
     */
    private val connection by lazy { UsbConnection(UsbConnectionSetting(), status, TimeoutSetting()) }

    @Before
    fun setUp() {
        UsbPrinterConnectionShadow.reset()
        // The UsbManager is static and shared by every UsbConnectionSetting.
        UsbConnectionSetting.setUsbManager(usbManager)
    }

    @After
    fun tearDown() {
        connection.close()
        // The handler is static in MessageHandler, so it is cleared here to keep later tests from
        // posting to this one's list.
        MessageHandler.setHandler(null)
    }

    private fun attachPrinter() {
        // The second argument grants the app permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinterDevice("/dev/bus/usb/001/002", 0x4F9), true)
    }

    @Test
    fun opensSendsReceivesAndCloses() {
        attachPrinter()
        val messages = mutableListOf<Any>()
        // Stores each message's obj, which MessageHandler sets to the Msg value itself. add
        // returns true, which marks the message as handled.
        MessageHandler.setHandler(Handler(Looper.getMainLooper()) { messages.add(it.obj) })
        // Synchronized because progress is reported from the transfer thread.
        val progress = Collections.synchronizedList(mutableListOf<Int>())
        connection.setProgressListener(object : ProgressListener {
            override fun onProgress(bytesWritten: Int) {
                progress.add(bytesWritten)
            }
        })
        assertTrue(connection.open())

        // The 25000 bytes cycle through the values 0 to 250, so a chunk written out of place shows
        // up in the comparison.
        val data = ByteArray(25000) { (it % 251).toByte() }
        assertTrue(connection.send(data, data.size, 5000))
        assertArrayEquals(data, UsbPrinterConnectionShadow.written())
        // The send is expected to report progress in chunks of 10000 bytes: 25000 = 10000 + 10000
        // + 5000.
        assertEquals(listOf(10000, 10000, 5000), progress)

        // Queues 70 reply bytes holding the values 0 to 69.
        UsbPrinterConnectionShadow.reply(ByteArray(70) { it.toByte() })
        val buffer = ByteArray(64)
        // The first 64-byte receive takes bytes 0 to 63.
        assertTrue(connection.receive(buffer, 64, 5000, true))
        assertEquals(64, connection.receivedSize)
        assertArrayEquals(ByteArray(64) { it.toByte() }, buffer)
        // With isWait false, the receive returns the remaining 70 - 64 = 6 bytes, 64 to 69, and
        // receivedSize drops to 6.
        assertTrue(connection.receive(buffer, 64, 5000, false))
        assertEquals(6, connection.receivedSize)
        assertArrayEquals(ByteArray(6) { (64 + it).toByte() }, buffer.copyOf(6))

        val more = ByteArray(100) { 7 }
        // May return before the bytes are written, so the loop below waits up to 5 s for all 25100
        // bytes.
        assertTrue(connection.sendAsynchronous(more, more.size, 5000))
        val end = System.currentTimeMillis() + 5000
        while (UsbPrinterConnectionShadow.written().size < data.size + more.size && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
        assertArrayEquals(data + more, UsbPrinterConnectionShadow.written())

        assertTrue(connection.close())
        // Once closed, the connection is expected to refuse to send.
        assertFalse(connection.send(more, more.size, 5000))
        // Runs the main looper so the posted messages reach the handler before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PrinterInfo.Msg.MESSAGE_START_CONNECT, PrinterInfo.Msg.MESSAGE_END_CONNECTED,
            PrinterInfo.Msg.MESSAGE_START_SOCKET_CLOSE, PrinterInfo.Msg.MESSAGE_END_SOCKET_CLOSE), messages)
        // A run with no failures leaves the shared status at ERROR_NONE.
        assertEquals(PrinterInfo.ErrorCode.ERROR_NONE, status.errorCode)
    }

    @Test
    fun withNoPrinterOpenFails() {
        // With no device attached, open fails and records ERROR_CREATE_SOCKET_FAILED in the
        // status.
        assertFalse(connection.open())
        assertEquals(PrinterInfo.ErrorCode.ERROR_CREATE_SOCKET_FAILED, status.errorCode)
    }

    @Test
    fun unansweredReceiveTimesOut() {
        attachPrinter()
        assertTrue(connection.open())
        val start = System.currentTimeMillis()
        // Nothing is replied, so the receive is expected to give up near its 300 ms timeout, well
        // inside the 5 s bound, and record ERROR_TIMEOUT.
        assertFalse(connection.receive(ByteArray(64), 64, 300, true))
        assertTrue(System.currentTimeMillis() - start < 5000)
        assertEquals(PrinterInfo.ErrorCode.ERROR_TIMEOUT, status.errorCode)
    }
}
