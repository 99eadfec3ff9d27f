/*
 * Draws an on-screen joystick from a wheel image, a knob image and a path view, and turns touches
 * into a pair of stick values sent to a RudderListener. onWindowFocusChanged measures the images
 * to set the centre, the travel radius and the offsets of the travel square, and onTouchEvent and
 * setCtrlPoint both depend on these, so before the first focus gain the built-in defaults apply.
 * onTouchEvent keeps the knob inside the wheel and scales its position by the speed mode. On
 * release it springs the knob back, fully or only sideways in hold mode. A line drawn on the path
 * view is replayed through onTouchEvent as a timed gesture.
 */
package com.allarix.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import com.fh.listener.RudderListener;
import com.fh.util.MathUtils;
import com.allarix.rxdrone.R;

/**
 * 功能：定义摇杆背景View<br>
 * 
 */
public class LeftRockerBgView extends RelativeLayout {

	/**
	 * ACTION_RUDDER is the only action this class ever passes to the listener.
	 */
	public static final int ACTION_RUDDER = 1;// 舵轮控制
	public static final int ACTION_ATTACK = 2;// 攻击控制
	private Context mContext;

	private boolean isStop = false;
	/** 摇杆的位置 */
	private Point mRockerPosition = new Point(185,
			185);

	/** 摇杆背景的中心点 */
	private Point mCtrlPoint = new Point(
			185, 185);

	/** 摇杆背景的半径 */
	private int mRudderRadius = 69;
	/** 摇杆所摇动的转盘半径 */
	private int mWheelRadius = 240;
	/** 舵轮控制监听 */
	private RudderListener listener = null;

	/**
	 * Nine-sample windows used by the averaging helpers; initQueue zeroes them.
	 */
	private int queueLen = 9;
	private float[] xQueue = new float[queueLen];
	private float[] yQueue = new float[queueLen];
	private boolean down = false;

	/**
	 * Speed mode 0, 1 or 2 picks the value range in onTouchEvent; any other value leaves both
	 * outputs at 128.
	 */
	private int speed;

	private ImageView rudderBtn;

	private ImageView rudderBtnWheel;

	/**
	 * Refreshes the knob radius from the knob image's current width before returning it, so it
	 * reads 0 until that image has been laid out.
	 */
	public int getmRudderRadius() {
		if (rudderBtn != null) {
			mRudderRadius = rudderBtn.getWidth() / 2;
		}
		return mRudderRadius;
	}

	/**
	 * Overwrites the travel radius with half the wheel image's width, which is larger than the
	 * value onWindowFocusChanged sets (that one also subtracts 0.8 of the knob width);
	 * getWheelRadius returns the field without this refresh.
	 */
	public int getmWheelRadius() {
		if (rudderBtnWheel != null) {
			mWheelRadius = rudderBtnWheel.getWidth() / 2;
		}
		return mWheelRadius;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	/**
	 * 获取转盘半径
	 * 
	 * @return WheelRadius
	 */
	public int getWheelRadius() {
		return mWheelRadius;
	}

	/**
	 * 设置转盘半径
	 * 
	 * @param mWheelRadius
	 */
	public void setWheelRadius(int mWheelRadius) {
		this.mWheelRadius = mWheelRadius;
	}

	/**
	 * 获取中心点
	 * 
	 * @return Point
	 */
	public Point getCtrlPoint() {
		return mCtrlPoint;
	}

	/**
	 * 设置中心点
	 * 
	 * @param point
	 */
	// 0~256 50~206 90~166
	public void setCtrlPoint(Point point) {
		// Maps a 0..256 value per axis onto the travel square as radius * v / 128 + offset, so 128
		// lands on the centre; with radius 100 and offsetX 20, x 64 gives 70. The helpers return
		// their input unchanged, so no smoothing happens. The result becomes both the centre and
		// the knob position, so later touches measure distance from it.
		float xf = xAVGf(point.x);
		float yf = yAVGf(point.y);
		int x = (int) (mWheelRadius * xf / 128f) + offsetX;
		int y = (int) (mWheelRadius * yf / 128f) + offsetY;
		this.mCtrlPoint = new Point(x, y);
		this.mRockerPosition = new Point(mCtrlPoint);
		if (mRockerPosition != null) {
			setRockerPosition(mRockerPosition);
		}
		postInvalidate();
	}

	/**
	 * Top-left corner of the 2R-sided square around the centre, set in onWindowFocusChanged;
	 * subtracting it turns a knob position into 0..2R.
	 */
	private int offsetX;

	private int offsetY;

	public LeftRockerBgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initQueue();
		initValue(attrs);
		setKeepScreenOn(true);
		initView();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public LeftRockerBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initQueue();
		initValue(attrs);
		initView();
	}

	public LeftRockerBgView(Context context) {
		super(context);
		mContext = context;
		initQueue();
		initView();
	}

	private void initValue(AttributeSet attrs) {
	}

