/*
 * Receives every live frame on the caller's thread, drops all but I-frames, and decides under the
 * object lock whether a frame becomes a photo job or a detection job before handing it to a single
 * worker thread. The worker decodes into one reused buffer, then saves a JPEG and/or looks for a
 * gesture. The photo result goes back to the main thread, which clears mPhotoPending, so only one
 * photo is in flight at a time. The gesture box lives in mPaf under its own lock, and mJobs lets
 * capture skip detection frames while the worker is busy.
 */
package com.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.allarix.rxdrone.HDManualCtrlActivity;
import com.allarix.rxdrone.MainApplication;
import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Works on the live H.264 frames of the HD stream, on its own thread. Frames that start a picture
 * (I-frames) are decoded with jcodec:
 * - capture(frame, true) turns the next such frame into a JPEG photo on the phone and reports it
 *   to the OnVideoCaptureListener;
 * - while HDManualCtrlActivity.detectReady, frames are checked for a hand gesture. getPaf() is the
 *   box of the hand in screen pixels (empty when none). A palm that appears broadcasts
 *   "gesture_take" (photo countdown), a fist "gesture_takevideo" (recording); while recording a
 *   palm is not acted on. Each gesture is reported once until the hand goes away.
 */
public class VideoCapture {
    private static final String tag = VideoCapture.class.getSimpleName();
    /**
     * Compared with the value AppUtils.checkFrameType returns for a frame.
     */
    private static final int I_FRAME = 0xA1A1;
    private static final int GESTURE_FIST = 0;
    private static final int GESTURE_PALM = 1;
    /** Room for pictures up to 1920x1088. */
    private static final int MAX_WIDTH = 1920, MAX_HEIGHT = 1088;

    private final Context mContext;
    private final ZHThinkjoyGesture mGesture;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /** Frames handed to the worker and not yet done. */
    private final AtomicInteger mJobs = new AtomicInteger();
    private final H264Decoder mDecoder = new H264Decoder();
    /**
     * Allocated lazily and reused; only the single worker thread touches it and mDecoder, so they
     * need no lock.
     */
    private byte[][] mDecodeBuffer;
    private final Rect mPaf = new Rect();
    private final List<GestureInfo> mInfos = new ArrayList<>();
    private float mWidth, mHeight;
    private OnVideoCaptureListener mListener;
    /**
     * Guarded by this object's lock: set in capture, cleared on the main thread after the listener
     * ran, or by the worker when decoding failed.
     */
    private boolean mPhotoPending;
    private volatile boolean mVideo;
    private volatile boolean mDestroyed;
    /**
     * -1 means no hand was seen in the last detected frame; read and written only on the worker
     * thread.
     */
    private int mLastGesture = -1;

    public VideoCapture(Context context) {
        mContext = context;
        mGesture = ZHThinkjoyGesture.getInstance(context);
    }

