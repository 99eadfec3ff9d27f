/*
 * onStartCommand starts one background link thread for command 1, unless a link thread is alive or
 * CommandHub reports an active link. The thread connects, broadcasts success or a connection
 * error, asks for the SD-card, version and UUID status, then reads StateInfo messages until
 * receive returns null or throws. Each message goes through dispatch, which records the first
 * parameter in CommandManager and passes it on as a broadcast, a preference or the application's
 * UUID. When reading stops, the hub is closed and a disconnect broadcast is sent.
 */
package com.allarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.allarix.rxdrone.MainApplication;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.micro.util.CommandManager;
import com.micro.util.PreferencesHelper;

import java.io.IOException;

/**
 * The link to the standard camera board. Command 1 ("service_command") opens it through CommandHub
 * on a background thread, which then turns every reply and notice of the board into the
 * com.jieli.dvflying_* broadcasts the screens listen for, and keeps each status value in
 * CommandManager.
 */
public class CommunicationService extends Service {
    private static final String TAG = "CommunicationService";
    private static final int SERVICE_CMD_INIT_SOCKET = 1;
    /** The board's SD-card state ({"1"|"0", message}), version text and UUID. */
    private static final String CMD_SDCARD = "0008";
    private static final String CMD_VERSION = "0002";
    private static final String CMD_UUID = "0003";
    private static final int ERROR_CONNECT_FAILED = 1;
    private static final String ACTION_PREFIX = "com.jieli.dvflying_";

    private Thread mLinkThread;
    /**
     * Last SD-card parameter seen; null until the first reply, so only a change from "0" to "1"
     * triggers sdcard_online, never the first reply.
     */
    private String mSdcardState;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra (-1) or any other command is ignored; START_NOT_STICKY means the system
        // does not restart the service by itself after killing it.
        if (intent.getIntExtra("service_command", -1) == SERVICE_CMD_INIT_SOCKET) {
            initSocket();
        }
        return START_NOT_STICKY;
    }

    /**
     * synchronized so that two quick start commands cannot both find no thread and open two links.
     */
    private synchronized void initSocket() {
        if ((mLinkThread != null && mLinkThread.isAlive()) || CommandHub.getInstance().isActive()) {
            return;
        }
        mLinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink();
            }
        }, "CommunicationService-link");
        mLinkThread.start();
    }

    private void runLink() {
        CommandHub hub = CommandHub.getInstance();
        // On failure no status is requested and the thread ends; a later command 1 can retry
        // because the dead thread no longer blocks initSocket.
        if (!hub.connect()) {
            Intent intent = new Intent(ACTION_PREFIX + "device_connection_error");
            intent.putExtra("device_connection_error", ERROR_CONNECT_FAILED);
            sendBroadcast(intent);
            return;
        }
        sendBroadcast(new Intent(ACTION_PREFIX + "init_ctp_socket_success"));
        // The three requests go out before the read loop, so their replies arrive through dispatch
        // like any other notice.
        hub.requestStatus("1", CMD_SDCARD);
        hub.requestStatus("1", CMD_VERSION);
        hub.requestStatus("1", CMD_UUID);
        try {
            StateInfo info;
            while ((info = hub.receive()) != null) {
                dispatch(info);
            }
        } catch (IOException e) {
            Dbug.e(TAG, "link lost: " + e.getMessage());
        }
        // Reached both when receive returns null and after an IOException, so the hub is closed
        // however the loop ended.
        hub.close();
        sendBroadcast(new Intent(ACTION_PREFIX + "device_wifi_disconnect"));
    }

    private void dispatch(StateInfo info) {
        String cmd = info.getCmdNumber();
        String[] params = info.getParam();
        // A message without parameters is stored and broadcast with a null first parameter.
        String param1 = params.length > 0 ? params[0] : null;
        CommandManager.getInstance().setDeviceStatus(cmd, param1);
        // Type "3" is tested before the command number, so a type 3 message is always sent as
        // flying_data, even for 0008, 0002 or 0003.
        if ("3".equals(info.getType())) {
            broadcast("flying_data", "special_state", info);
        } else if (CMD_SDCARD.equals(cmd)) {
            broadcast("sdcard_state", "sdcard_state", info);
            // For the replies "0" then "1", sdcard_online is sent once; "1" followed by "1" sends
            // nothing extra.
            if ("1".equals(param1) && "0".equals(mSdcardState)) {
                sendBroadcast(new Intent(ACTION_PREFIX + "sdcard_online"));
            }
            mSdcardState = param1;
        } else if (CMD_VERSION.equals(cmd)) {
            PreferencesHelper.getSharedPreferences(this).edit().putString("device_version_msg", param1).apply();
        } else if (CMD_UUID.equals(cmd)) {
            ((MainApplication) getApplication()).setDeviceUUID(param1);
        } else if (cmd.startsWith("0")) {
            // Any other command starting with "0" is broadcast as special data; all remaining
            // commands go out as generic data.
            broadcast("special_data", "special_state", info);
        } else {
            broadcast("generic_data", "generic_state", info);
        }
    }

    private void broadcast(String action, String key, StateInfo info) {
        Intent intent = new Intent(ACTION_PREFIX + action);
        intent.putExtra(key, info);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Closes the shared hub; the link thread is neither interrupted nor joined here.
        CommandHub.getInstance().close();
        super.onDestroy();
    }
}
