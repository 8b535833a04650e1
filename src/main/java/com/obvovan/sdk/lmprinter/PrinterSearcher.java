/*
 * Finds printers over USB, classic Bluetooth, BLE and the network, and wraps each find as a
 * Channel inside a PrinterSearchResult whose error code tells why the list may be empty. USB and
 * Bluetooth searches return at once from current system state. BLE and network searches block the
 * caller inside a lock on the class while a per-search module runs. The matching cancel methods
 * reach that module through a volatile field without taking the lock. USB permission is asked for
 * asynchronously: the first search without access sends the request and reports NotPermitted, and
 * a later search sees the granted access.
 */
package com.obvovan.sdk.lmprinter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;

import com.obvovan.ptouch.sdk.connection.UsbConnection;
import com.obvovan.ptouch.sdk.connection.UsbConnectionSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class PrinterSearcher {
    
    /**
     * The same action string builds both the PendingIntent and the receiver's IntentFilter, so the
     * two must stay equal or the receiver never fires and the pending flag is never cleared.
     */
    static final String GET_USB_PERMISSION = "com.obvovan.sdk.lmprinter.GET_USB_PERMISSION";
    
    /**
     * Set while a USB permission request is pending, so repeated searches do not stack requests.
     * The receiver clears it and unregisters itself when the permission broadcast arrives, whether
     * access was granted or not. Both sides lock the receiver.
     */
    static boolean _isUSBPermissionIntentOpened = false;
    
    /**
     * One shared receiver, registered only while a permission request is pending; inside
     * onReceive, this is the receiver itself, so its lock is the same one startUSBSearch takes.
     */
    private static final BroadcastReceiver _UsbReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored and leaves the receiver registered.
            if (GET_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    _isUSBPermissionIntentOpened = false;
                }
                // Unregistering here pairs with the registration in startUSBSearch, so the next
                // search that lacks permission can register again.
                context.unregisterReceiver(this);
            }
        }
    };
    
    /**
     * Looks only at the single device that UsbConnection picks. It returns an empty NoError result
     * when none is attached, an empty NotPermitted result when access is missing, or one channel
     * when access is already held.
     */
    public static PrinterSearchResult startUSBSearch(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbConnectionSetting.setUsbManager(usbManager);
        UsbDevice usbDevice = UsbConnection.getUsbDevice(usbManager);
        if (usbDevice == null) {
            // A missing device is not an error here: callers get NoError with an empty list.
            return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.NoError), new ArrayList<>());
        } else if (!usbManager.hasPermission(usbDevice)) {
            synchronized (_UsbReceiver) {
                // Only a search made while no request is pending registers and asks; later ones go
                // straight to the NotPermitted result until the broadcast clears the flag.
                if (!_isUSBPermissionIntentOpened) {
                    _isUSBPermissionIntentOpened = true;
                    final Intent myIntent = new Intent(GET_USB_PERMISSION);
                    PendingIntent pending = PendingIntent.getBroadcast(context, 0, myIntent,PendingIntent.FLAG_IMMUTABLE);
                    // The receiver is registered before requestPermission is called, so the result
                    // broadcast cannot arrive before anything is listening for it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13 requires the export flag to be set when registering the receiver
                        context.registerReceiver(_UsbReceiver, new IntentFilter(GET_USB_PERMISSION), Context.RECEIVER_EXPORTED);
                    } else {
                        context.registerReceiver(_UsbReceiver, new IntentFilter(GET_USB_PERMISSION));
                    }
                    usbManager.requestPermission(usbDevice, pending);
                }
            }
            // Returned without waiting for the user's answer, so the caller must search again
            // afterwards to get the channel.
            return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.NotPermitted), new ArrayList<>());
        } else {
            // Model and serial come from the USB device, but the channel itself is built from the
            // manager alone.
            HashMap<Channel.ExtraInfoKey, String> extraInfo = new HashMap<Channel.ExtraInfoKey, String>();
            extraInfo.put(Channel.ExtraInfoKey.ModelName, usbDevice.getProductName());
            extraInfo.put(Channel.ExtraInfoKey.SerialNubmer, usbDevice.getSerialNumber());
            Channel channel = Channel.newUsbChannel(usbManager, extraInfo);
            ArrayList<Channel> foundChannels = new ArrayList<>();
            foundChannels.add(channel);
            return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.NoError), foundChannels);
        }
    }
    
    /**
     * Lists bonded devices that are not LE-only as channels; no discovery scan is run. A missing
     * runtime permission gives an empty NotPermitted result before the adapter is touched, and
     * below API level M no permission is checked.
     */
    public static PrinterSearchResult startBluetoothSearch(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.NotPermitted), new ArrayList<>());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.NotPermitted), new ArrayList<>());
            }
        }
        // A null adapter means the device has no Bluetooth and is reported as
        // InterfaceUnsupported; an adapter that is switched off gives InterfaceInactive.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.InterfaceInactive), new ArrayList<>());
            } else {
                List<BluetoothDevice> pairedDevices = getPairedBluetoothDevice(bluetoothAdapter);
                ArrayList<Channel> foundChannels = new ArrayList<Channel>();
                if (pairedDevices.size() > 0) {
                    //Loop through paired devices
                    for (BluetoothDevice device : pairedDevices) {
                        HashMap<Channel.ExtraInfoKey, String> extraInfo = new HashMap<Channel.ExtraInfoKey, String>();
                        String modelName = device.getName();
                        //Insert "i" before the underscore of these Bluetooth names to form the model name.
                        if (modelName != null && (modelName.contains("MW-145MF_") || modelName.contains("MW-260MF_"))) {
                            // modelName is non-null here and contains an underscore, so index is
                            // never -1; the "i" lands just before the first underscore and the
                            // rest of the name is kept.
                            int index = modelName.indexOf("_");
                            modelName = modelName.substring(0, index) + "i" + modelName.substring(index);
                        }
                        extraInfo.put(Channel.ExtraInfoKey.ModelName, modelName);
                        // getAlias exists from API level R, so on older systems the map simply has
                        // no BluetoothAlias key.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            extraInfo.put(Channel.ExtraInfoKey.BluetoothAlias, device.getAlias());
                        }
                        Channel channel = Channel.newBluetoothChannel(device.getAddress(), bluetoothAdapter, extraInfo);
                        foundChannels.add(channel);
                    }
                }
                // NoError is returned even when no paired device qualifies.
                return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.NoError), foundChannels);
            }
        } else {
            return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.InterfaceUnsupported), new ArrayList<>());
        }
    }
    
    /**
     * Non-null only while a BLE search runs; volatile because cancelBLESearch reads it without the
     * lock.
     */
    private static volatile PrinterSearcherModuleBLE _bleModule = null;
    
    /**
     * Blocks until the module's startSearch returns, then returns the channels it collected with
     * its error code; callback is handed to the module. Permission, adapter and busy checks each
     * return an empty result with their own code before any module is made.
     */
    public static PrinterSearchResult startBLESearch(Context context, BLESearchOption option, Consumer<Channel> callback) {
        ArrayList<Channel> foundChannels = new ArrayList<>();
        PrinterSearchError.ErrorCode resultError = PrinterSearchError.ErrorCode.UnknownError;
        // The class lock is held until the search returns, so a BLE or network search started on
        // another thread waits here until this one ends.
        synchronized (PrinterSearcher.class) {
            if (_bleModule == null) {
                ArrayList<String> needPermission = needBLEPermissions();
                for (String p : needPermission) {
                    if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                        return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.NotPermitted), new ArrayList<>());
                    }
                }
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    if (!bluetoothAdapter.isEnabled()) {
                        return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.InterfaceInactive), new ArrayList<>());
                    } else {
                        _bleModule = new PrinterSearcherModuleBLE(context, bluetoothAdapter, option.getSearchDurationSecond(), callback);
                        resultError = _bleModule.startSearch(foundChannels);
                        // Cleared so a later search can start and a late cancel finds nothing to
                        // act on.
                        _bleModule = null;
                    }
                } else {
                    return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.InterfaceUnsupported), new ArrayList<>());
                }
            } else {
                return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.AlreadySearching), new ArrayList<>());
            }
        }
        // Reached only after a module search, so the code returned is the module's own.
        return new PrinterSearchResult(new PrinterSearchError(resultError), foundChannels);
    }
    
    /**
     * Meant to be called from another thread while startBLESearch blocks. The field is copied to a
     * local so a search ending between the check and the call cannot turn it null. Does nothing
     * when no search runs.
     */
    public static void cancelBLESearch() {
        PrinterSearcherModuleBLE bleModule = _bleModule;
        if (bleModule != null) {
            bleModule.cancelSearch();
        }
    }
    
    /**
     * Same role as _bleModule, for network searches.
     */
    private static volatile PrinterSearcherModuleNetwork _networkModule = null;
    
    /**
     * Network counterpart of startBLESearch with no permission or adapter checks; the module
     * blocks for the option's search duration or until cancelNetworkSearch is called.
     */
    public static PrinterSearchResult startNetworkSearch(Context context, NetworkSearchOption option, Consumer<Channel> callback) {
        ArrayList<Channel> foundChannels = new ArrayList<>();
        PrinterSearchError.ErrorCode resultError = PrinterSearchError.ErrorCode.UnknownError;
        synchronized (PrinterSearcher.class) {
            if (_networkModule == null) {
                _networkModule = new PrinterSearcherModuleNetwork(option, callback);
                resultError = _networkModule.startSearch(foundChannels);
                _networkModule = null;
            } else {
                return new PrinterSearchResult(new PrinterSearchError(PrinterSearchError.ErrorCode.AlreadySearching), new ArrayList<>());
            }
        }
        return new PrinterSearchResult(new PrinterSearchError(resultError), foundChannels);
    }
    
    /**
     * The module counts down its latch, which makes the blocked startNetworkSearch return
     * Canceled.
     */
    public static void cancelNetworkSearch() {
        PrinterSearcherModuleNetwork networkModule = _networkModule;
        if (networkModule != null) {
            networkModule.cancelSearch();
        }
    }
    
    /**
     * Scan and connect permissions are needed from API level S, both location permissions from M
     * through R, and none below M, where the loop in startBLESearch checks nothing.
     */
    private static ArrayList<String> needBLEPermissions() {
        ArrayList<String> needPermission = new ArrayList<String>();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needPermission.add(Manifest.permission.BLUETOOTH_SCAN);
            needPermission.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
            needPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return needPermission;
    }
    
    /**
     * Keeps every bonded device except LE-only ones, so classic and dual-mode devices stay. A null
     * or empty bonded set gives an empty list, never null.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private static List<BluetoothDevice> getPairedBluetoothDevice(BluetoothAdapter adapter) {
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() != 0) {
            List<BluetoothDevice> deviceCandidates = new ArrayList<BluetoothDevice>();
            
            for (BluetoothDevice device : pairedDevices) {
                //Skip LE-only devices.
                if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    deviceCandidates.add(device);
                }
            }
            
            return deviceCandidates;
        }
        return new ArrayList<BluetoothDevice>();
    }
}
