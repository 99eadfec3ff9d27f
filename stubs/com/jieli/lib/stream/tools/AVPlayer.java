// Stand-in for the JieLi stream SDK's real-time stream player (stubs/, written for this project, not the
// vendor's code): receives the standard board's stream on a local UDP port and hands each whole frame
// to an OnRTStreamListener on its own delivery thread. Each datagram is a 16-byte header (big-endian)
// and a piece of one frame:
//   byte kind (1 video JPEG, 2 audio PCM 8 kHz 16-bit mono, 3 photo thumbnail JPEG), byte channel
//   (1 front, 2 rear), byte frame type, byte 0, int sequence, short piece index, short piece count,
//   int frame length; then the piece: bytes [index * PIECE, ...) of the frame.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.util.Dbug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class AVPlayer {
    private static final String TAG = "AVPlayer";
    public static final int HEADER = 16;
    public static final int PIECE = 60000;
    public static final int KIND_VIDEO = 1;
    public static final int KIND_AUDIO = 2;
    public static final int KIND_PHOTO = 3;
    /** A camera counts as playing while its frames keep coming, at most this long apart. */
    private static final long PLAYING_GAP_MS = 1000;
    /** The app never releases a player; a new player on the same port takes it over. */
    private static final Map<Integer, AVPlayer> sPortOwners = new HashMap<Integer, AVPlayer>();

    private DatagramSocket mSocket;
    private int mPort;
    private volatile OnRTStreamListener mListener;
    private volatile long mLastFront;
    private volatile long mLastRear;
    private final int[] mQueueMax = {1, 30, 256};
    private final LinkedList<Frame> mQueue = new LinkedList<Frame>();
    private Thread mReceiver;
    private Thread mDelivery;
    private volatile boolean mRunning;

    private static class Frame {
        int kind, channel, type, seq, length, got;
        byte[] data;
        boolean[] pieces;
    }

    /** Binds localPort; the remote side (port -1, ip "") is whoever sends to it. */
    public boolean createSocket(int localPort, int remotePort, String remoteIp, int channels) {
        synchronized (sPortOwners) {
            AVPlayer owner = sPortOwners.get(localPort);
            if (owner != null && owner != this) {
                owner.release();
            }
            try {
                DatagramSocket socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setReceiveBufferSize(1 << 20);
                socket.bind(new InetSocketAddress(localPort));
                mSocket = socket;
                mPort = localPort;
                sPortOwners.put(localPort, this);
                return true;
            } catch (SocketException e) {
                Dbug.e(TAG, "createSocket " + localPort + " failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** Queue limits of photo, video and audio frames waiting for delivery; the oldest goes first. */
    public void setQueueMax(int photoMax, int videoMax, int audioMax) {
        synchronized (mQueue) {
            mQueueMax[0] = photoMax;
            mQueueMax[1] = videoMax;
            mQueueMax[2] = audioMax;
        }
    }

    public void setOnRTStreamListener(OnRTStreamListener listener) {
        mListener = listener;
    }

    public void startListening() throws AVPlayerException {
        if (mSocket == null) {
            throw new AVPlayerException("no socket: call createSocket first");
        }
        if (mRunning) {
            return;
        }
        mRunning = true;
        mReceiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "AVPlayer-receive-" + mPort);
        mDelivery = new Thread(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        }, "AVPlayer-deliver-" + mPort);
        mReceiver.setDaemon(true);
        mDelivery.setDaemon(true);
        mReceiver.start();
        mDelivery.start();
    }

    /** Drops the frames waiting for delivery. */
    public void clearCache() throws AVPlayerException {
        if (mSocket == null) {
            throw new AVPlayerException("no socket");
        }
        synchronized (mQueue) {
            mQueue.clear();
        }
    }

    public boolean isFrontStreamPlaying() {
        return mLastFront != 0 && System.currentTimeMillis() - mLastFront < PLAYING_GAP_MS;
    }

    public boolean isRearStreamPlaying() {
        return mLastRear != 0 && System.currentTimeMillis() - mLastRear < PLAYING_GAP_MS;
    }

    private void release() {
        mRunning = false;
        if (mSocket != null) {
            mSocket.close();
        }
        synchronized (mQueue) {
            mQueue.notifyAll();
        }
    }

    private void receive() {
        byte[] buf = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        Frame frame = null;
        while (mRunning) {
            try {
                packet.setLength(buf.length);
                mSocket.receive(packet);
            } catch (IOException e) {
                if (mRunning) {
                    Dbug.e(TAG, "receive failed: " + e.getMessage());
                }
                break;
            }
            if (packet.getLength() < HEADER) {
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(buf, 0, packet.getLength());
            int kind = b.get();
            int channel = b.get();
            int type = b.get();
            b.get();
            int seq = b.getInt();
            int index = b.getShort();
            int count = b.getShort();
            int length = b.getInt();
            if (length < 0 || count <= 0 || index < 0 || index >= count) {
                continue;
            }
            if (kind == KIND_VIDEO) {
                if (channel == 2) {
                    mLastRear = System.currentTimeMillis();
                } else {
                    mLastFront = System.currentTimeMillis();
                }
            }
            if (frame == null || frame.seq != seq || frame.kind != kind || frame.channel != channel) {
                frame = new Frame();
                frame.kind = kind;
                frame.channel = channel;
                frame.type = type;
                frame.seq = seq;
                frame.length = length;
                frame.data = new byte[length];
                frame.pieces = new boolean[count];
            }
            int offset = index * PIECE;
            int n = Math.min(packet.getLength() - HEADER, length - offset);
            if (n < 0 || frame.pieces[index]) {
                continue;
            }
            System.arraycopy(buf, HEADER, frame.data, offset, n);
            frame.pieces[index] = true;
            if (++frame.got == count) {
                queue(frame);
                frame = null;
            }
        }
    }

    private void queue(Frame frame) {
        synchronized (mQueue) {
            int slot = frame.kind == KIND_PHOTO ? 0 : frame.kind == KIND_VIDEO ? 1 : 2;
            int same = 0;
            for (Frame f : mQueue) {
                if (f.kind == frame.kind) {
                    same++;
                }
            }
            for (Iterator<Frame> it = mQueue.iterator(); same >= mQueueMax[slot] && it.hasNext(); ) {
                if (it.next().kind == frame.kind) {
                    it.remove();
                    same--;
                }
            }
            mQueue.add(frame);
            mQueue.notifyAll();
        }
    }

    private void deliver() {
        while (mRunning) {
            Frame frame;
            synchronized (mQueue) {
                while (mRunning && mQueue.isEmpty()) {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!mRunning) {
                    return;
                }
                frame = mQueue.removeFirst();
            }
            OnRTStreamListener listener = mListener;
            if (listener == null) {
                continue;
            }
            if (frame.kind == KIND_VIDEO) {
                listener.onVideo(frame.data, frame.type, frame.channel);
            } else if (frame.kind == KIND_AUDIO) {
                listener.onAudio(frame.data);
            } else if (frame.kind == KIND_PHOTO) {
                listener.onPhoto(frame.data);
            }
        }
    }
}
