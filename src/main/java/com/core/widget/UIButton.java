package com.core.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 获取短信验证码按钮: startCountdown disables it and shows the seconds left; when they run out, or
 * on stopCountdown, it shows its own text again and can be pressed.
 */
public class UIButton extends Button {
	private static final int COUNTDOWN_SECONDS = 60;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private CharSequence normalText;
	private int secondsLeft = 0;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			secondsLeft--;
			if (secondsLeft <= 0) {
				stopCountdown();
			} else {
				setText(secondsLeft + "秒");
				handler.postDelayed(this, 1000);
			}
		}
	};

	public UIButton(Context context) {
		super(context);
	}

	public UIButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UIButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void startCountdown() {
		if (secondsLeft > 0) {
			return;
		}
		normalText = getText();
		secondsLeft = COUNTDOWN_SECONDS;
		setEnabled(false);
		setText(secondsLeft + "秒");
		handler.postDelayed(tick, 1000);
	}

	public void stopCountdown() {
		handler.removeCallbacks(tick);
		// Callers also stop after a success that had no countdown running; the text stays then.
		if (normalText != null) {
			setText(normalText);
		}
		secondsLeft = 0;
		setEnabled(true);
	}
}
