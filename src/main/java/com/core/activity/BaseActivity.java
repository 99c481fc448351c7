/*
 * Base for the app's activities. It gives every subclass the same shared objects: app from
 * DataCenter.clearConfig(), bleManager and netManager from their getInstance() calls. It tracks
 * whether the activity is paused and offers toasts, alerts and a loading dialog that can close
 * itself, none of which are shown once the activity is finishing. Only one loading dialog is held
 * at a time: each new call to showLoading cancels the pending dismissal and closes the previous
 * dialog before showing its own. Touches that no view consumes hide the soft keyboard.
 */
package com.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.at.lock.R;

import unnamed.DataCenter;
import unnamed.LockCommandSender;
import unnamed.LockSessionManager;
import unnamed.Logger;

public class BaseActivity extends Activity {

	/**
	 * Set per instance at construction from static accessors; subclasses use these fields directly
	 * instead of calling the accessors.
	 */
	public DataCenter app = DataCenter.clearConfig();
	public LockCommandSender bleManager = LockCommandSender.getInstance();
	public LockSessionManager netManager = LockSessionManager.getInstance();

	// 判断当前的Activity是否已经被隐藏。
	private boolean paused = false;

	/**
	 * Closes the loading dialog only if it is still showing and the activity is not finishing,
	 * then drops the reference so showLoading starts fresh; any failure is logged, not thrown.
	 */
	private Runnable dismissTask = new Runnable() {

		@Override
		public void run() {
			try {
				if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log(e.toString());
			}
		}
	};

	private Handler handler = new Handler();
	private AlertDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// paused is cleared here and set in onPause; showLoading refuses to show while it is true.
		// subTitle is looked up once and stays null on layouts without nav_sub_title.
		paused = false;

		if (subTitle == null) {
			View child = findViewById(R.id.nav_sub_title);

			if (child != null) {
				subTitle = (TextView) child;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view handled, such as taps on empty
		// space.
		this.hideKeyboard();

		return super.onTouchEvent(event);
	}

	public void hideKeyboard() {
		if (!isFinishing()) {
			InputMethodManager inputManeger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focusView = getCurrentFocus();
			if (focusView != null)
				inputManeger.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
	}

	protected void showToast(String message) {
		try {
			if (isFinishing() == true)
				return;

			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(e.toString());
		}
	}

	public void showAlert(String title, String message) {
		try {
			if (isFinishing() == true)
				return;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);

			builder.setPositiveButton("确定", null);
			builder.create().show();

		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(e.toString());
		}
	}

	/**
	 * The finishing/paused check is repeated right before show(). A hideDelay of zero or less
	 * leaves the dialog open until a later showLoading replaces it; showBriefTip passes 1000,
	 * closing it after one second.
	 */
	public void showLoading(String messge, long hideDelay) {
		try {
			if (isFinishing() || paused)
				return;

			if (progressDialog != null) {
				handler.removeCallbacks(dismissTask);
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				progressDialog = null;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage(messge);

			if (isFinishing() || paused)
				return;

			progressDialog = builder.show();

			if (hideDelay > 0) {
				handler.postDelayed(dismissTask, hideDelay);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(e.toString());
		}
	}

	public void showBriefTip(String message) {
		showLoading(message, 1000);
	}

	/**
	 * Same as showBriefTip: a dialog titled "提示" that closes itself after 1000 ms.
	 */
	public void showTip(String message) {
		showBriefTip(message);
	}

	/**
	 * Unlike showTip, this one stays open until the user presses its OK button.
	 */
	public void showTipDialog(String message) {
		showAlert("提示", message);
	}

	protected TextView subTitle;

	/**
	 * Returns the root view of the layout passed to setContentView, which is the first child of
	 * the content frame.
	 */
	protected View getContentView() {
		ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
		return rootView.getChildAt(0);
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
	 * 0.5 = 5 px.
	 */
	protected int dpToPx(float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Blocks the calling thread; an interruption is printed and otherwise ignored.
	 */
	public void sleep(long timeMS) {
		try {
			Thread.sleep(timeMS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
