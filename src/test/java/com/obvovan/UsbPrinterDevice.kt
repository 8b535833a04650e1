package com.obvovan

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

/**
 * A UsbDevice with one interface holding a bulk IN (0x81) and a bulk OUT (0x02) endpoint of 64
 * bytes, built through the framework's UsbDevice.Builder.
 */
fun usbPrinterDevice(deviceName: String, vendorId: Int): UsbDevice {
    val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    val bulkOut = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    val usbInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
    usbInterface.setEndpoints(arrayOf(bulkIn, bulkOut))
    val configuration = UsbConfiguration(1, "cfg", 0x80, 50)
    configuration.setInterfaces(arrayOf(usbInterface))
    return UsbDevice.Builder(
        deviceName, vendorId, 0x2100, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
        "ACME", "MW-145MFi", "1.0", arrayOf(configuration), "SN123",
        false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String): String = "SN123"
    })
}
