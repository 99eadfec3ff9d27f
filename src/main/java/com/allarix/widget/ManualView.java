/*
 * Holds two joysticks and packs their values into four byte channels sent out through a
 * MsgCallback. Channel3 always comes from the left stick's x and channel1 from the right stick's
 * x. isRight picks which stick's vertical becomes channel4 (the right stick when true) and which
 * becomes channel2. Hold mode goes to the channel4 stick; line drawing, path visibility and
 * getRightState go to the channel2 stick. These setters read isRight when called, so setRight must
 * come first.
 */
package com.allarix.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.Common;
import com.fh.util.MsgCallback;
import com.micro.ViewUtils;
import com.micro.view.annotation.ViewInject;
import com.allarix.rxdrone.R;

/*
 * 手动view
 */
public class ManualView extends RelativeLayout {
	private MsgCallback msgCallback;
	private Context mContext;
	@ViewInject(R.id.leftRudder)
	private LeftRockerBgView leftRudder;
	@ViewInject(R.id.rightRudder)
	private LeftRockerBgView rightRudder;
	private boolean isRight;

	/**
	 * Every channel starts at -128, bit pattern 0x80, which is 128 read as an unsigned byte. A
	 * byte cast keeps the low eight bits, so 200 is sent as -56.
	 */
	private byte channel1 = -128;

	private byte channel2 = -128;

	private byte channel3 = -128;

	private byte channel4 = -128;

	// 遥杆视图半径
	private int bgRadius;
	// 遥杆半径
	private int wheelRadius;
	// 操控按钮半径
	private int cbRadius;
	/**
	 * Mirrors the sticks' speed mode and picks how channel4 is scaled.
	 */
	private int speed;
	int i;

	public ManualView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(mContext);
	}

	public ManualView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		initView(mContext);
	}

	public ManualView(Context context) {
		super(context);
		mContext = context;
		initView(mContext);
	}

	private void initView(Context context) {
		View.inflate(context, R.layout.view_rx_manual, this);
		ViewUtils.inject(this);
		leftRudder.setRudderListener(new RudderListener() {
			@Override
			public void onSteeringWheelChanged(int action, Point rockerPosition) {
				if (isRight){
					channel3 = (byte) rockerPosition.x;
					channel2 = (byte) rockerPosition.y;
				} else {
					channel3 = (byte) rockerPosition.x;
					// Rescales mode 0's 90..166 vertical to 0..256: 90 gives 0, 128 gives 128, and
					// 166 gives 256, which is sent as -1 (0xFF) because a cast would wrap 256 to
					// 0.
					if (speed == 0){
						j = (int) ((rockerPosition.y-90)/38.0*128.0);
						if (j == 256){
							channel4 = -1;
						} else {
							channel4 = (byte) j;
						}
					}
					if (speed == 1){
						// Same for mode 1's 50..206: 50 gives 0, 128 gives 128, and 206 gives 256,
						// which becomes -1.
						j = (int) ((rockerPosition.y-50)/78.0*128.0);
						if (j == 256){
							channel4 = -1;
						} else {
							channel4 = (byte) j;
						}
					}
					if (speed == 2){
						// Mode 2's 0..250 vertical passes through unscaled.
						channel4 = (byte) rockerPosition.y;
					}
				}
				sendValue();
			}
		});
		rightRudder.setRudderListener(new RudderListener() {
			@Override
			public void onSteeringWheelChanged(int action, Point rockerPosition) {
				if (isRight) {
					channel1 = (byte) rockerPosition.x;
					if (speed == 0){
						// Same channel4 scaling as the left stick uses when isRight is false.
						j = (int) ((rockerPosition.y-90)/38.0*128.0);
						if (j == 256){
							channel4 = -1;
						} else {
							channel4 = (byte) j;
						}
					}
					if (speed == 1){
						j = (int) ((rockerPosition.y-50)/78.0*128.0);
						if (j == 256){
							channel4 = -1;
						} else {
							channel4 = (byte) j;
						}
					}
					if (speed == 2){
						channel4 = (byte) rockerPosition.y;
					}
				} else {
					channel1 = (byte) rockerPosition.x;
					channel2 = (byte) rockerPosition.y;
				}
				sendValue();
			}
		});
	}

	int j;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void setMsgCallback(MsgCallback msgCallback) {
		this.msgCallback = msgCallback;
	}

	public void setRight(boolean isRight) {
		this.isRight = isRight;
	}

	/**
	 * Each call sends all four channels, so the other stick's last values go along. With no
	 * callback nothing is sent, but the channels keep updating.
	 */
	private void sendValue() {
		if (msgCallback != null) {
			Message msg = new Message();
			Bundle bunder = new Bundle();
			bunder.putByte("Channel1", channel1);
			bunder.putByte("Channel2", channel2);
			bunder.putByte("Channel3", channel3);
			bunder.putByte("Channel4", channel4);
			msg.what = Common.MANUAL_VALUE;
			msg.setData(bunder);
			msgCallback.onCallback(msg);
		}
	}

	/**
	 * Line mode goes to the stick that feeds channel2.
	 */
	public void setDrawLineEnable(boolean b) {
		if (isRight) {
			leftRudder.setDrawLineEnable(b);
		} else {
			rightRudder.setDrawLineEnable(b);
		}
	}

	/**
	 * On the channel2 stick, true shows the path view and hides the wheel image, and false does
	 * the reverse; both branches run the same calls.
	 */
	public void setRightRoker(boolean isVisibity){
		if (isRight){
			if (!isVisibity){
				leftRudder.setWheelVisib(isVisibity ? false:true);
				leftRudder.setPathViwVisib(isVisibity);
				
			} else {
				leftRudder.setWheelVisib(isVisibity ? false:true);
				leftRudder.setPathViwVisib(isVisibity);
			}
		} else {
			if (!isVisibity){
				rightRudder.setWheelVisib(isVisibity ? false:true);
				rightRudder.setPathViwVisib(isVisibity);
				
			} else {
				rightRudder.setWheelVisib(isVisibity ? false:true);
				rightRudder.setPathViwVisib(isVisibity);
			}
		}
	}

	public void setHold(boolean isHold) {
		if (isRight){
			rightRudder.setHold(isHold);
		} else {
			leftRudder.setHold(isHold);
		}
	}

	/**
	 * Forwarded to both sticks so their ranges match the channel4 scaling above.
	 */
	public void setSpeed(int speed) {
		this.speed = speed;
		leftRudder.setSpeed(speed);
		rightRudder.setSpeed(speed);
	}

	/**
	 * Expects 0..256 per axis, with 128 on the centre.
	 */
	public void setRightRudderPoint(Point point) {
		rightRudder.setCtrlPoint(point);
	}

	public void setLeftRudderPoint(Point point) {
		leftRudder.setCtrlPoint(point);
	}

	/**
	 * Gesture state of the channel2 stick.
	 */
	public boolean getRightState() {
		return isRight?leftRudder.getState():rightRudder.getState();
	}

	public boolean getRockerState() {
		return leftRudder.getState() || rightRudder.getState();
	}

}
