/*
 * Runs one network printer search on a background thread while the caller waits a fixed time on a
 * latch. The thread discovers devices, drops repeated IP addresses and reads text values from each
 * device through DeviceFinder. It keeps those whose model text matches a PrinterModel name and
 * reports each one as a Wi-Fi channel to both the output list and the callback. The _isFinish flag
 * is set under the instance lock when the wait ends and stops further reports, so the caller's
 * list does not change after startSearch returns. Each instance serves one search, since its latch
 * can be released only once.
 */
package com.obvovan.sdk.lmprinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brother.adev.devicefinder.lib.DevSet;
import jp.co.brother.adev.devicefinder.lib.DeviceFinder;

public class PrinterSearcherModuleNetwork {
    private final NetworkSearchOption _option;
    private final Consumer<Channel> _callback;
    
    /**
     * Rejects a second startSearch on the same instance; it is never reset.
     */
    private boolean _isSearch = false;
    private boolean _isFinish = false;
    
    /**
     * Released only by cancelSearch, so a true result from await means a cancel and a false one
     * means a timeout. Once released it stays open, so a cancel made before startSearch ends the
     * search at once as Canceled.
     */
    final CountDownLatch _countDownLatch = new CountDownLatch(1);
    
    public PrinterSearcherModuleNetwork(NetworkSearchOption option, Consumer<Channel> callback) {
        _option = option;
        _callback = callback;
    }
    
