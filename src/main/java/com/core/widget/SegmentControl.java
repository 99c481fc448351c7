package com.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of segments, one per child view (e.g. TextViews written inside the tag in XML). The
 * selected child is marked with setSelected, so a selector background shows it. A tap selects
 * the child and reports its index; setSelectedIndex only marks it.
 */
public class SegmentControl extends LinearLayout implements View.OnClickListener {

	public interface OnSegmentControlClickListener {
		void onSegmentControlClick(int index);
	}

	private OnSegmentControlClickListener listener;

	public SegmentControl(Context context) {
		super(context);
	}

	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SegmentControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		child.setOnClickListener(this);
	}

	public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
		this.listener = listener;
	}

	public void setSelectedIndex(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A disabled child takes no taps, so no index is reported.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}

	@Override
	public void onClick(View v) {
		int index = indexOfChild(v);
		setSelectedIndex(index);
		if (listener != null) {
			listener.onSegmentControlClick(index);
		}
	}
}
