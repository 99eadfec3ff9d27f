/*
 * Runs as its own thread once started, answering on a loopback TCP port with the session
 * description of the local RTP stream. The setters may be called before or after start, since the
 * ports and rates are volatile and the text is rebuilt for each client, so a client always reads
 * the latest values. stopRunning shares the object's lock with the bind step and closes the
 * listening socket, which ends the blocking accept and so the thread.
 */
package com.task;

import com.fh.util.Dbug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the session description of the local RTP stream on 127.0.0.1:tcpPort: every client that
 * connects gets the SDP text (video and audio RTP ports, codec, frame and sample rate) and is closed.
 * The player opens tcp://127.0.0.1:tcpPort to learn where the stream arrives.
 */
public class SDPServer extends Thread {
    private static final String TAG = "SDPServer";
    /** rtsType 0: JPEG video; otherwise H.264. */
    private static final int RTS_JPEG = 0;

    private final int tcpPort;
    private final int rtsType;
    private volatile int rtpVideoPort;
    private volatile int rtpAudioPort;
    private volatile int frameRate = 30;
    private volatile int sampleRate = 8000;
    private volatile boolean running = true;
    private ServerSocket serverSocket;

    public SDPServer(int tcpPort, int rtsType) {
        // The thread name carries the port, and as a daemon it does not keep the JVM alive on
        // exit.
        super("SDPServer-" + tcpPort);
        this.tcpPort = tcpPort;
        this.rtsType = rtsType;
        setDaemon(true);
    }

    public void setRtpVideoPort(int port) {
        rtpVideoPort = port;
    }

    public void setRtpAudioPort(int port) {
        rtpAudioPort = port;
    }

    public void setFrameRate(int fps) {
        frameRate = fps;
    }

    public void setSampleRate(int rate) {
        sampleRate = rate;
    }

    @Override
    public void run() {
        try {
            // Holding the same lock as stopRunning means either stop came first and nothing is
            // bound, or the socket already exists when stopRunning looks, so its close always
            // reaches it.
            synchronized (this) {
                if (!running) {
                    return;
                }
                serverSocket = new ServerSocket();
                // Set before bind so a restarted server can take the port again while an earlier
                // connection still lingers.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), tcpPort));
            }
            while (running) {
                // Clients are served one at a time; the finally closes each connection even when
                // the write fails.
                Socket client = serverSocket.accept();
                try {
                    OutputStream out = client.getOutputStream();
                    // describe runs per client, so setters called after start show up for the next
                    // client.
                    out.write(describe().getBytes("US-ASCII"));
                    out.flush();
                } finally {
                    client.close();
                }
            }
        } catch (IOException e) {
            // stopRunning's close makes accept throw; running is already false then, so that exit
            // is not logged. An IOException from a client's write also leaves the loop and ends
            // the thread.
            if (running) {
                Dbug.e(TAG, "port " + tcpPort + ": " + e);
            }
        }
    }

    /** The SDP text for the current ports and rates. */
    private String describe() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- 0 0 IN IP4 127.0.0.1\r\n")
                .append("s=Real-time stream\r\n")
                .append("c=IN IP4 127.0.0.1\r\n")
                .append("t=0 0\r\n");
        // 26 is the static RTP payload type for JPEG, while 96 and 97 are dynamic types named by
        // their rtpmap lines. With rtpVideoPort 5000 and type H.264 this gives "m=video 5000
        // RTP/AVP 96"; unset ports stay 0.
        if (rtsType == RTS_JPEG) {
            sdp.append("m=video ").append(rtpVideoPort).append(" RTP/AVP 26\r\n")
                    .append("a=rtpmap:26 JPEG/90000\r\n");
        } else {
            sdp.append("m=video ").append(rtpVideoPort).append(" RTP/AVP 96\r\n")
                    .append("a=rtpmap:96 H264/90000\r\n");
        }
        // The framerate attribute belongs to the video section before it; the audio line declares
        // 16-bit linear PCM, mono (the trailing /1).
        sdp.append("a=framerate:").append(frameRate).append("\r\n")
                .append("m=audio ").append(rtpAudioPort).append(" RTP/AVP 97\r\n")
                .append("a=rtpmap:97 L16/").append(sampleRate).append("/1\r\n");
        return sdp.toString();
    }

    /**
     * May be called before run starts; run then sees running false and returns without binding.
     */
    public void stopRunning() {
        synchronized (this) {
            running = false;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    Dbug.e(TAG, "close: " + e);
                }
            }
        }
    }
}
