/*
 * Turns horizontal drags on a row into menu-revealing scrolls while every event is still passed on
 * to ListView for vertical scrolling and clicks. A drag only moves the row it started on, and on
 * release or cancel that row is settled open or closed. onMeasure publishes the list width to
 * SlideItemView.itemWidth, and every child is cast to SlideItemView.
 */
package com.core.widget.SlideList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView滑动事件的区分
 */
public class SlideListView extends ListView {
	// 上下移动的临近值
	private float touchSlop = ViewConfiguration.get(getContext())
			.getScaledTouchSlop();

	public SlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideListView(Context context) {
		super(context);
	}
	
	// 上一次移动的位置, 用于计算滑动偏移量
	private float lastX, lastY;
	private float downX, downY;
	/**
	 * Adapter position under the finger at ACTION_DOWN, or AdapterView.INVALID_POSITION when no
	 * row was hit.
	 */
	private int downPosition;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();// 按下的落点
			lastX = event.getX(); // 上一次移动的位置
			lastY = event.getY();
			downPosition = pointToPosition((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Uses the change since the previous move event, so each step scrolls the row by how
			// far the finger just travelled; a step counts as horizontal when its x change exceeds
			// its y change.
			float xOffset = event.getX() - lastX;
			float yOffset = event.getY() - lastY;
			if (Math.abs(xOffset) > Math.abs(yOffset)) {
				// 判断是否有点击到item 防止 点了两个Item
				int movePosition = pointToPosition((int) event.getX(), (int)event.getY());
				if (downPosition != AdapterView.INVALID_POSITION && movePosition == downPosition) {
					// 找到 当前的Item 进行滚动
					SlideItemView item = (SlideItemView) getChildAt(movePosition - getFirstVisiblePosition());
					if (item == null) {
						break;
					}
					item.scrollBy((int)xOffset);
				}
			}
			lastX = event.getX();
			lastY = event.getY();// 上一次的落点
			break;
		case MotionEvent.ACTION_CANCEL:
			if (downPosition!= AdapterView.INVALID_POSITION) {
				SlideItemView item = (SlideItemView) getChildAt(downPosition - getFirstVisiblePosition());
				if (item == null) {
					break;
				}
				item.closeMenu();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Unlike ACTION_MOVE, the decision on release uses the total offset since the finger
			// went down.
			float previousOffsetX = event.getX() - downX;
			float previousOffsetY = event.getY() - downY;
			// 判断是否横向滑动并超过了临近值
			if (Math.abs(previousOffsetX) > Math.abs(previousOffsetY) && Math.abs(previousOffsetX) >= touchSlop) {
				// 判断是否按在同一个ItemView上
				int endPosition = pointToPosition((int) event.getX(), (int) event.getY());
				if (downPosition != AdapterView.INVALID_POSITION && endPosition == downPosition) {
					// 获取当前点击滑动的子Item
					SlideItemView item = (SlideItemView) getChildAt(endPosition - getFirstVisiblePosition());
					if (item == null) {
						break;
					}
					if (item.shouldOpenMenu((int)previousOffsetX)) {
						item.closeMenu();
					} else {
						item.openMenu();
					}
				} else if (endPosition != downPosition) {
					// 处理按下时所在的Item
					SlideItemView lastItem = (SlideItemView) getChildAt(downPosition - getFirstVisiblePosition());
					if (lastItem == null) {
						break;
					}
					if (lastItem.shouldOpenMenu((int) previousOffsetX)) {
						lastItem.closeMenu();
					} else {
						lastItem.openMenu();
					}
				}
			} else {
				// 滑动不到touchSlop时也要处理按下时所在的Item
				SlideItemView lastItem = (SlideItemView) getChildAt(downPosition - getFirstVisiblePosition());
				if (lastItem == null) {
					break;
				}
				if (lastItem.shouldOpenMenu((int) previousOffsetX)) {
					lastItem.closeMenu();
				} else {
					lastItem.openMenu();
				}
			}

			break;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 父布局传递给自己的大小
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 得到这个宽度
		SlideItemView.itemWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// Runs before super.onMeasure so that rows already attached get the new width before they
		// are measured.
		for (int i=0; i < getChildCount(); i++) {
			SlideItemView child = (SlideItemView) getChildAt(i);
			child.resizeViews();
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
