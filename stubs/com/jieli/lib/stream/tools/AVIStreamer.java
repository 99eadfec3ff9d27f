// Stand-in for the JieLi stream SDK's AVI recorder (stubs/, written for this project, not the vendor's
// code): writes the live stream into an AVI file (RIFF "AVI ", stream 0 MJPEG video "00dc", stream 1
// PCM audio "01wb", an idx1 index) in the folder given by setFilePath, one file per setDuration
// seconds of video.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.util.Dbug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AVIStreamer {
    private static final String TAG = "AVIStreamer";
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    /** onError type: the file could not be created or written. */
    public static final int ERROR_WRITE = 1;
    private static final int MOVI_FOURCC_POS = 320;
    private static final int HEADER_SIZE = 324;

    private OnRecordListener mListener;
    private int mSampleRate = 8000, mBits = 16, mChannels = 1;
    private int mFps = 30, mWidth = 640, mHeight = 480;
    private String mDir;
    private int mDuration;

    private RandomAccessFile mFile;
    private String mPath;
    private int mVideoFrames;
    private long mAudioBytes;
    private int mMaxChunk;
    private ByteArrayOutputStream mIndex;

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    public synchronized void configureAudio(int sampleRate, int bits, int channels) {
        mSampleRate = sampleRate;
        mBits = bits;
        mChannels = channels;
    }

    public synchronized void configureVideo(int fps, int width, int height) {
        mFps = fps;
        mWidth = width;
        mHeight = height;
    }

    /** The folder the files go in. */
    public synchronized void setFilePath(String dir) {
        mDir = dir;
    }

    /** Seconds of video per file; 0 or less: one file. */
    public synchronized void setDuration(int seconds) {
        mDuration = seconds;
    }

    public synchronized boolean isRecording() {
        return mFile != null;
    }

    public synchronized void startRecording() {
        if (mFile != null || mDir == null) {
            return;
        }
        String name = "REC_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(mDir, name + ".avi");
        for (int i = 1; file.exists(); i++) {
            file = new File(mDir, name + "_" + i + ".avi");
        }
        mPath = file.getPath();
        try {
            mFile = new RandomAccessFile(file, "rw");
            mFile.setLength(0);
            mVideoFrames = 0;
            mAudioBytes = 0;
            mMaxChunk = 0;
            mIndex = new ByteArrayOutputStream();
            mFile.write(header());
        } catch (IOException e) {
            fail(e);
            return;
        }
        Dbug.i(TAG, "recording " + mPath);
        if (mListener != null) {
            mListener.onStart(mPath);
        }
    }

    public synchronized void stopRecording() {
        finish(true);
    }

    /** type 2: one JPEG frame, type 1: PCM samples. */
    public synchronized void addData(int type, byte[] data, int len) {
        if (mFile == null) {
            return;
        }
        if (type != TYPE_VIDEO && type != TYPE_AUDIO) {
            return;
        }
        try {
            long pos = mFile.length();
            ByteBuffer chunk = le(8);
            chunk.put((type == TYPE_VIDEO ? "00dc" : "01wb").getBytes("US-ASCII")).putInt(len);
            mFile.seek(pos);
            mFile.write(chunk.array());
            mFile.write(data, 0, len);
            if ((len & 1) != 0) {
                mFile.write(0);
            }
            ByteBuffer entry = le(16);
            entry.put((type == TYPE_VIDEO ? "00dc" : "01wb").getBytes("US-ASCII"));
            entry.putInt(type == TYPE_VIDEO ? 0x10 : 0).putInt((int) (pos - MOVI_FOURCC_POS)).putInt(len);
            mIndex.write(entry.array());
            mMaxChunk = Math.max(mMaxChunk, len);
            if (type == TYPE_VIDEO) {
                mVideoFrames++;
            } else {
                mAudioBytes += len;
            }
        } catch (IOException e) {
            fail(e);
            return;
        }
        if (type == TYPE_VIDEO && mDuration > 0 && mVideoFrames >= mDuration * mFps) {
            finish(false);
            startRecording();
        }
    }

    private void finish(boolean last) {
        if (mFile == null) {
            return;
        }
        String path = mPath;
        boolean ok = true;
        try {
            long moviEnd = mFile.length();
            mFile.seek(moviEnd);
            ByteBuffer idx = le(8);
            idx.put("idx1".getBytes("US-ASCII")).putInt(mIndex.size());
            mFile.write(idx.array());
            mFile.write(mIndex.toByteArray());
            long end = mFile.length();
            mFile.seek(0);
            mFile.write(header());
            patch(4, end - 8);
            patch(MOVI_FOURCC_POS - 4, moviEnd - MOVI_FOURCC_POS);
            mFile.close();
        } catch (IOException e) {
            Dbug.e(TAG, "close " + path + " failed: " + e.getMessage());
            ok = false;
        }
        mFile = null;
        if (mListener != null) {
            mListener.onCompletion(path, ok, last);
        }
    }

    private void fail(IOException e) {
        Dbug.e(TAG, "record " + mPath + " failed: " + e.getMessage());
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException ignored) {
            }
            mFile = null;
        }
        if (mListener != null) {
            mListener.onError(ERROR_WRITE, mPath);
        }
    }

    private void patch(long pos, long value) throws IOException {
        mFile.seek(pos);
        mFile.write(le(4).putInt((int) value).array());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Everything before the first chunk, with the counts so far (sizes of RIFF and movi patched later). */
    private byte[] header() throws IOException {
        int blockAlign = mChannels * mBits / 8;
        int byteRate = mSampleRate * blockAlign;
        int fps = Math.max(mFps, 1);
        ByteBuffer b = le(HEADER_SIZE);
        b.put("RIFF".getBytes("US-ASCII")).putInt(0).put("AVI ".getBytes("US-ASCII"));
        b.put("LIST".getBytes("US-ASCII")).putInt(292).put("hdrl".getBytes("US-ASCII"));
        b.put("avih".getBytes("US-ASCII")).putInt(56);
        b.putInt(1000000 / fps).putInt(mMaxChunk * fps + byteRate).putInt(0).putInt(0x10);
        b.putInt(mVideoFrames).putInt(0).putInt(2).putInt(mMaxChunk).putInt(mWidth).putInt(mHeight);
        b.putInt(0).putInt(0).putInt(0).putInt(0);
        b.put("LIST".getBytes("US-ASCII")).putInt(116).put("strl".getBytes("US-ASCII"));
        b.put("strh".getBytes("US-ASCII")).putInt(56);
        b.put("vids".getBytes("US-ASCII")).put("MJPG".getBytes("US-ASCII")).putInt(0).putShort((short) 0)
                .putShort((short) 0).putInt(0).putInt(1).putInt(fps).putInt(0).putInt(mVideoFrames)
                .putInt(mMaxChunk).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) mWidth).putShort((short) mHeight);
        b.put("strf".getBytes("US-ASCII")).putInt(40);
        b.putInt(40).putInt(mWidth).putInt(mHeight).putShort((short) 1).putShort((short) 24)
                .put("MJPG".getBytes("US-ASCII")).putInt(mWidth * mHeight * 3).putInt(0).putInt(0).putInt(0)
                .putInt(0);
        b.put("LIST".getBytes("US-ASCII")).putInt(92).put("strl".getBytes("US-ASCII"));
        b.put("strh".getBytes("US-ASCII")).putInt(56);
        b.put("auds".getBytes("US-ASCII")).putInt(0).putInt(0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(blockAlign).putInt(byteRate).putInt(0).putInt((int) (mAudioBytes / blockAlign))
                .putInt(byteRate).putInt(-1).putInt(blockAlign)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        b.put("strf".getBytes("US-ASCII")).putInt(16);
        b.putShort((short) 1).putShort((short) mChannels).putInt(mSampleRate).putInt(byteRate)
                .putShort((short) blockAlign).putShort((short) mBits);
        b.put("LIST".getBytes("US-ASCII")).putInt(4).put("movi".getBytes("US-ASCII"));
        return b.array();
    }
}
