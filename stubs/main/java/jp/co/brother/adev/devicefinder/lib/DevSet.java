/*
 * Part of the stand-in for the printer maker's device-finder library (see DeviceFinder): one
 * device that answered discovery.
 */
package jp.co.brother.adev.devicefinder.lib;

public class DevSet {
    private final String ip;

    public DevSet(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}
