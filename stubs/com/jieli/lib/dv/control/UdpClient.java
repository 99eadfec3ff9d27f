// Stand-in for the JieLi DV-control SDK's UDP setting channel (stubs/, written for this project, not
// the vendor's code): each tryToPut sends the command as one datagram holding SettingCmd.toJson() to
// System.getProperty("device.host", ip) at the port given to create().
package com.jieli.lib.dv.control;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UdpClient {
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "UdpClient-send");
            t.setDaemon(true);
            return t;
        }
    });
    private DatagramSocket socket;
    private volatile String host;
    private volatile int port;

    /** Sets where the commands go; the socket itself is opened on the first send. */
    public void create(String ip, int port) {
        this.host = System.getProperty("device.host", ip);
        this.port = port;
    }

    /** Answers 1 once the datagram is sent, 0 if create() was not called or sending failed. */
    public void tryToPut(SettingCmd cmd, final SendResponse response) {
        final byte[] data = cmd.toJson().getBytes(StandardCharsets.UTF_8);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                if (host != null) {
                    try {
                        if (socket == null) {
                            socket = new DatagramSocket();
                        }
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                        code = 1;
                    } catch (IOException e) {
                        System.err.println("UdpClient: " + e);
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
}
