package com.Util;

/**
 * A scanned Wi-Fi network as the network lists show it.
 */
public class WifiDevice {
    private String ssid;
    private String level;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
