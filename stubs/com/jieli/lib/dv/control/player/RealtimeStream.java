// Stand-in for the camera-board SDK's real-time stream receiver (stubs/, written for this project, not the
// vendor's code). It receives the board's stream on a UDP port, joins the fragments into frames, reports them
// to the registered OnRealTimeListeners and forwards every frame as RTP to the local video and audio ports
// given to configure, where the players listen.
package com.jieli.lib.dv.control.player;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public class RealtimeStream {
    private static final String TAG = "RealtimeStream";
    /*
     * A packet from the board, big-endian: byte 0 media type (1 PCM audio, 2 H.264 video, 3 JPEG video),
     * byte 1 unused, short 2 fragment count, int 4 fragment offset in the frame, int 8 frame number,
     * int 12 frame length, long 16 device timestamp in ms, int 24 CRC-32 of the whole frame, then the
     * fragment's bytes.
     */
    private static final int HEADER = 28;
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_H264 = 2;
    private static final int TYPE_JPEG = 3;
    private static final int STATE_STOPPED = 5;
    private static final int ERROR_RECEIVE = 1;
    /** Largest RTP payload sent to the players. */
    private static final int RTP_PAYLOAD = 1400;

    private final int netMode;
    private final List<OnRealTimeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean useDeviceTimestamp;
    private int soTimeout;
    private volatile DatagramSocket socket;
    private volatile int[] videoPorts = new int[0];
    private volatile int[] audioPorts = new int[0];
    private int width, height;
    private int frameRate = 30;
    private int sampleRate = 8000;
    private DatagramSocket rtpSocket;
    private final int[] rtpSeq = new int[4];
    private long firstVideoTime = -1;
    private long videoFrames;

    public RealtimeStream(int netMode) {
        this.netMode = netMode;
    }

    /** True: frames carry the board's timestamps; false: the phone's clock and the frame rate. */
    public void useDeviceTimestamp(boolean use) {
        useDeviceTimestamp = use;
    }

    /** How long (ms) the stream may stay silent before it counts as stopped (state 5). */
    public void setSoTimeout(int ms) {
        soTimeout = ms;
        DatagramSocket s = socket;
        if (s != null) {
            try {
                s.setSoTimeout(ms);
            } catch (IOException e) {
                Log.e(TAG, "setSoTimeout: " + e);
            }
        }
    }

    public void registerStreamListener(OnRealTimeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        listeners.remove(listener);
    }

    public boolean isReceiving() {
        return socket != null;
    }

    public boolean create(int port) {
        return create(port, null);
    }

    /** Receives on port; with ip (SDK mode) only the board at that address (or device.host) is listened to. */
    public boolean create(int port, String ip) {
        close();
        final DatagramSocket s;
        final InetAddress device;
        try {
            device = ip == null ? null : InetAddress.getByName(System.getProperty("device.host", ip));
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setReceiveBufferSize(1 << 20);
            s.bind(new InetSocketAddress(port));
            s.setSoTimeout(soTimeout);
        } catch (IOException e) {
            Log.e(TAG, "create on port " + port + " failed: " + e);
            return false;
        }
        socket = s;
        firstVideoTime = -1;
        Log.i(TAG, "receiving on UDP " + port + ", net mode " + netMode);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(s, device);
            }
        }, "RealtimeStream-" + port);
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** Local ports of the players: frames are forwarded to every one of them as RTP. */
    public void configure(int[] videoPorts, int[] audioPorts) {
        this.videoPorts = videoPorts == null ? new int[0] : videoPorts.clone();
        this.audioPorts = audioPorts == null ? new int[0] : audioPorts.clone();
    }

    /** Picture size that the JPEG RTP header announces. */
    public void setResolution(int w, int h) {
        width = w;
        height = h;
    }

    /** Frame rate for the video timestamps when the board's are not used. */
    public void setFrameRate(int fps) {
        if (fps > 0) {
            frameRate = fps;
        }
    }

    /** Clock rate of the audio RTP timestamps. */
    public void setSampleRate(int rate) {
        if (rate > 0) {
            sampleRate = rate;
        }
    }

    public void close() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
            Log.i(TAG, "closed");
        }
    }

    public void release() {
        close();
        listeners.clear();
        synchronized (this) {
            if (rtpSocket != null) {
                rtpSocket.close();
                rtpSocket = null;
            }
        }
    }

    private void receive(DatagramSocket s, InetAddress device) {
        byte[] buf = new byte[65536];
        // One frame being joined per media type.
        int[] seqs = {-1, -1, -1, -1};
        byte[][] frames = new byte[4][];
        int[] got = new int[4];
        while (socket == s) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (SocketTimeoutException e) {
                if (socket == s) {
                    close();
                    for (OnRealTimeListener l : listeners) {
                        l.onStateChanged(STATE_STOPPED);
                    }
                }
                return;
            } catch (IOException e) {
                if (socket == s) {
                    close();
                    for (OnRealTimeListener l : listeners) {
                        l.onError(ERROR_RECEIVE, e.toString());
                    }
                }
                return;
            }
            if (p.getLength() < HEADER || (device != null && !device.equals(p.getAddress()))) {
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength());
            int type = b.get(0);
            int count = b.getShort(2);
            int offset = b.getInt(4);
            int seq = b.getInt(8);
            int length = b.getInt(12);
            long timestamp = b.getLong(16);
            long crc = b.getInt(24) & 0xFFFFFFFFL;
            if (type < TYPE_AUDIO || type > TYPE_JPEG || length < 0 || count <= 0) {
                continue;
            }
            if (seqs[type] != seq || frames[type] == null || frames[type].length != length) {
                seqs[type] = seq;
                frames[type] = new byte[length];
                got[type] = 0;
            }
            int n = p.getLength() - HEADER;
            if (offset < 0 || offset + n > length) {
                continue;
            }
            System.arraycopy(buf, HEADER, frames[type], offset, n);
            if (++got[type] < count) {
                continue;
            }
            byte[] frame = frames[type];
            frames[type] = null;
            CRC32 check = new CRC32();
            check.update(frame);
            if (check.getValue() != crc) {
                Log.w(TAG, "frame " + seq + " dropped: bad CRC");
                continue;
            }
            deliver(type, seq, frame, crc, timestamp);
        }
    }

    private void deliver(int type, int seq, byte[] frame, long crc, long deviceTime) {
        long now = System.currentTimeMillis();
        long ts;
        if (useDeviceTimestamp) {
            ts = deviceTime;
        } else if (type == TYPE_AUDIO) {
            ts = now;
        } else {
            if (firstVideoTime < 0) {
                firstVideoTime = now;
                videoFrames = 0;
            }
            ts = firstVideoTime + videoFrames++ * 1000 / frameRate;
        }
        for (OnRealTimeListener l : listeners) {
            if (type == TYPE_AUDIO) {
                l.onAudio(type, seq, frame, crc, ts);
            } else {
                l.onVideo(type, seq, frame, crc, ts);
            }
        }
        try {
            forward(type, frame, ts);
        } catch (IOException e) {
            Log.e(TAG, "forward failed: " + e);
        }
    }

    /** Sends the frame as RTP: H.264 per NAL unit (FU-A when large), JPEG and PCM in plain slices. */
    private void forward(int type, byte[] frame, long ts) throws IOException {
        int[] ports = type == TYPE_AUDIO ? audioPorts : videoPorts;
        if (ports.length == 0) {
            return;
        }
        long rtpTime = type == TYPE_AUDIO ? ts * sampleRate / 1000 : ts * 90;
        if (type == TYPE_H264) {
            int start = nextStartCode(frame, 0);
            while (start >= 0) {
                int nal = start + (frame[start + 2] == 1 ? 3 : 4);
                int next = nextStartCode(frame, nal);
                int end = next < 0 ? frame.length : next;
                sendNal(ports, frame, nal, end - nal, rtpTime, next < 0);
                start = next;
            }
            return;
        }
        int pt = type == TYPE_JPEG ? 26 : 97;
        for (int off = 0; off < frame.length; off += RTP_PAYLOAD) {
            int n = Math.min(RTP_PAYLOAD, frame.length - off);
            ByteBuffer payload = ByteBuffer.allocate(n + (type == TYPE_JPEG ? 8 : 0));
            if (type == TYPE_JPEG) {
                // RFC 2435 main header: fragment offset, type 1, Q 255, width/8, height/8.
                payload.putInt(off & 0xFFFFFF).put((byte) 1).put((byte) 255)
                        .put((byte) (width / 8)).put((byte) (height / 8));
            }
            payload.put(frame, off, n);
            send(ports, type, pt, off + n == frame.length, rtpTime, payload.array());
        }
    }

    private void sendNal(int[] ports, byte[] frame, int nal, int len, long rtpTime, boolean last) throws IOException {
        if (len <= 0) {
            return;
        }
        if (len <= RTP_PAYLOAD) {
            byte[] payload = new byte[len];
            System.arraycopy(frame, nal, payload, 0, len);
            send(ports, TYPE_H264, 96, last, rtpTime, payload);
            return;
        }
        // FU-A (RFC 6184): indicator keeps NRI and says 28, the header carries start/end and the NAL type.
        byte header = frame[nal];
        for (int off = 1; off < len; off += RTP_PAYLOAD) {
            int n = Math.min(RTP_PAYLOAD, len - off);
            byte[] payload = new byte[n + 2];
            payload[0] = (byte) ((header & 0x60) | 28);
            payload[1] = (byte) ((header & 0x1F) | (off == 1 ? 0x80 : 0) | (off + n == len ? 0x40 : 0));
            System.arraycopy(frame, nal + off, payload, 2, n);
            send(ports, TYPE_H264, 96, last && off + n == len, rtpTime, payload);
        }
    }

    private static int nextStartCode(byte[] b, int from) {
        for (int i = from; i + 3 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && (b[i + 2] == 1 || (b[i + 2] == 0 && b[i + 3] == 1))) {
                return i;
            }
        }
        return -1;
    }

    private synchronized void send(int[] ports, int type, int pt, boolean marker, long rtpTime, byte[] payload)
            throws IOException {
        if (rtpSocket == null) {
            rtpSocket = new DatagramSocket();
        }
        // RTP header: version 2, marker and payload type, sequence, timestamp, SSRC (the media type).
        ByteBuffer rtp = ByteBuffer.allocate(12 + payload.length);
        rtp.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | pt)).putShort((short) rtpSeq[type]++)
                .putInt((int) rtpTime).putInt(type).put(payload);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        for (int port : ports) {
            rtpSocket.send(new DatagramPacket(rtp.array(), rtp.capacity(), local, port));
        }
    }
}