    /** Screen size the gesture box is scaled to; 0 leaves it in frame pixels. */
    public void setWAndH(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public synchronized void setOnCaptureListener(OnVideoCaptureListener listener) {
        mListener = listener;
    }

    /** True while a local recording runs. */
    public void setVideo(boolean video) {
        mVideo = video;
    }

    public Rect getPaf() {
        synchronized (mPaf) {
            // A copy, so callers never hold the rect that the worker keeps updating.
            return new Rect(mPaf);
        }
    }

    public void resetRect() {
        synchronized (mPaf) {
            mPaf.setEmpty();
        }
    }

    /**
     * One live frame. takePhoto: a photo is wanted. Frames that come while the worker is busy
     * are only used for a photo.
     */
    public void capture(final byte[] data, boolean takePhoto) {
        // Checked first so that after destroy no job is submitted to the shut-down executor.
        if (mDestroyed || AppUtils.checkFrameType(data) != I_FRAME) {
            return;
        }
        final boolean photo;
        synchronized (this) {
            // takePhoto true and no photo pending makes a photo job even while the worker is busy.
            // takePhoto true with a photo pending falls through as a detection frame, dropped if a
            // job is running or detection is off.
            photo = takePhoto && !mPhotoPending;
            if (photo) {
                mPhotoPending = true;
            } else if (mJobs.get() > 0 || !HDManualCtrlActivity.detectReady) {
                return;
            }
        }
        mJobs.incrementAndGet();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    process(data, photo);
                } finally {
                    mJobs.decrementAndGet();
                }
            }
        });
    }

    private void process(byte[] data, boolean photo) {
        Picture pic;
        try {
            // Sized for the largest picture so any frame up to that size decodes into it; the
            // decoded picture reports its own, possibly smaller, size and crop.
            if (mDecodeBuffer == null) {
                mDecodeBuffer = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData();
            }
            pic = mDecoder.decodeFrame(ByteBuffer.wrap(data), mDecodeBuffer);
        } catch (RuntimeException e) {
            pic = null;
        }
        if (pic == null) {
            // Not decodable (no sequence header yet): the next frame is tried.
            synchronized (this) {
                if (photo) {
                    mPhotoPending = false;
                }
            }
            return;
        }
        // A photo frame is also used for detection when detection is on.
        if (photo) {
            savePhoto(pic);
        }
        if (HDManualCtrlActivity.detectReady) {
            detect(pic);
        }
    }

    private void savePhoto(Picture pic) {
        String path = null;
        try {
            // Camera type 2 picks the rear folder, as VideoRecord.prepare does.
            boolean rear = MainApplication.getApplication().getDeviceSettingInfo().getCameraType() == 2;
            String dir = com.fh.util.AppUtils.getAppStoragePath(mContext, "photo", rear);
            if (dir != null) {
                // Milliseconds in the name keep two photos taken within one second from sharing a
                // file.
                File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
                        .format(new Date()) + ".jpg");
                Bitmap bitmap = toBitmap(pic);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                        path = file.getPath();
                    }
                } finally {
                    out.close();
                    bitmap.recycle();
                }
            }
        } catch (IOException e) {
            Dbug.e(tag, "photo not written: " + e);
        }
        // Path stays null when no folder was found, writing failed or compress returned false; the
        // listener then gets onFailed.
        final String result = path;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnVideoCaptureListener listener;
                synchronized (VideoCapture.this) {
                    listener = mListener;
                }
                if (listener != null) {
                    if (result != null) {
                        listener.onCompleted(result);
                    } else {
                        listener.onFailed();
                    }
                }
                // Cleared only after the listener ran, so a takePhoto arriving meanwhile still
                // counts as a detection frame rather than a second photo.
                synchronized (VideoCapture.this) {
                    mPhotoPending = false;
                }
            }
        });
    }

    private static Bitmap toBitmap(Picture pic) {
        // Full decoded size, padding included; the loop below copies only the cropped window
        // starting at x0, y0.
        Picture rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
        int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
        int x0 = pic.getStartX(), y0 = pic.getStartY();
        byte[] d = rgb.getPlaneData(0);
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // jcodec keeps samples as value - 128.
                int i = ((y0 + y) * rgb.getWidth() + x0 + x) * 3;
                // Adding 128 brings each sample back to 0..255 (stored -128 becomes 0, 127 becomes
                // 255) before packing into an opaque ARGB int.
                argb[y * w + x] = 0xFF000000 | ((d[i] + 128) << 16) | ((d[i + 1] + 128) << 8) | (d[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private void detect(Picture pic) {
        int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
        int x0 = pic.getStartX(), y0 = pic.getStartY();
        // NV21: the Y plane, then V and U interleaved.
        byte[] nv21 = new byte[w * h * 3 / 2];
        byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
        // Plane widths are the row strides, which can exceed the cropped width.
        int stride = pic.getPlaneWidth(0), cstride = pic.getPlaneWidth(1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                nv21[y * w + x] = (byte) (py[(y0 + y) * stride + x0 + x] + 128);
            }
        }
        int pos = w * h;
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                // Chroma has half the resolution in each direction, so both the crop offset and
                // the coordinates are halved.
                int i = (y0 / 2 + y) * cstride + x0 / 2 + x;
                nv21[pos++] = (byte) (pv[i] + 128);
                nv21[pos++] = (byte) (pu[i] + 128);
            }
        }
        mInfos.clear();
        mGesture.gestureDetect(nv21, 1, w, h, mInfos);
        // With no hand the box empties and mLastGesture resets, so the same gesture is reported
        // again when the hand comes back.
        if (mInfos.isEmpty()) {
            resetRect();
            mLastGesture = -1;
            return;
        }
        GestureInfo info = mInfos.get(0);
        // Box coordinates scale from frame to screen pixels: a 1280-wide frame on a 1920-wide
        // screen gives sx 1.5, so x 100 becomes 150.
        float sx = mWidth > 0 ? mWidth / w : 1, sy = mHeight > 0 ? mHeight / h : 1;
        synchronized (mPaf) {
            mPaf.set((int) (info.gestureRectangle[0].x * sx), (int) (info.gestureRectangle[0].y * sy),
                    (int) (info.gestureRectangle[1].x * sx), (int) (info.gestureRectangle[1].y * sy));
        }
        // The same gesture as the previous frame only moves the box.
        if (info.type == mLastGesture) {
            return;
        }
        mLastGesture = info.type;
        // A palm during recording still becomes mLastGesture, so it does not fire after recording
        // ends until the hand leaves; types other than palm and fist are only remembered.
        if (info.type == GESTURE_PALM && !mVideo) {
            Dbug.i(tag, "palm");
            mContext.sendBroadcast(new Intent("gesture_take"));
        } else if (info.type == GESTURE_FIST) {
            Dbug.i(tag, "fist");
            mContext.sendBroadcast(new Intent("gesture_takevideo"));
        }
    }

    public void destroy() {
        // The flag stops capture from submitting; shutdownNow interrupts a running job and drops
        // queued ones.
        mDestroyed = true;
        mWorker.shutdownNow();
    }
}
