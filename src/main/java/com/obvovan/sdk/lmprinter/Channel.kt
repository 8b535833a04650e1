package com.obvovan.sdk.lmprinter

import android.bluetooth.BluetoothAdapter
import android.hardware.usb.UsbManager

/**
 * A printer found by a search. channelInfo is its address: the MAC address for Bluetooth and BLE,
 * the IP address for Wi-Fi, empty for USB.
 */
class Channel private constructor(
    val channelType: ChannelType,
    val channelInfo: String,
    val extraInfo: Map<ExtraInfoKey, String>,
    /** The UsbManager or BluetoothAdapter that the connection opening this channel uses. */
    private val host: Any?
) {
    enum class ChannelType {
        USB,
        Bluetooth,
        BluetoothLowEnergy,
        Wifi
    }

    enum class ExtraInfoKey {
        ModelName,
        SerialNubmer,
        MACAddress,
        NodeName,
        Location,
        IpAddress,
        BluetoothAlias,
        IsSecureConnectionSupported,
        isCommandSecurityEnabled
    }

    companion object {
        @JvmStatic
        fun newUsbChannel(usbManager: UsbManager, extraInfo: Map<ExtraInfoKey, String>): Channel {
            return Channel(ChannelType.USB, "", extraInfo, usbManager)
        }

        @JvmStatic
        fun newBluetoothChannel(macAddress: String, bluetoothAdapter: BluetoothAdapter, extraInfo: Map<ExtraInfoKey, String>): Channel {
            return Channel(ChannelType.Bluetooth, macAddress, extraInfo, bluetoothAdapter)
        }

        @JvmStatic
        fun newBluetoothLowEnergyChannel(macAddress: String, bluetoothAdapter: BluetoothAdapter, extraInfo: Map<ExtraInfoKey, String>): Channel {
            return Channel(ChannelType.BluetoothLowEnergy, macAddress, extraInfo, bluetoothAdapter)
        }

        @JvmStatic
        fun newWifiChannel(ipAddress: String, extraInfo: Map<ExtraInfoKey, String>): Channel {
            return Channel(ChannelType.Wifi, ipAddress, extraInfo, null)
        }
    }
}