    /**
     * Blocks the caller until the duration elapses or a cancel arrives, and until a channel
     * being reported at that moment has been handed to the callback. The discovery thread is
     * neither joined nor interrupted: it keeps running afterwards, but its later finds are
     * dropped.
     */
    public PrinterSearchError.ErrorCode startSearch(ArrayList<Channel> outputFoundChannels) {
        synchronized (this) {
            if (_isSearch) {
                return PrinterSearchError.ErrorCode.AlreadySearching;
            }
            _isSearch = true;
        }
        
        Thread searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Discovery runs on this thread inside the timed window, so a slow discover call
                // uses up part of the search duration.
                Vector<DevSet> devSets = getUniqueDevSet(_option.isTethering());
                DeviceFinder finder = new DeviceFinder();
                for (int i = 0; i < devSets.size(); i++) {
                    DevSet devSet = devSets.get(i);
                    String ipAddr = devSet.getIp();
                    String model = finder.getMibValue(ipAddr, "1.3.6.1.2.1.25.3.2.1.3.1");
                    // The trimmed text is used only for matching; modelNameForModel receives the
                    // untrimmed text.
                    String trimmedModelName = model.trim();
                    if (isBrotherPrinter(trimmedModelName)) {
                        HashMap<Channel.ExtraInfoKey, String> extraInfo = new HashMap<Channel.ExtraInfoKey, String>();
                        extraInfo.put(Channel.ExtraInfoKey.ModelName, modelNameForModel(model));
                        extraInfo.put(Channel.ExtraInfoKey.MACAddress, finder.getMibValue(ipAddr, "1.3.6.1.2.1.2.2.1.6.1"));
                        extraInfo.put(Channel.ExtraInfoKey.SerialNubmer, finder.getMibValue(ipAddr, "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.1.0"));
                        extraInfo.put(Channel.ExtraInfoKey.NodeName, finder.getMibValue(ipAddr, "1.3.6.1.4.1.1240.2.3.4.1.1.0"));
                        extraInfo.put(Channel.ExtraInfoKey.Location, finder.getMibValue(ipAddr, "1.3.6.1.2.1.1.6.0"));
                        extraInfo.put(Channel.ExtraInfoKey.IpAddress, ipAddr);
                        String isPhoenixSupport = finder.getMibValue(ipAddr, "1.3.6.1.4.1.2435.2.4.3.2435.5.39.1.0");
                        // Empty values are left out of the map, so an absent key marks a value the
                        // device did not report.
                        if (!isPhoenixSupport.isEmpty()) {
                            extraInfo.put(Channel.ExtraInfoKey.IsSecureConnectionSupported, isPhoenixSupport);
                        }
                        String isCommandSecurityEnabled = finder.getMibValue(ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.46.1.1.0");
                        if (!isCommandSecurityEnabled.isEmpty()) {
                            extraInfo.put(Channel.ExtraInfoKey.isCommandSecurityEnabled, isCommandSecurityEnabled);
                        }
                        Channel channel = Channel.newWifiChannel(ipAddr, extraInfo);
                        // Channels found after the search has finished are not reported.
                        synchronized (PrinterSearcherModuleNetwork.this) {
                            // The callback runs while this lock is held, so a slow callback also
                            // delays startSearch from returning.
                            if (!_isFinish) {
                                outputFoundChannels.add(channel);
                                _callback.accept(channel);
                            }
                        }
                    }
                }
            }
        });
        searchThread.start();
        boolean isCanceled = false;
        try {
            // Seconds become milliseconds truncated to int, so 2.5 s gives a 2500 ms wait.
            isCanceled = _countDownLatch.await((int) (_option.getSearchDurationSecond() * 1000.0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupted caller gets UnknownError, but finally still sets _isFinish before the
            // return takes effect.
            return PrinterSearchError.ErrorCode.UnknownError;
        } finally {
            // Stops the search thread from reporting further channels; a report under way ends first
            synchronized (this) {
                _isFinish = true;
            }
        }
        
        if (isCanceled) {
            return PrinterSearchError.ErrorCode.Canceled;
        } else {
            return PrinterSearchError.ErrorCode.NoError;
        }
    }
    
    public void cancelSearch() {
        _countDownLatch.countDown();
    }
    
    /**
     * Hyphens become underscores so model text such as "AB-12" can match an enum name "AB_12". The
     * test is a substring match, so any text around the model name is allowed.
     */
    private boolean isBrotherPrinter(String modelName) {
        modelName = modelName.replace("-", "_");
        for (PrinterModel m : PrinterModel.values()) {
            if (modelName.contains(modelNameWithoutResolution(m))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A name of exactly three underscore-separated parts loses its last part, so "AA_BB_CC" gives
     * "AA_BB"; any other name is used whole.
     */
    private String modelNameWithoutResolution(PrinterModel model) {
        String[] splitName = model.name().split("_");
        final int splitNumOfModelNameWithResolution = 3;
        if (splitName.length == splitNumOfModelNameWithResolution) {
            return String.join("_", Arrays.copyOfRange(splitName,0, splitName.length -1));
        }
        return model.name();
    }

    /**
     * Drops the pattern's fixed leading word and the space after it where they first occur,
     * keeping any text before them; replaceFirst substitutes group 1 for the whole match. Text
     * without that word is returned unchanged.
     */
    private static String modelNameForModel(String model) {
        Pattern modelPattern = Pattern.compile("Brother (.*)");
        Matcher modelMatcher = modelPattern.matcher(model);
        if (modelMatcher.find()) {
            return modelMatcher.replaceFirst("$1");
        } else {
            return model;
        }
    }
    
    /**
     * Keeps the first DevSet seen for each IP address, in discovery order; every find is compared
     * with all kept entries.
     */
    private static Vector<DevSet> getUniqueDevSet(boolean tethering) {
        DeviceFinder finder = new DeviceFinder();
        Vector<DevSet> devSets = finder.discoverDevice(tethering);
        Vector<DevSet> uniqueDevSet = new Vector<DevSet>();
        for (int i = 0; i < devSets.size(); i++) {
            DevSet devSet = devSets.get(i);
            boolean isExist = false;
            for (int j = 0; j < uniqueDevSet.size(); j++) {
                DevSet uniqDevSet = uniqueDevSet.get(j);
                if (uniqDevSet.getIp().equals(devSet.getIp())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                uniqueDevSet.add(devSet);
            }
        }
        return uniqueDevSet;
    }
}
