/*
 * A trim control: a seek bar that ignores touches and moves one step at a time through two pairs
 * of minus and plus views, each step playing the default notification sound. Every progress change
 * is copied into pos and reported through ICallBack. The attributes set the maximum, the start
 * value and the orientation, and they are read before initView because initView uses them. pos
 * only takes the start value on the first focus gain, because the first setProgress runs before
 * the listener is attached.
 */
package com.allarix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.allarix.rxdrone.R;

/**
 * 功能：微调控件<br>
 * 
 */
public class MicroTrimView extends LinearLayout {

	private static final String TAG = "MicroTrimView_TAG";
	private SeekBar seekBar;
	private ImageButton subBtn;
	private ImageButton addBtn;
	private View vsub;
	private View vadd;

	private ICallBack iCallBack = null;
	private int pos;

	private int mPos;
	/**
	 * 127 applies only with the context-only constructor, which skips initValue; the attribute
	 * default is 128.
	 */
	private int position = 127;
	private int ctrlY = 127;
	private Context mContext;
	private int minRange = 0;
	private int maxRange = 255;
	private ImageView bg;
	private String title = "";
	private boolean isHorizontal;

	public MicroTrimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initValue(attrs);
		initView(context);
	}

	public MicroTrimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initValue(attrs);
		initView(mContext);
	}

	public MicroTrimView(Context context) {
		super(context);
		mContext = context;
		initView(mContext);
	}

	private void initValue(AttributeSet attrs) {
		// Reads RxMicroTrim by index: 0 is the maximum (default 255), 1 the start progress
		// (default 128), 2 horizontal (default true).
		TypedArray a = mContext.obtainStyledAttributes(attrs,
				R.styleable.RxMicroTrim);
		maxRange = a.getInteger(0, 255);
		position = a.getInteger(1, 128);
		isHorizontal = a.getBoolean(2, true);
		a.recycle();
	}

	private static void startAlarm(Context context) {
		// Plays the default notification sound once per step and stays silent if no default is
		// set.
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		if (uri != null) {
			Ringtone rt = RingtoneManager.getRingtone(context, uri);
			rt.play();
		}
	}

	private void initView(Context context) {
		// The context-only constructor leaves isHorizontal false, so it always gets the vertical
		// layout.
		if (isHorizontal) {
			View.inflate(context, R.layout.widget_rx_microtrim_h, this);
			seekBar = (SeekBar) findViewById(R.id.seekBar);
		} else {
			View.inflate(context, R.layout.widget_rx_microtrim, this);
			seekBar = (VerticalSeekBar) findViewById(R.id.seekBar);
		}

		seekBar.setMax(maxRange);
		seekBar.setProgress(position);
		subBtn = (ImageButton) findViewById(R.id.subBtn);
		addBtn = (ImageButton) findViewById(R.id.addBtn);
		vsub = findViewById(R.id.trim_vsub);
		vadd = findViewById(R.id.trim_vadd);

		// trim_vsub and trim_vadd repeat the buttons' actions, and all four listeners share pos.
		vsub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps stop at 0 and at the bar's maximum, where neither the sound nor the
				// callback fires.
				if (pos > 0) {
					startAlarm(mContext);
					pos--;
					seekBar.setProgress(pos);
				}
			}
		});
		vadd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pos < seekBar.getMax()) {
					startAlarm(mContext);
					pos++;
					seekBar.setProgress(pos);
				}
			}
		});

		subBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pos > 0) {
					startAlarm(mContext);
					pos--;
					seekBar.setProgress(pos);
				}
			}
		});
		addBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pos < seekBar.getMax()) {
					startAlarm(mContext);
					pos++;
					seekBar.setProgress(pos);
				}
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Keeps pos in step with the bar whatever moved it, so clicks and setPosition both
				// reach the callback.
				pos = progress;
				if (iCallBack != null) {
					iCallBack.onClickButton(pos);
				}
			}
		});
		// 屏蔽拖动，只能通过加减按钮调整
		seekBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public int getPosition() {
		return pos;

	}

	/**
	 * Also reports through the callback when the progress actually changes.
	 */
	public void setPosition(int pos) {
		this.pos = pos;
		this.seekBar.setProgress(pos);
	}

	public void onClickEvent(ICallBack iCallBack) {
		this.iCallBack = iCallBack;
	}

	public interface ICallBack {
		void onClickButton(int position);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			// Syncs pos with the start progress, which the listener never saw.
			pos = seekBar.getProgress();
		}
	}
}
