// Stand-in for the JieLi stream SDK's command link (stubs/, written for this project, not the vendor's
// code): one TCP connection to the standard camera board, port 2222, with text lines in UTF-8 whose
// fields are separated by tabs.
//   phone -> board:  get <type> <cmd>                   a status request
//                    set <type> <cmd> <p1> [<p2>]       a command
//   board -> phone:  <type> <cmd> <param0> <param1> ... the reply to either, or a notice of the board's own
// type "1" is the camera, "3" the flight controller. The board's address is the device.host system
// property, else 192.168.1.1.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.util.Dbug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CommandHub {
    private static final String TAG = "CommandHub";
    public static final int PORT = 2222;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static CommandHub sInstance;

    private Socket mSocket;
    private BufferedReader mReader;
    private OutputStream mOut;
    /** Lines go out on this thread, so callers on the UI thread never touch the network. */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "CommandHub-send");
            t.setDaemon(true);
            return t;
        }
    });

    public static synchronized CommandHub getInstance() {
        if (sInstance == null) {
            sInstance = new CommandHub();
        }
        return sInstance;
    }

    public static String getDeviceHost() {
        return System.getProperty("device.host", "192.168.1.1");
    }

    /** Opens the link; true when it is up. Blocks up to 3 s: call it off the UI thread. */
    public boolean connect() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(getDeviceHost(), PORT), 3000);
            synchronized (this) {
                mSocket = socket;
                mReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
                mOut = socket.getOutputStream();
            }
            return true;
        } catch (IOException e) {
            Dbug.e(TAG, "connect " + getDeviceHost() + ":" + PORT + " failed: " + e.getMessage());
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    public synchronized boolean isActive() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    /** The next reply or notice from the board; blocks; null once the link is closed. */
    public StateInfo receive() throws IOException {
        BufferedReader reader;
        synchronized (this) {
            reader = mReader;
        }
        if (reader == null) {
            return null;
        }
        String line;
        while ((line = reader.readLine()) != null) {
            String[] f = line.split("\t", -1);
            if (f.length >= 2) {
                return new StateInfo(f[0], f[1], Arrays.copyOfRange(f, 2, f.length));
            }
        }
        return null;
    }

    public void close() {
        Socket socket;
        synchronized (this) {
            socket = mSocket;
            mSocket = null;
            mReader = null;
            mOut = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void requestStatus(String type, String cmd) {
        send("get\t" + type + "\t" + cmd);
    }

    public void sendCommand(String type, String cmd, String param) {
        send("set\t" + type + "\t" + cmd + "\t" + param);
    }

    public void sendCommand(String type, String cmd, String param1, String param2) {
        send("set\t" + type + "\t" + cmd + "\t" + param1 + "\t" + param2);
    }

    private void send(final String line) {
        final OutputStream out;
        synchronized (this) {
            out = mOut;
        }
        if (out == null) {
            Dbug.w(TAG, "not connected, dropped: " + line);
            return;
        }
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (out) {
                        out.write((line + "\n").getBytes(UTF8));
                        out.flush();
                    }
                } catch (IOException e) {
                    Dbug.e(TAG, "send failed: " + e.getMessage());
                }
            }
        });
    }
}
