/*
 * A HorizontalScrollView that reports each scroll change to the listeners of its ScrollDispatcher
 * before normal scroll handling. Listeners go straight into the dispatcher's package-visible list.
 */
package com.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class MyHScrollView extends HorizontalScrollView {

	public MyHScrollView(Context context) {
		super(context);
	}

	public MyHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Listeners are told before the superclass handles the change.
		if (scrollDispatcher != null) {
			scrollDispatcher.dispatchScrollChanged(l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * Each view owns its own dispatcher; the field is package-visible and non-final, so code in
	 * this package can swap it.
	 */
	ScrollDispatcher scrollDispatcher = new ScrollDispatcher();

	public static class ScrollDispatcher {
		List<OnScrollListener> listeners = new ArrayList<MyHScrollView.OnScrollListener>();

		public void dispatchScrollChanged(int l, int t, int oldl, int oldt) {
			if (listeners == null || listeners.size() == 0) {
				return;
			}
			// Null entries in the list are skipped; size is re-read on every pass of the loop.
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i) != null) {
					listeners.get(i).onScrollChanged2(l, t, oldl, oldt);
				}
			}
		}
	}

	public interface OnScrollListener {
		void onScrollChanged2(int l, int t, int oldl, int oldt);
	}
}
