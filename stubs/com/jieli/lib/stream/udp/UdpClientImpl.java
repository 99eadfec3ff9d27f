// Stand-in for the JieLi stream SDK's UDP command client (stubs/, written for this project, not the
// vendor's code): sends each command as one datagram "<type>\t<cmd>\t<param>" (UTF-8) to the standard
// board's flight-control port, UDP 2230 on the device.host system property, else 192.168.1.1.
package com.jieli.lib.stream.udp;

import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UdpClientImpl {
    private static final String TAG = "UdpClientImpl";
    public static final int PORT = 2230;
    private static UdpClientImpl sInstance;
    private DatagramSocket mSocket;
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "UdpClient-send");
            t.setDaemon(true);
            return t;
        }
    });

    public static synchronized UdpClientImpl getInstance() {
        if (sInstance == null) {
            sInstance = new UdpClientImpl();
        }
        return sInstance;
    }

    public void sendCommand(String type, String cmd, String param) {
        final byte[] data = (type + "\t" + cmd + "\t" + param).getBytes(Charset.forName("UTF-8"));
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSocket == null) {
                        mSocket = new DatagramSocket();
                    }
                    mSocket.send(new DatagramPacket(data, data.length,
                            InetAddress.getByName(CommandHub.getDeviceHost()), PORT));
                } catch (IOException e) {
                    Dbug.e(TAG, "send failed: " + e.getMessage());
                }
            }
        });
    }
}
