// Plain stand-in for ijkplayer's IjkMediaPlayer (stubs/, written for this project: ijkplayer is not served).
// It reads the session description from a tcp://host:port URL, listens on the RTP ports the description
// names and counts the packets that arrive there. It decodes and draws nothing; it plays once packets come.
package tv.danmaku.ijk.media.player;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class IjkMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";
    private static String profiling;
    private static long profileStart;

    public interface OnPreparedListener {
        void onPrepared(IjkMediaPlayer player);
    }

    private String url;
    private OnPreparedListener onPreparedListener;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final AtomicLong packets = new AtomicLong();
    private volatile boolean started;
    private volatile boolean released;

    /** The stand-in has no native libraries, so there is nothing to load (the app passes no loader). */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    public static synchronized void native_profileBegin(String libName) {
        profiling = libName;
        profileStart = System.currentTimeMillis();
    }

    public static synchronized void native_profileEnd() {
        if (profiling != null) {
            Log.i(TAG, "profile " + profiling + ": " + (System.currentTimeMillis() - profileStart) + " ms");
            profiling = null;
        }
    }

    public void setDataSource(String url) {
        this.url = url;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    /** Reads the session description and opens its ports in the background, then reports prepared. */
    public void prepareAsync() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    prepare();
                } catch (IOException e) {
                    Log.e(TAG, "prepare " + url + " failed: " + e);
                }
            }
        }, "IjkMediaPlayer-prepare");
        t.setDaemon(true);
        t.start();
    }

    private void prepare() throws IOException {
        URI uri = URI.create(url);
        String sdp = null;
        // The description's server may still be starting: try for about three seconds.
        for (int attempt = 0; sdp == null; attempt++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 1000);
                s.setSoTimeout(3000);
                InputStream in = s.getInputStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    text.write(buf, 0, n);
                }
                sdp = text.toString("US-ASCII");
            } catch (IOException e) {
                if (attempt >= 30 || released) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
        for (String line : sdp.split("\r?\n")) {
            // m=<media> <port> RTP/AVP <payload type>
            if (line.startsWith("m=")) {
                listen(Integer.parseInt(line.split(" ")[1]));
            }
        }
        Log.i(TAG, url + " prepared, listening on " + sockets.size() + " ports");
        if (onPreparedListener != null && !released) {
            onPreparedListener.onPrepared(this);
        }
    }

    private void listen(int port) throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        synchronized (sockets) {
            if (released) {
                socket.close();
                return;
            }
            sockets.add(socket);
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[65536];
                try {
                    while (true) {
                        socket.receive(new DatagramPacket(buf, buf.length));
                        packets.incrementAndGet();
                    }
                } catch (IOException e) {
                    // closed by stop or release
                }
            }
        }, "IjkMediaPlayer-rtp-" + port);
        t.setDaemon(true);
        t.start();
    }

    public void start() {
        started = true;
    }

    /** Playing: started and packets have arrived. */
    public boolean isPlaying() {
        return started && packets.get() > 0;
    }

    public void stop() {
        started = false;
        closeSockets();
    }

    public void release() {
        released = true;
        stop();
    }

    private void closeSockets() {
        synchronized (sockets) {
            for (DatagramSocket s : sockets) {
                s.close();
            }
            sockets.clear();
        }
    }
}
