package com.allarix.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时预览：显示设备的 JPEG 帧、拍照流缩略图并播放声音<br>
 * Frames come from the stream thread; they are decoded there and drawn on the next onDraw. Frames
 * are also looked at for a hand: an open palm broadcasts "gesture_take", a fist
 * "gesture_takevideo". After one, no frame is looked at until setIsGesture(false) says the capture
 * is done, and then not for another two seconds.
 */
public class MjpegView extends View {

	/** Gesture types as the gesture library reports them. */
	private static final int GESTURE_FIST = 0;
	private static final int GESTURE_PALM = 1;
	private static final long CHECK_INTERVAL = 300;
	private static final long PAUSE_AFTER_GESTURE = 2000;

	/** A gesture was sent and its capture is not done yet. */
	private static boolean isGesture;
	private static long nextCheckTime;
	private static ZHThinkjoyGesture mGesture;

	private volatile Bitmap frame;
	private volatile Bitmap thumbnail;
	private boolean isFill = true;
	private int jpegWidth;
	private int jpegHeight;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private AudioTrack audioTrack;

	public MjpegView(Context context) {
		super(context);
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MjpegView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public static synchronized void setIsGesture(boolean gesture) {
		isGesture = gesture;
		if (!gesture) {
			nextCheckTime = SystemClock.uptimeMillis() + PAUSE_AFTER_GESTURE;
		}
	}

	/** Size and light level of the stream's frames; a new size also drops the photo thumbnail. */
	public void setJpegWidthAndHeightAndLevel(int width, int height, int light) {
		jpegWidth = width;
		jpegHeight = height;
		thumbnail = null;
		updateLightLevel(light);
	}

	public int getContrastCompressWidth() {
		return jpegWidth;
	}

	public int getContrastCompressHeight() {
		return jpegHeight;
	}

	/** Level 0 shows the frames as they come; each level above brightens them by 4 of 255. */
	public void updateLightLevel(int light) {
		ColorMatrix cm = new ColorMatrix();
		float b = light * 4;
		cm.set(new float[] { 1, 0, 0, 0, b, 0, 1, 0, 0, b, 0, 0, 1, 0, b, 0, 0, 0, 1, 0 });
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		postInvalidate();
	}

	/**
	 * @param isFill true stretches the frame over the whole view, false keeps its proportions
	 */
	public void drawBitmap(byte[] data, boolean isFill) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return;
		}
		this.isFill = isFill;
		frame = bitmap;
		postInvalidate();
		if (getVisibility() == VISIBLE) {
			checkGesture(getContext(), bitmap);
		}
	}

	/** The photo stream's picture, shown at its own size over the preview until the size changes. */
	public void drawThumbnail(byte[] data) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap != null) {
			thumbnail = bitmap;
			postInvalidate();
		}
	}

	/** 8 kHz, 16 bit, mono PCM. */
	public void writeAudioData(byte[] data) {
		if (audioTrack == null) {
			int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, data.length), AudioTrack.MODE_STREAM);
			audioTrack.play();
		}
		audioTrack.write(data, 0, data.length);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap f = frame;
		if (f != null) {
			canvas.drawBitmap(f, null, fit(f.getWidth(), f.getHeight(), isFill), paint);
		}
		Bitmap t = thumbnail;
		if (t != null) {
			canvas.drawBitmap(t, null, fit(t.getWidth(), t.getHeight(), false), paint);
		}
	}

	/** Where a w x h picture goes: the whole view, or centred with its proportions, never larger. */
	private Rect fit(int w, int h, boolean fill) {
		int vw = getWidth();
		int vh = getHeight();
		if (fill) {
			return new Rect(0, 0, vw, vh);
		}
		float scale = Math.min(1f, Math.min((float) vw / w, (float) vh / h));
		int dw = (int) (w * scale);
		int dh = (int) (h * scale);
		int left = (vw - dw) / 2;
		int top = (vh - dh) / 2;
		return new Rect(left, top, left + dw, top + dh);
	}

	private static synchronized void checkGesture(Context context, Bitmap bitmap) {
		long now = SystemClock.uptimeMillis();
		if (isGesture || now < nextCheckTime) {
			return;
		}
		nextCheckTime = now + CHECK_INTERVAL;
		if (mGesture == null) {
			mGesture = ZHThinkjoyGesture.getInstance(context);
			mGesture.init();
		}
		int w = bitmap.getWidth() & ~1;
		int h = bitmap.getHeight() & ~1;
		List<GestureInfo> infos = new ArrayList<GestureInfo>();
		mGesture.gestureDetect(toNv21(bitmap, w, h), 1, w, h, infos);
		for (GestureInfo info : infos) {
			String action = null;
			if (info.type == GESTURE_PALM) {
				action = "gesture_take";
			} else if (info.type == GESTURE_FIST) {
				action = "gesture_takevideo";
			}
			if (action != null) {
				isGesture = true;
				context.sendBroadcast(new Intent(action));
				return;
			}
		}
	}

	/** ARGB to NV21: the Y plane, then V and U for every 2 x 2 block. */
	private static byte[] toNv21(Bitmap bitmap, int w, int h) {
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] nv21 = new byte[w * h * 3 / 2];
		int uv = w * h;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = argb[j * w + i];
				int r = (c >> 16) & 0xff;
				int g = (c >> 8) & 0xff;
				int b = c & 0xff;
				nv21[j * w + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((j & 1) == 0 && (i & 1) == 0) {
					nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return nv21;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
