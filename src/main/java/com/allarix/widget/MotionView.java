package com.allarix.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.fh.util.Common;
import com.fh.util.MsgCallback;

/**
 * 体感控制：把手机的倾斜转换成摇杆值<br>
 * While the sensor runs, every accelerometer reading goes to the callback as Common.MOTION_VALUE
 * with "Channel1" (left/right), "Channel2" (forward/back, small is forward, as the stick's y),
 * "degree" (the direction the phone leans, 0..359 clockwise from forward) and "step" (a jolt of the
 * phone). Channels are 0x80 when the phone lies level, and they carry the tilt only while the
 * gravity flag is on.
 */
public class MotionView extends View implements SensorEventListener {

	/** The tilt, in g, that gives full stick: sin 45°. */
	private static final float FULL_TILT = 0.7071f;
	/** A change of the total acceleration above this, in m/s², counts as a step. */
	private static final float STEP_JOLT = 4f;

	private SensorManager sensorManager;
	private boolean started;
	private boolean grayFlag;
	private MsgCallback msgCallback;

	public MotionView(Context context) {
		super(context);
	}

	public MotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MotionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setMsgCallback(MsgCallback msgCallback) {
		this.msgCallback = msgCallback;
	}

	/** Tilt mode on: the channels follow the phone's tilt. */
	public void setGrayFlag(boolean grayFlag) {
		this.grayFlag = grayFlag;
	}

	public void startSensor() {
		if (started) {
			return;
		}
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void finishSensor() {
		if (started) {
			sensorManager.unregisterListener(this);
			started = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The readings are along the phone's own axes; turn them to the screen's: right and up.
		float ax = event.values[0];
		float ay = event.values[1];
		float right;
		float up;
		switch (getScreenRotation()) {
		case Surface.ROTATION_90:
			right = -ay;
			up = ax;
			break;
		case Surface.ROTATION_180:
			right = -ax;
			up = -ay;
			break;
		case Surface.ROTATION_270:
			right = ay;
			up = -ax;
			break;
		default:
			right = ax;
			up = ay;
			break;
		}
		// Leaning the right edge down makes the reading along "right" negative, leaning the top
		// edge down (forward) makes the one along "up" negative.
		float lean = -right / SensorManager.GRAVITY_EARTH;
		float forward = -up / SensorManager.GRAVITY_EARTH;
		int channel1 = 128;
		int channel2 = 128;
		if (grayFlag) {
			channel1 = toChannel(lean);
			channel2 = toChannel(-forward);
		}
		int degree = 0;
		if (lean != 0 || forward != 0) {
			degree = ((int) Math.round(Math.toDegrees(Math.atan2(lean, forward))) + 360) % 360;
		}
		float g = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
				+ event.values[2] * event.values[2]);
		boolean step = Math.abs(g - SensorManager.GRAVITY_EARTH) > STEP_JOLT;

		if (msgCallback != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putByte("Channel1", (byte) channel1);
			bundle.putByte("Channel2", (byte) channel2);
			bundle.putInt("degree", degree);
			bundle.putBoolean("step", step);
			msg.what = Common.MOTION_VALUE;
			msg.setData(bundle);
			msgCallback.onCallback(msg);
		}
	}

	/** -FULL_TILT..FULL_TILT (in g) to 0..255, 128 when level. */
	private static int toChannel(float tilt) {
		int v = Math.round(128 + 128 * tilt / FULL_TILT);
		return Math.max(0, Math.min(255, v));
	}

	private int getScreenRotation() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getRotation();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
