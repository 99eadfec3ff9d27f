package com.allarix.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

/**
 * 倒计时：在图片控件上显示 3、2、1，结束后广播拍照或录像<br>
 * Each tick draws the seconds left, after the given text, into the image view. At the end the view
 * gets back its own picture and visibility, and "time_finish" (photo) or "time_finish_video"
 * (video) is broadcast.
 */
public class MyCountTimer extends CountDownTimer {

	private static final int SIZE = 120;

	private Context mContext;
	private ImageView imageView;
	private String text;
	private boolean isPhoto;
	private int visibility;
	private Drawable drawable;

	public MyCountTimer(Context context, long millisInFuture, long countDownInterval, ImageView imageView,
			String text, boolean isPhoto) {
		super(millisInFuture, countDownInterval);
		this.mContext = context;
		this.imageView = imageView;
		this.text = text;
		this.isPhoto = isPhoto;
		this.visibility = imageView.getVisibility();
		this.drawable = imageView.getDrawable();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Ticks come at 3.1 s, 2.1 s, 1.1 s and 0.1 s left: the last one keeps showing 1.
		long seconds = millisUntilFinished / 1000;
		if (seconds > 0) {
			imageView.setImageBitmap(drawText(text + seconds));
			imageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFinish() {
		imageView.setImageDrawable(drawable);
		imageView.setVisibility(visibility);
		mContext.sendBroadcast(new Intent(isPhoto ? "time_finish" : "time_finish_video"));
	}

	private static Bitmap drawText(String s) {
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(SIZE * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(s, SIZE / 2f, SIZE / 2f - (fm.ascent + fm.descent) / 2, paint);
		return bitmap;
	}
}
