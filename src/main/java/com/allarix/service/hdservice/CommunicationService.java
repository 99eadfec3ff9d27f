/*
 * Registers one notify listener with the shared device client from onCreate to onDestroy. On
 * command 1 it creates the client at connect_ip, or else at the Wi-Fi gateway, on port 3333. A
 * successful APP_ACCESS notice copies the board's reply into MainApplication's DeviceDesc,
 * DeviceSettingInfo and SD-card flag. Projection and emergency-video notices become
 * com.jieli.dv.running2_* broadcasts, and other topics are ignored.
 */
package com.allarix.service.hdservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.allarix.bean.DeviceDesc;
import com.allarix.bean.DeviceSettingInfo;
import com.allarix.rxdrone.MainApplication;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Topic;

import java.util.Map;

/**
 * Connects the HD camera board's device client (service_command 1, at connect_ip or else at the
 * Wi-Fi gateway), keeps the board's description in MainApplication once access is granted, and turns
 * the board's projection and emergency-video notifications into the com.jieli.dv.running2_* broadcasts.
 */
public class CommunicationService extends Service {
    private static final String TAG = "HdCommunicationService";
    private static final int SERVICE_CMD_INIT_SOCKET = 1;
    private static final int DEVICE_PORT = 3333;

    private final OnNotifyListener onNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo data) {
            Map<String, String> params = data.getParams();
            switch (data.getTopic()) {
                case Topic.APP_ACCESS:
                    // A refused access (non-zero error type) leaves the earlier description and
                    // settings as they were.
                    if (data.getErrorType() == 0) {
                        saveDeviceInfo(params);
                    }
                    break;
                case Topic.PROJECTION_STATUS:
                    Intent projection = new Intent("com.jieli.dv.running2_projection_status");
                    // Status "1" maps to true; any other value, or no value at all, maps to false.
                    projection.putExtra("projection_status", "1".equals(params.get("status")));
                    sendBroadcast(projection);
                    break;
                case Topic.EMERGENCY_VIDEO_STATE:
                    Intent video = new Intent("com.jieli.dv.running2_emergency_video_state");
                    // A missing or non-numeric status is sent as -1. The error code extra is only
                    // added on failure, so its absence means the board reported no error.
                    video.putExtra("video_state", toInt(params.get("status"), -1));
                    if (data.getErrorType() != 0) {
                        video.putExtra("error_code", data.getErrorType());
                    }
                    sendBroadcast(video);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per service instance rather than per command, so repeated start commands
        // never add the listener twice.
        ClientManager.getClient().registerNotifyListener(onNotifyListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default here is 0, so a missing extra is ignored like any command other than 1.
        if (intent.getIntExtra("service_command", 0) == SERVICE_CMD_INIT_SOCKET) {
            String ip = intent.getStringExtra("connect_ip");
            if (TextUtils.isEmpty(ip)) {
                // The gateway is an int in the platform's byte order; formatIpAddress turns it
                // into dotted text.
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                ip = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
            }
            Dbug.i(TAG, "connect device " + ip);
            ClientManager.getClient().create(ip, DEVICE_PORT);
        }
        return START_NOT_STICKY;
    }

    private void saveDeviceInfo(Map<String, String> params) {
        MainApplication app = MainApplication.getApplication();
        DeviceDesc desc = new DeviceDesc();
        desc.setFirmware_version(params.get("firmware_version"));
        // video_type and net_mode default to 1 when missing or not numeric; for net_mode that is
        // socket mode as DeviceDesc defines it.
        desc.setVideoType(toInt(params.get("video_type"), 1));
        desc.setNetMode(toInt(params.get("net_mode"), 1));
        app.setDeviceDesc(desc);
        DeviceSettingInfo info = app.getDeviceSettingInfo();
        // Each setting falls back to its current value, so a reply without a field keeps the
        // earlier or default one; on a first access without "front_rate", for example, the rate
        // stays 30.
        info.setCameraType(toInt(params.get("camera_type"), info.getCameraType()));
        info.setFrontRate(toInt(params.get("front_rate"), info.getFrontRate()));
        info.setFrontSampleRate(toInt(params.get("front_sample_rate"), info.getFrontSampleRate()));
        info.setRearRate(toInt(params.get("rear_rate"), info.getRearRate()));
        info.setRearSampleRate(toInt(params.get("rear_sample_rate"), info.getRearSampleRate()));
        // Only "1" counts as present; a missing field clears the flag.
        app.setSdcardExist("1".equals(params.get("sdcard")));
        Dbug.i(TAG, "access granted, firmware " + desc.getFirmware_version());
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so a missing key also
     * returns def.
     */
    private static int toInt(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered so that the shared client stops calling back into a destroyed service.
        ClientManager.getClient().unregisterNotifyListener(onNotifyListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
