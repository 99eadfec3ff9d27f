package com.fh.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi connection.
 */
public class WLANCfg {
    private WifiManager mWifiManager;

    public WLANCfg(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * SSID of the joined network as WifiInfo reports it: quoted ("\"name\"") for a UTF-8 name, and
     * "<unknown ssid>" when none is joined.
     */
    public String getSSID() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info.getSSID();
    }
}
