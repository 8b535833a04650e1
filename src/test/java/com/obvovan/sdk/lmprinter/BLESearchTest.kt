/*
 * Runs PrinterSearcher's BLE search on Robolectric's Bluetooth shadows. A helper thread feeds scan
 * results through the callback that the search registers with the LE scanner. The tests check that
 * repeats are dropped by address, that model names come from the advertisements, the channel type,
 * and that the callback sees the same list as the result. They also check that the scan is stopped
 * at the end, that a cancel ends a long search, and that the search is refused without
 * permissions.
 */
package com.obvovan.sdk.lmprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BLESearchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun enableBluetooth(): BluetoothAdapter {
        // Grants the runtime permissions the scan needs; the last test skips this on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        return adapter
    }

    /** Waits for the scan callback that the running search registered. */
    private fun scanCallback(adapter: BluetoothAdapter): ScanCallback {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val end = System.currentTimeMillis() + 5000
        // The search registers its callback on its own thread, so this polls for up to 5 s.
        while (scanner.scanCallbacks.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        // single fails if no callback, or more than one, was registered.
        return scanner.scanCallbacks.single()
    }

    private fun advertisement(adapter: BluetoothAdapter, mac: String, name: String): ScanResult {
        // The length byte counts the type byte as well as the name: the 9 bytes of MW-145MFi give
        // a length of 10.
        val nameBytes = name.toByteArray()
        // one AD structure: complete local name (type 0x09)
        val record = byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        return ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -50, 0)
    }

    @Test
    fun eachDeviceSeenBecomesOneChannel() {
        val adapter = enableBluetooth()
        val handed = Collections.synchronizedList(mutableListOf<Channel>())
        // startBLESearch blocks for the whole search, so the results are delivered from this
        // thread once the callback appears. The third result repeats the first address.
        val scanning = thread {
            val callback = scanCallback(adapter)
            listOf(
                advertisement(adapter, "00:11:22:33:44:01", "MW-145MFi"),
                advertisement(adapter, "00:11:22:33:44:02", "MW-260MFi"),
                advertisement(adapter, "00:11:22:33:44:01", "MW-145MFi")
            ).forEach { callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        // A one-second search, long enough for the three results to arrive before it ends.
        val result = PrinterSearcher.startBLESearch(app, BLESearchOption(1.0)) { handed.add(it) }
        scanning.join()

        assertEquals(PrinterSearchError.ErrorCode.NoError, result.error.code)
        // The repeated address is dropped, and channels keep the order in which addresses were
        // first seen.
        assertEquals(listOf("00:11:22:33:44:01", "00:11:22:33:44:02"), result.channels.map { it.channelInfo })
        assertEquals(listOf("MW-145MFi", "MW-260MFi"), result.channels.map { it.extraInfo[Channel.ExtraInfoKey.ModelName] })
        assertTrue(result.channels.all { it.channelType == Channel.ChannelType.BluetoothLowEnergy })
        // The callback received exactly the channels in the result, in the same order.
        assertEquals(result.channels, handed)
        // the scan is stopped when the search ends
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun cancelEndsALongSearch() {
        val adapter = enableBluetooth()
        // Cancels only after the scan callback is registered, so the cancel reaches a search that
        // is already scanning.
        val canceller = thread {
            scanCallback(adapter)
            PrinterSearcher.cancelBLESearch()
        }
        val start = System.currentTimeMillis()
        // Asks for 60 seconds; the cancel is expected to end the search within 10.
        val result = PrinterSearcher.startBLESearch(app, BLESearchOption(60.0)) { }
        canceller.join()

        assertEquals(PrinterSearchError.ErrorCode.Canceled, result.error.code)
        assertTrue(System.currentTimeMillis() - start < 10000)
    }

    @Test
    fun withoutPermissionsTheSearchIsNotPermitted() {
        // The adapter is enabled but no permissions are granted, so NotPermitted can only come
        // from the missing permissions.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val result = PrinterSearcher.startBLESearch(app, BLESearchOption(1.0)) { }
        assertEquals(PrinterSearchError.ErrorCode.NotPermitted, result.error.code)
    }
}
