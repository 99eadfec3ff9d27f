package com.allarix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 画线飞行：画出手指划过的路径<br>
 * While enabled it takes the touches over the stick, draws the line the finger traces and, when
 * the finger lifts, hands the line's points to its listener.
 */
public class PathView extends View {

	private Path path = new Path();
	private List<PointF> points = new ArrayList<PointF>();
	private Paint paint = new Paint();
	private OnPathListener listener;

	public interface OnPathListener {
		void onPath(List<PointF> points);
	}

	public PathView(Context context) {
		super(context);
		initPaint();
	}

	public PathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
	}

	public void setOnPathListener(OnPathListener listener) {
		this.listener = listener;
	}

	public void clear() {
		path.reset();
		points = new ArrayList<PointF>();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clear();
			path.moveTo(x, y);
			points.add(new PointF(x, y));
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(x, y);
			points.add(new PointF(x, y));
			break;
		case MotionEvent.ACTION_UP:
			if (listener != null && points.size() > 0) {
				listener.onPath(points);
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}
}