	private void initView() {
		View.inflate(mContext, R.layout.widget_rx_rudder, this);
		rudderBtnWheel = (ImageView) findViewById(R.id.rudderBtnWheel);
		rudderBtn = (ImageView) findViewById(R.id.rudderBtn);
		pathView = (PathView) findViewById(R.id.rudderPath);
		// A finished line is flown by moving the knob along it.
		pathView.setOnPathListener(new PathView.OnPathListener() {
			@Override
			public void onPath(List<PointF> points) {
				// Cancels any replay still pending so two lines never interleave, then restarts
				// from the first point.
				removeCallbacks(lineRunnable);
				linePoints = points;
				lineIndex = 0;
				post(lineRunnable);
			}
		});
	}

	private PathView pathView;
	private List<PointF> linePoints;
	private int lineIndex;

	/**
	 * Replays the drawn line as a touch: down on its first point, a move every 20 ms through the
	 * others, then up, so the listener gets the same values as a finger on the stick.
	 */
	private Runnable lineRunnable = new Runnable() {
		@Override
		public void run() {
			// For n points this sends n + 1 events: down on point 0, moves on points 1..n-1, then
			// up repeating the last point; three points finish 60 ms after the first event.
			int action;
			if (lineIndex == 0) {
				action = MotionEvent.ACTION_DOWN;
			} else if (lineIndex < linePoints.size()) {
				action = MotionEvent.ACTION_MOVE;
			} else {
				action = MotionEvent.ACTION_UP;
			}
			PointF p = linePoints.get(Math.min(lineIndex, linePoints.size() - 1));
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
			// Goes through the same touch handling as a finger, so a line that starts outside the
			// wheel is ignored entirely.
			onTouchEvent(event);
			event.recycle();
			if (action == MotionEvent.ACTION_UP) {
				pathView.clear();
			} else {
				lineIndex++;
				postDelayed(lineRunnable, 20);
			}
		}
	};

	/** Line mode: the finger draws on the path view instead of moving the knob. */
	public void setDrawLineEnable(boolean enable) {
		pathView.setEnabled(enable);
		// Turning line mode off stops a replay without sending its up event, so the knob and the
		// down flag stay as the last replayed move left them.
		if (!enable) {
			removeCallbacks(lineRunnable);
			pathView.clear();
		}
	}

