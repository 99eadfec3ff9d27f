package com.Util;

/**
 * A scanned Wi-Fi network as the network lists show it. Two devices with the same SSID are equal.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WifiDevice)) {
            return false;
        }
        String other = ((WifiDevice) o).ssid;
        return ssid == null ? other == null : ssid.equals(other);
    }

    @Override
    public int hashCode() {
        return ssid == null ? 0 : ssid.hashCode();
    }
}
