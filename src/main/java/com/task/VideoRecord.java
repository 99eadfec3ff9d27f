package com.task;

import android.os.Handler;
import android.os.Looper;

import com.allarix.rxdrone.MainApplication;
import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records the H.264 frames and the PCM sound of the HD stream into an MP4 file on the phone.
 * write() hands frames to a writer thread, which keeps them (from the first I-frame on) in a
 * temporary file, and keeps the sound blocks; close() makes the MP4 from them, each frame lasting
 * an equal share of the recording's time, with the sound as its audio track, and reports its path
 * through OnRecordStateListener.onStop.
 */
public class VideoRecord {
    private static final String tag = VideoRecord.class.getSimpleName();
    /** Frame types of the stream: 16-bit mono PCM sound and H.264 video. */
    private static final int TYPE_PCM = 1;
    private static final int TYPE_H264 = 2;
    private static final int I_FRAME = 0xA1A1;
    private static final byte[] END = new byte[0];

    private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream mAudio = new ByteArrayOutputStream();
    private int mSampleRate;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mWidth = 1280, mHeight = 720;
    private volatile boolean mOpen;
    private OnRecordStateListener mListener;
    private File mFile, mTemp;
    private long mStartTime;

    public void setHResolution(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    /** Opens the recording; the listener hears onPrepared at once, or onError. */
    public void prepare(OnRecordStateListener listener) {
        mListener = listener;
        MainApplication app = MainApplication.getApplication();
        boolean rear = app.getDeviceSettingInfo().getCameraType() == 2;
        mSampleRate = rear ? app.getDeviceSettingInfo().getRearSampleRate()
                : app.getDeviceSettingInfo().getFrontSampleRate();
        String dir = com.fh.util.AppUtils.getAppStoragePath(app, "record", rear);
        if (dir == null) {
            listener.onError("no storage for recordings");
            return;
        }
        String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        mFile = new File(dir, name + ".mp4");
        mTemp = new File(app.getCacheDir(), name + ".h264");
        final OutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(mTemp));
        } catch (IOException e) {
            listener.onError(e.toString());
            return;
        }
        mStartTime = System.currentTimeMillis();
        mOpen = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeFrames(out);
            }
        }, "VideoRecord").start();
        listener.onPrepared();
    }

    /**
     * Queues one video frame for the writer thread, or keeps one sound block; false when not
     * recording or of another type.
     */
    public boolean write(int type, byte[] data) {
        if (!mOpen || data == null) {
            return false;
        }
        if (type == TYPE_PCM) {
            synchronized (mAudio) {
                mAudio.write(data, 0, data.length);
            }
            return true;
        }
        return type == TYPE_H264 && mQueue.offer(data);
    }

    /** Ends the recording: the frames written so far become the video file. */
    public void close() {
        if (!mOpen) {
            return;
        }
        mOpen = false;
        mQueue.offer(END);
    }

    private void writeFrames(OutputStream out) {
        List<Integer> sizes = new ArrayList<>();
        String error = null;
        try {
            try {
                byte[] frame;
                while ((frame = mQueue.take()) != END) {
                    // A video can only start on a frame that can be decoded alone.
                    if (sizes.isEmpty() && AppUtils.checkFrameType(frame) != I_FRAME) {
                        continue;
                    }
                    out.write(frame);
                    sizes.add(frame.length);
                }
            } finally {
                out.close();
            }
            if (sizes.isEmpty()) {
                error = "no video frames recorded";
            } else {
                mux(sizes, System.currentTimeMillis() - mStartTime);
            }
        } catch (IOException e) {
            error = e.toString();
        } catch (InterruptedException e) {
            error = "recording interrupted";
        }
        mTemp.delete();
        final String message = error;
        Dbug.i(tag, message == null ? "recorded " + sizes.size() + " frames to " + mFile : message);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (message == null) {
                    mListener.onStop(mFile.getPath());
                } else {
                    mListener.onError(message);
                }
            }
        });
    }

    private void mux(List<Integer> sizes, long durationMs) throws IOException {
        long frameMs = Math.max(1, durationMs / sizes.size());
        SeekableByteChannel channel = NIOUtils.writableChannel(mFile);
        DataInputStream in = new DataInputStream(new FileInputStream(mTemp));
        try {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            MuxerTrack track = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(mWidth, mHeight), ColorSpace.YUV420));
            for (int i = 0; i < sizes.size(); i++) {
                byte[] frame = new byte[sizes.get(i)];
                in.readFully(frame);
                track.addFrame(Packet.createPacket(ByteBuffer.wrap(frame), i * frameMs, 1000, frameMs, i,
                        Packet.FrameType.UNKNOWN, null));
            }
            synchronized (mAudio) {
                if (mAudio.size() > 0) {
                    muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(mSampleRate))
                            .addSamples(ByteBuffer.wrap(mAudio.toByteArray()));
                }
            }
            muxer.finish();
        } finally {
            in.close();
            channel.close();
        }
    }
}