	public void setWheelVisib(boolean visible) {
		rudderBtnWheel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPathViwVisib(boolean visible) {
		pathView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	public void setRudderListener(RudderListener rockerListener) {
		this.listener = rockerListener;
	}

	/**
	 * Places the knob image as a square of side 2 * mRudderRadius centred on the point, calling
	 * layout directly.
	 */
	private void setRockerPosition(Point newPoint) {
		if (newPoint != null) {
			int l = newPoint.x - mRudderRadius;
			int t = newPoint.y - mRudderRadius;
			int r = newPoint.x + mRudderRadius;
			int b = newPoint.y + mRudderRadius;
			rudderBtn.layout(l, t, r, b);
			rudderBtn.postInvalidate();
			postInvalidate();
		}
	}

	public void setWheelPosition(Point point) {
		// Uses the image's own width, not mWheelRadius, so the wheel keeps its drawn size.
		int rx = rudderBtnWheel.getWidth() / 2;
		int l = point.x - rx;
		int t = point.y - rx;
		int r = point.x + rx;
		int b = point.y + rx;
		rudderBtnWheel.layout(l, t, r, b);
		rudderBtnWheel.postInvalidate();
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int vx = 128;
		int vy = 128;
		// This distance decides both whether a down starts a gesture and whether a move must be
		// clamped to the edge.
		int len = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y, x, y);
		// A cancelled gesture ends like a lifted finger.
		boolean up = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
		// 当触屏区域不在活动范围内
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch that starts outside the wheel is consumed but reports nothing and leaves
			// down false, so the rest of that gesture is ignored too.
			if (len > mWheelRadius) {
				return true;
			}
			// A down inside the wheel skips the move block below, so it reports (128, 128) and
			// leaves the knob where it was.
			down = true;
		} else if (!down) {
			return true;
		}
		// 手指移动时; in hold mode the release reports the kept vertical the same way.
		if (event.getAction() == MotionEvent.ACTION_MOVE || (isHold && up)) {
			if (up) {
				// The knob stays where the last move left it.
			} else if (len <= mWheelRadius) { // 如果小球中心点小于摇杆背景的半径那么随着用户触屏点移动即可
				mRockerPosition.set((int) x, (int) y);
			} else { // 如果用户触屏点超出摇杆活动范围那么设置摇杆位置为计算的边缘点
				mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint, new Point(
						(int) x, (int) y), mWheelRadius);
				if (!MathUtils.inCircle(mRockerPosition.x,
						mRockerPosition.y, mCtrlPoint, mWheelRadius)) {
					mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint,
							new Point((int) x, (int) y), mWheelRadius);
				}
			}
			// Each mode scales the 0..2R offset linearly, with y inverted (2R minus the offset) so
			// pushing up raises vy. Mode 2 spans x 0..256 and y 0..250, mode 1 spans 50..206 and
			// mode 0 spans 90..166. With R 100 and the knob centred (offset 100), mode 2 gives x
			// 128 but y 125, and mode 0 gives 90 + 100 * 0.38 = 128.
			if (speed == 2) {
				vx = (int) ((mRockerPosition.x - offsetX) * (256f / (2f * mWheelRadius)) + 0f);
				vy = (int) ((2f * mWheelRadius - (mRockerPosition.y - offsetY)) * (250f / (2f * mWheelRadius)) + 0f);
			}
			if (speed == 1) {
				vx = (int) ((mRockerPosition.x - offsetX) * (156f / (2f * mWheelRadius)) + 50f);
				vy = (int) ((2f * mWheelRadius - (mRockerPosition.y - offsetY)) * (156f / (2f * mWheelRadius)) + 50f);
			}
			if (speed == 0) {
				vx = (int) (90 + (mRockerPosition.x - offsetX) * (76f / (2f * mWheelRadius)));
				vy = (int) (90 + ((2f * mWheelRadius - (mRockerPosition.y - offsetY)) * (76f / (2f * mWheelRadius))));
			}
		}

		// 当手指离开屏幕时，摇杆需要恢复在原位
		if (up) {
			if (isHold){
				// Hold mode recentres only horizontally and keeps the vertical deflection.
				mRockerPosition = new Point(mCtrlPoint.x, mRockerPosition.y);
			} else {
				mRockerPosition = new Point(mCtrlPoint);
			}
			// On release x uses the 256 scale, so a centred knob reports 128. So does y, unless
			// hold mode keeps it, when it keeps the value worked out above.
			vx = (int) (((mRockerPosition.x - offsetX) / (2f * mWheelRadius)) * 256);
			if (!isHold) {
				vy = (int) (((mRockerPosition.y - offsetY) / (2f * mWheelRadius)) * 256);
			}
			down = false;
		}
		// 设置摇杆位置并通知监听
		if (mRockerPosition != null) {
			setRockerPosition(mRockerPosition);
			if (listener != null) {
				// Every handled event, down and up included, reports exactly one value pair.
				listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(vx, vy));
			}
		}

		postInvalidate();
		return true;
	}

	private boolean isHold;

	/**
	 * Entering hold mode drops the knob to the bottom of the wheel (centre y plus radius), the
	 * lowest vertical value; leaving it recentres. Nothing is reported to the listener here.
	 */
	public void setHold(boolean isHold) {
		this.isHold = isHold;
		if (isHold){
			mRockerPosition = new Point(mCtrlPoint.x, mCtrlPoint.y+getWheelRadius());
		} else {
			mRockerPosition = new Point(mCtrlPoint);
		}
		setRockerPosition(mRockerPosition);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			// The centre comes from the knob image's current laid-out position. The travel radius
			// is the wheel's half width less 0.8 knob widths: a 400 px wheel and a 100 px knob
			// give 200 - 80 = 120.
			mRudderRadius = rudderBtn.getWidth() / 2;
			mCtrlPoint = new Point(rudderBtn.getLeft()
					+ mRudderRadius, rudderBtn.getTop() + mRudderRadius);
			mWheelRadius = (int) (rudderBtnWheel.getWidth() / 2 - (rudderBtn.getWidth() * 0.8));
			offsetX = mCtrlPoint.x - mWheelRadius;
			offsetY = mCtrlPoint.y - mWheelRadius;
			postInvalidate();
		}
	}


	private void initQueue() {
		for (int i = 0; i < queueLen; i++) {
			xQueue[i] = 0;
		}
		for (int i = 0; i < queueLen; i++) {
			yQueue[i] = 0;
		}
	}

	/**
	 * Moving average: shifts the window left, appends x and returns the mean of all nine; on a
	 * zeroed window a first value of 9 yields 1.
	 */
	private float xAVG(float x) {
		float t = 0;
		for (int i = 1; i < queueLen; i++) {
			xQueue[i - 1] = xQueue[i];
			t = t + xQueue[i - 1];
		}
		xQueue[queueLen - 1] = x;
		t = t + x;
		return t / queueLen;
	}

	private float yAVG(float x) {
		float t = 0;
		for (int i = 1; i < queueLen; i++) {
			yQueue[i - 1] = yQueue[i];
			t = t + yQueue[i - 1];
		}
		yQueue[queueLen - 1] = x;
		t = t + x;
		return t / queueLen;
	}

	/**
	 * Records x in the window but returns it unchanged.
	 */
	private float xAVGf(float x) {
		float t = x;

		for (int i = 1; i < queueLen; i++) {
			xQueue[i - 1] = xQueue[i];
		}
		xQueue[queueLen - 1] = x;
		return t;
	}

	private float yAVGf(float x) {
		float t = x;
		for (int i = 1; i < queueLen; i++) {
			xQueue[i - 1] = xQueue[i];
		}
		yQueue[queueLen - 1] = x;
		return t;
	}

	/**
	 * True between an accepted down and the following up or cancel.
	 */
	public boolean getState() {
		return down;
	}
}
