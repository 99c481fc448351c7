package com.suntek.contact.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * 联系人字母索引条: draws "#" and A-Z from top to bottom over the height given to setHight. Touching
 * a letter scrolls the list to the first contact of that letter (if there is one) and shows the
 * letter large in the middle of the screen until the finger lifts.
 */
public class QuickAlphabeticBar extends View {
	public static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private ListView listView;
	private TextView letterView;
	private Map<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	private int hight;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickAlphabeticBar(Context context) {
		super(context);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Adds the big letter shown while the bar is touched to the activity's content.
	 */
	public void init(Activity activity) {
		letterView = new TextView(activity);
		letterView.setTextSize(48);
		letterView.setTextColor(Color.WHITE);
		letterView.setBackgroundColor(0x99000000);
		letterView.setGravity(Gravity.CENTER);
		letterView.setVisibility(View.INVISIBLE);
		int size = (int) (96 * getResources().getDisplayMetrics().density);
		activity.addContentView(letterView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setHight(int hight) {
		this.hight = hight;
		invalidate();
	}

	/**
	 * Letter -> position of its first row in the list, filled by ContactAdapter.
	 */
	public void setAlphaIndexer(Map<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (hight <= 0) {
			return;
		}
		float slot = (float) hight / LETTERS.length;
		paint.setColor(Color.GRAY);
		paint.setTextSize(slot * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, slot * (i + 1) - slot * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (letterView != null) letterView.setVisibility(View.INVISIBLE);
			return true;
		}
		if (hight <= 0) {
			return true;
		}
		int index = (int) (event.getY() * LETTERS.length / hight);
		// A finger dragged past either end stays on the first or last letter.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		String letter = LETTERS[index];
		if (letterView != null) {
			letterView.setText(letter);
			letterView.setVisibility(View.VISIBLE);
		}
		Integer position = alphaIndexer.get(letter);
		if (position != null && listView != null) {
			listView.setSelection(position);
		}
		return true;
	}
}
