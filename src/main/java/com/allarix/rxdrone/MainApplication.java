/*
 * Keeps a single process-wide instance reachable through getApplication() once onCreate has run.
 * It holds the plain fields the screens and services share: SD-card presence, the HD board's
 * description and settings, the last state of each stream, the browse-mode flag and the standard
 * board's UUID. sendCommandToService wraps a command number and an optional address in an Intent
 * for the HD CommunicationService.
 */
package com.allarix.rxdrone;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.allarix.bean.DeviceDesc;
import com.allarix.bean.DeviceSettingInfo;
import com.allarix.service.hdservice.CommunicationService;
import com.fh.util.ClientManager;

/**
 * The application: holds the state the screens share (SD card, device description and settings,
 * last stream states, device UUID) and starts the HD communication service.
 */
public class MainApplication extends Application {
    /**
     * Set in onCreate; it is null until the framework creates the application, so static callers
     * must not run before then.
     */
    private static MainApplication sApplication;
    public static String language;

    private boolean isSdcardExist;
    private DeviceDesc mDeviceDesc;
    /**
     * One instance for the life of the process. saveDeviceInfo changes its fields in place instead
     * of replacing it, so any reference handed out earlier stays current.
     */
    private final DeviceSettingInfo mDeviceSettingInfo = new DeviceSettingInfo();
    private boolean frontLastState;
    private boolean rearLastState;
    private boolean allowEnterBrowseMode;
    /**
     * Filled from the standard board's UUID reply by its CommunicationService; null until that
     * reply arrives.
     */
    private String mDeviceUUID;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    public static MainApplication getApplication() {
        return sApplication;
    }

    public void setSdcardExist(boolean exist) {
        isSdcardExist = exist;
    }

    public boolean isSdcardExist() {
        return isSdcardExist;
    }

    public void showToastLong(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).show();
    }

    public void showToastShort(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Without an address the service connects to the Wi-Fi gateway.
     */
    public void sendCommandToService(int cmd) {
        sendCommandToService(cmd, null);
    }

    /**
     * A null or empty ip is left out of the Intent, so the service falls back to the Wi-Fi
     * gateway. startService creates the service if it is not running and then delivers cmd through
     * onStartCommand.
     */
    public void sendCommandToService(int cmd, String ip) {
        Intent service = new Intent(getApplicationContext(), CommunicationService.class);
        service.putExtra("service_command", cmd);
        if (!TextUtils.isEmpty(ip)) {
            service.putExtra("connect_ip", ip);
        }
        startService(service);
    }

    public String getAppVersion() {
        try {
            // Returns null when the package lookup fails, so callers have to cope with a missing
            // version.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public DeviceDesc getDeviceDesc() {
        return mDeviceDesc;
    }

    /**
     * Replaced by a new object on each granted access; null until the first one.
     */
    public void setDeviceDesc(DeviceDesc deviceDesc) {
        mDeviceDesc = deviceDesc;
    }

    public DeviceSettingInfo getDeviceSettingInfo() {
        return mDeviceSettingInfo;
    }

    public void closeSocket() {
        // Disconnects the same device client that the HD CommunicationService creates and listens
        // to.
        ClientManager.getClient().disconnect();
    }

    public void setFrontLastState(boolean state) {
        frontLastState = state;
    }

    public boolean getFrontLastState() {
        return frontLastState;
    }

    public void setRearLastState(boolean state) {
        rearLastState = state;
    }

    public boolean getRearLastState() {
        return rearLastState;
    }

    public void setAllowEnterBrowseMode(boolean allow) {
        allowEnterBrowseMode = allow;
    }

    public boolean isAllowEnterBrowseMode() {
        return allowEnterBrowseMode;
    }

    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    public void setDeviceUUID(String uuid) {
        mDeviceUUID = uuid;
    }
}
