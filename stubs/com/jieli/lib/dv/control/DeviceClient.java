// Stand-in for the JieLi DV-control SDK's device client (stubs/, written for this project, not the
// vendor's code). It keeps one TCP link to the camera board at System.getProperty("device.host", ip).
// Both directions carry one JSON object per line: requests are RequestCmd.toJson()
// ({"topic","op","params"}), and everything the board sends is a NotifyInfo ({"topic","errorType",
// "params"}). Requests are written on a background thread; SendResponse, notifications and state
// changes are delivered on the main thread.
package com.jieli.lib.dv.control;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Constants;
import com.jieli.lib.dv.control.utils.Topic;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DeviceClient {
    /** The board sends a keep-alive every few seconds; this long without any line is a timeout. */
    private static final int KEEP_ALIVE_TIMEOUT_MS = 10000;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final List<OnConnectStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<OnNotifyListener> notifyListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DeviceClient-send");
            t.setDaemon(true);
            return t;
        }
    });
    private volatile Socket socket;
    private volatile Writer writer;
    private volatile boolean connecting;
    private String address;

    /** Opens the link to the board in the background; does nothing while connected or connecting. */
    public synchronized void create(String ip, final int port) {
        if (connecting || isConnected()) {
            return;
        }
        connecting = true;
        address = ip;
        final String host = System.getProperty("device.host", ip);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(host, port);
            }
        }, "DeviceClient-read");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop(String host, int port) {
        Socket s = new Socket();
        boolean linked = false;
        int endState = Constants.DEVICE_STATE_DISCONNECTED;
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(KEEP_ALIVE_TIMEOUT_MS);
            writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            socket = s;
            linked = true;
            connecting = false;
            postState(Constants.DEVICE_STATE_CONNECTED);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    postNotify(NotifyInfo.fromJson(line));
                } catch (JSONException e) {
                    System.err.println("DeviceClient: bad line from device: " + line);
                }
            }
        } catch (SocketTimeoutException e) {
            endState = Constants.DEVICE_STATE_UDP_TIMEOUT;
        } catch (IOException e) {
            endState = Constants.DEVICE_STATE_EXCEPTION;
        }
        connecting = false;
        // A link closed by disconnect() has already reported its state.
        if (close(s) || !linked) {
            postState(endState);
        }
    }

    /** Closes s; true if it was the current link. */
    private synchronized boolean close(Socket s) {
        boolean current = socket == s;
        if (current) {
            socket = null;
            writer = null;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        return current;
    }

    /** Closes the link; the listeners get DEVICE_STATE_DISCONNECTED. */
    public void disconnect() {
        Socket s = socket;
        if (s != null && close(s)) {
            postState(Constants.DEVICE_STATE_DISCONNECTED);
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** The address the app gave to create(), or null before that. */
    public String getAddress() {
        return address;
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        stateListeners.remove(listener);
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        if (!notifyListeners.contains(listener)) {
            notifyListeners.add(listener);
        }
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        notifyListeners.remove(listener);
    }

    public void tryToAccessDevice(String appVersion, SendResponse response) {
        send(cmd(Topic.APP_ACCESS, "PUT", "ver", appVersion), response);
    }

    public void tryToRequestRecordState(SendResponse response) {
        send(cmd(Topic.VIDEO_CTRL, "GET"), response);
    }

    public void tryToGet(RequestCmd cmd, SendResponse response) {
        send(cmd, response);
    }

    /** cameraType 1 lists the front camera's files, 2 the rear's. */
    public void tryToRequestMediaFiles(int cameraType, SendResponse response) {
        send(cmd(cameraType == 2 ? Topic.BEHIND_MEDIA_FILES_LIST : Topic.FORWARD_MEDIA_FILES_LIST, "GET"), response);
    }

    public void tryToSetTimeWatermark(boolean on, SendResponse response) {
        send(cmd(Topic.TIME_WATERMARK, "PUT", "status", on ? "1" : "0"), response);
    }

    /** The board answers with OPEN_RT_STREAM (front, cameraType 1) or OPEN_PULL_RT_STREAM (rear). */
    public void tryToOpenRTStream(int cameraType, int format, int width, int height, int fps, SendResponse response) {
        SettingCmd cmd = cmd(cameraType == 2 ? Topic.OPEN_PULL_RT_STREAM : Topic.OPEN_RT_STREAM, "PUT",
                "format", String.valueOf(format));
        cmd.setParams("w", String.valueOf(width));
        cmd.setParams("h", String.valueOf(height));
        cmd.setParams("fps", String.valueOf(fps));
        send(cmd, response);
    }

    public void tryToCloseRTStream(int cameraType, SendResponse response) {
        send(cmd(cameraType == 2 ? Topic.CLOSE_PULL_RT_STREAM : Topic.CLOSE_RT_STREAM, "PUT"), response);
    }

    /** open true starts recording on the board's SD card, false stops it. */
    public void tryToRecordVideo(boolean open, SendResponse response) {
        send(cmd(Topic.VIDEO_CTRL, "PUT", "status", open ? "1" : "0"), response);
    }

    public void tryToTakePhoto(SendResponse response) {
        send(cmd(Topic.PHOTO_CTRL, "PUT"), response);
    }

    /** Starts (open true) or stops projecting the phone's screen to the board. */
    public void tryToScreenShotTask(boolean open, int width, int height, int fps, SendResponse response) {
        SettingCmd cmd = cmd(Topic.PROJECTION_STATUS, "PUT", "status", open ? "1" : "0");
        cmd.setParams("w", String.valueOf(width));
        cmd.setParams("h", String.valueOf(height));
        cmd.setParams("fps", String.valueOf(fps));
        send(cmd, response);
    }

    /** Asks the board to keep the current loop-recording segment. */
    public void tryToSaveCycVideo(SendResponse response) {
        send(cmd(Topic.VIDEO_CYC_SAVEFILE, "PUT"), response);
    }

    private static SettingCmd cmd(String topic, String operation, String... keyValues) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(topic);
        cmd.setOperation(operation);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            cmd.setParams(keyValues[i], keyValues[i + 1]);
        }
        return cmd;
    }

    private void send(final RequestCmd cmd, final SendResponse response) {
        final String line = cmd.toJson();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                Writer w = writer;
                if (w != null) {
                    try {
                        synchronized (w) {
                            w.write(line + "\n");
                            w.flush();
                        }
                        code = 1;
                    } catch (IOException e) {
                        postState(Constants.DEVICE_STATE_UDP_EXCEPTION);
                    }
                }
                final int result = code;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        response.onResponse(result);
                    }
                });
            }
        });
    }

    private void postState(final int state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectStateListener l : stateListeners) {
                    l.onStateChanged(state);
                }
            }
        });
    }

    private void postNotify(final NotifyInfo info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnNotifyListener l : notifyListeners) {
                    l.onNotify(info);
                }
            }
        });
    }
}
