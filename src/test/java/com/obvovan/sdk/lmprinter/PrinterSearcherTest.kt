/*
 * Checks the USB and Bluetooth searches against Robolectric's shadow managers. The USB test adds
 * devices step by step: a device of another vendor is ignored. The expected vendor's device
 * without access gives NotPermitted while one permission receiver stays registered. After access
 * is granted and the permission broadcast is delivered, the next search returns that device. The
 * Bluetooth test checks the permission and adapter-off errors first, then expects bonded classic
 * and dual-mode devices but not LE-only ones.
 */
package com.obvovan.sdk.lmprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import com.obvovan.usbPrinterDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrinterSearcherTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun usbSearchAsksForAccessOnceThenFindsTheVendorsPrinter() {
        val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
        val permissionIntent = Intent(PrinterSearcher.GET_USB_PERMISSION)

        val none = PrinterSearcher.startUSBSearch(app)
        assertEquals(PrinterSearchError.ErrorCode.NoError, none.error.code)
        assertTrue(none.channels.isEmpty())

        // The second argument grants access, so this device is left out for its vendor, not for
        // lack of permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinterDevice("/dev/bus/usb/001/001", 0x1234), true)
        assertTrue(PrinterSearcher.startUSBSearch(app).channels.isEmpty())

        // 0x4F9 is the vendor ID the test expects the search to accept.
        val printer = usbPrinterDevice("/dev/bus/usb/001/002", 0x4F9)
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, false)
        assertEquals(PrinterSearchError.ErrorCode.NotPermitted, PrinterSearcher.startUSBSearch(app).error.code)
        // The first NotPermitted search registered one receiver for the permission action.
        assertEquals(1, shadowOf(app).getReceiversForIntent(permissionIntent).size)
        // the request is still pending: no second one
        assertEquals(PrinterSearchError.ErrorCode.NotPermitted, PrinterSearcher.startUSBSearch(app).error.code)
        assertEquals(1, shadowOf(app).getReceiversForIntent(permissionIntent).size)

        // the user grants access and the system answers the request
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true)
        app.sendBroadcast(permissionIntent)
        // Broadcasts are delivered on the main looper, so it is idled to run the receiver before
        // the next search.
        shadowOf(Looper.getMainLooper()).idle()

        val found = PrinterSearcher.startUSBSearch(app)
        assertEquals(PrinterSearchError.ErrorCode.NoError, found.error.code)
        val channel = found.channels.single()
        assertEquals(Channel.ChannelType.USB, channel.channelType)
        assertEquals("MW-145MFi", channel.extraInfo[Channel.ExtraInfoKey.ModelName])
        assertEquals("SN123", channel.extraInfo[Channel.ExtraInfoKey.SerialNubmer])
    }

    @Test
    fun bluetoothSearchListsBondedClassicPrinters() {
        // Robolectric grants no runtime permissions unless asked, so the first search fails on
        // them.
        assertEquals(PrinterSearchError.ErrorCode.NotPermitted, PrinterSearcher.startBluetoothSearch(app).error.code)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(false)
        assertEquals(PrinterSearchError.ErrorCode.InterfaceInactive, PrinterSearcher.startBluetoothSearch(app).error.code)

        shadowOf(adapter).setEnabled(true)
        fun bonded(mac: String, name: String, type: Int): BluetoothDevice {
            val device = adapter.getRemoteDevice(mac)
            shadowOf(device).setName(name)
            shadowOf(device).setAlias("$name alias")
            shadowOf(device).setType(type)
            return device
        }
        // One device of each type: the test expects the LE-only one to be left out.
        shadowOf(adapter).setBondedDevices(setOf(
            bonded("00:11:22:33:44:01", "MW-145MF_1234", BluetoothDevice.DEVICE_TYPE_CLASSIC),
            bonded("00:11:22:33:44:02", "RJ-4250WB", BluetoothDevice.DEVICE_TYPE_DUAL),
            bonded("00:11:22:33:44:03", "Band", BluetoothDevice.DEVICE_TYPE_LE)))

        val result = PrinterSearcher.startBluetoothSearch(app)
        assertEquals(PrinterSearchError.ErrorCode.NoError, result.error.code)
        val channels = result.channels.associateBy { it.channelInfo }
        assertEquals(setOf("00:11:22:33:44:01", "00:11:22:33:44:02"), channels.keys)
        assertTrue(channels.values.all { it.channelType == Channel.ChannelType.Bluetooth })
        val mw = channels.getValue("00:11:22:33:44:01").extraInfo
        // The bonded name MW-145MF_1234 is expected back as model MW-145MFi_1234, while RJ-4250WB
        // comes back unchanged.
        assertEquals("MW-145MFi_1234", mw[Channel.ExtraInfoKey.ModelName])
        // The alias set by bonded is reported as BluetoothAlias.
        assertEquals("MW-145MF_1234 alias", mw[Channel.ExtraInfoKey.BluetoothAlias])
        assertEquals("RJ-4250WB", channels.getValue("00:11:22:33:44:02").extraInfo[Channel.ExtraInfoKey.ModelName])
    }
}
