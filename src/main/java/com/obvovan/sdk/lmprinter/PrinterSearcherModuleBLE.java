/*
 * Runs one Bluetooth LE scan for a set time and turns each newly seen device into a BLE Channel.
 * Each new Channel is appended to the caller's list and passed to the callback. startSearch blocks
 * on a one-count latch that cancelSearch releases, so a cancel has to come from another thread.
 * Once the wait ends, by timeout, cancel or interrupt, the finish flag is raised and the scan is
 * stopped. A lock on the set of seen addresses covers both result handling and that flag, so no
 * channel is added after the search has finished.
 */
package com.obvovan.sdk.lmprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class PrinterSearcherModuleBLE {
    private final BluetoothAdapter _bluetoothAdapter;
    private final double _searchDurationSecond;
    private final Consumer<Channel> _callback;
    
    /**
     * Guarded by the lock on this instance and never cleared, so a second startSearch on the same
     * instance returns AlreadySearching.
     */
    private boolean _isSearch = false;
    /**
     * Read and written only under the lock on foundAddresses, so a scan result either finishes
     * before the search ends or is dropped.
     */
    private boolean _isFinish = false;
    
    /**
     * Each instance serves a single search, as in PrinterSearcherModuleNetwork.
     */
    final CountDownLatch _countDownLatch = new CountDownLatch(1);
    
    public PrinterSearcherModuleBLE(Context context, BluetoothAdapter bluetoothAdapter, double searchDurationSecond, Consumer<Channel> callback) {
        _bluetoothAdapter = bluetoothAdapter;
        _searchDurationSecond = searchDurationSecond;
        _callback = callback;
    }
    
    /**
     * Scans until the duration elapses or a cancel arrives. Each device is reported once, the
     * first time its address is seen.
     */
    public PrinterSearchError.ErrorCode startSearch(ArrayList<Channel> outputFoundChannels) {
        synchronized (this) {
            // The check and the set share one lock, so of two threads calling at once only one
            // goes on to scan.
            if (_isSearch) {
                return PrinterSearchError.ErrorCode.AlreadySearching;
            }
            _isSearch = true;
        }
        
        // Shared by the scan callback's invocations. add returns false for an address already
        // present, which filters out repeats.
        final HashSet<String> foundAddresses = new HashSet<String>();
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                synchronized (foundAddresses) {
                    // Example: results for addresses 01, 02 and 01 give two channels, and the
                    // third result returns here.
                    if (_isFinish || !foundAddresses.add(device.getAddress())) {
                        return;
                    }
                    ScanRecord record = result.getScanRecord();
                    HashMap<Channel.ExtraInfoKey, String> extraInfo = new HashMap<Channel.ExtraInfoKey, String>();
                    // Prefers the name in the advertisement's scan record and falls back to the
                    // device's own name when there is no record.
                    extraInfo.put(Channel.ExtraInfoKey.ModelName, record != null ? record.getDeviceName() : device.getName());
                    Channel channel = Channel.newBluetoothLowEnergyChannel(device.getAddress(), _bluetoothAdapter, extraInfo);
                    // Appended under the lock, so the caller's list follows the order in which
                    // addresses were first seen.
                    outputFoundChannels.add(channel);
                    // The callback runs inside the lock, so a slow callback delays later results
                    // and also the point where the search is marked finished.
                    _callback.accept(channel);
                }
            }
        };
        BluetoothLeScanner scanner = _bluetoothAdapter.getBluetoothLeScanner();
        // Scans with default settings and no filters, so every advertising device is reported.
        scanner.startScan(scanCallback);
        boolean isCanceled = false;
        try {
            // await returns true when the latch is released by a cancel and false when the time
            // runs out; 2.5 seconds becomes 2500 ms.
            isCanceled = _countDownLatch.await((int) (_searchDurationSecond * 1000.0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The finally block below still runs on this path, so the scan is stopped after an
            // interrupt as well.
            return PrinterSearchError.ErrorCode.UnknownError;
        } finally {
            synchronized (foundAddresses) {
                // Raised under the same lock as the duplicate check, so a result already being
                // handled completes first and any later result is ignored.
                _isFinish = true;
            }
            scanner.stopScan(scanCallback);
        }
        
        // true only when cancelSearch released the latch before the duration ended.
        if (isCanceled) {
            return PrinterSearchError.ErrorCode.Canceled;
        } else {
            return PrinterSearchError.ErrorCode.NoError;
        }
    }
    
    public void cancelSearch() {
        // The latch counts from one, so only the first call has an effect. A call made before
        // startSearch makes the next search return Canceled at once.
        _countDownLatch.countDown();
    }
}
