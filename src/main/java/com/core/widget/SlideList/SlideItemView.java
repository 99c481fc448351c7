/*
 * Hosts one list row as a horizontal pair of children: a content view as wide as the list, with a
 * menu view beside it, and the pair slides left to reveal the menu. The Scroller's final X records
 * how far the row is open. scrollBy, openMenu and closeMenu each start a scroll from that value,
 * and computeScroll plays the animation. setView must run before the other methods, and the static
 * itemWidth that SlideListView.onMeasure writes sizes every instance.
 */
package com.core.widget.SlideList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 自定义的ViewGroup 管理里面的两个子控件 实现滚动
 */
public class SlideItemView extends LinearLayout {
	private View contentView;// 正常界面的控件
	private View menuView;// 删除这块区域的控件
	private Scroller scroller;
	private SlideListView listView;
	/**
	 * Fraction of itemWidth given to the menu; for example, itemWidth 1080 and ratio 0.25 give a
	 * 270-pixel menu.
	 */
	private float menuRatio;
	
	/**
	 * Shared by all rows; whatever it holds when setView or resizeViews runs becomes the content
	 * width.
	 */
	public static int itemWidth;

	public SlideItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SlideItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlideItemView(Context context) {
		super(context);
		init();
	}

	/**
	 * 实例化滚动Scroller 设置水平方向
	 */
	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		scroller = new Scroller(getContext());
	}

	// 更新UI界面 调用周期
	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while a scroll runs, so each frame moves the view and
		// postInvalidate asks for the next frame until the Scroller finishes.
		if (scroller.computeScrollOffset()) {
			// 实现平滑滚动
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();// 调用invalidate 在非UI线程
		}
		super.computeScroll();
	}

	/**
	 * 在list item中继续自定义Item 某些初始化操作
	 */
	public void setView(SlideListView listView, int contentViewId,
			int menuViewId, float menuRatio) {
		// The content is added first and fills itemWidth, so the menu added after it sits just
		// past the right edge until the row scrolls.
		this.listView = listView;
		contentView = View.inflate(getContext(), contentViewId, null);
		menuView = View.inflate(getContext(), menuViewId, null);
		this.menuRatio = menuRatio;
		
		// 布局参数 控制子view的行为 不是view的行为 (固定大小或者拉伸大小)
		
		// 第一个子控件
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				itemWidth,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(contentView, contentParams);
		// 第二个子View 删除
		LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(
				(int) (itemWidth * menuRatio),
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(menuView, menuParams);
	}

	public View getContent() {
		return contentView;
	}

	public View getMenu() {
		return menuView;
	}

	/**
	 * 滚动合拢
	 */
	public void closeMenu() {
		scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(),
				-scroller.getFinalX(), 0);
		invalidate();
	}

	/**
	 * 滚动打开
	 */
	public void openMenu() {
		scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(),
				menuView.getWidth() - scroller.getFinalX(), 0);
		invalidate();
	}

	/**
	 * 根据当前偏移量判断菜单应合拢还是打开
	 * 
	 * @return true 应该合拢
	 */
	public boolean shouldOpenMenu(int offsetX) {
		// Returns true when the row should settle closed. With a 200-pixel menu, a rightward
		// release closes unless more than 150 pixels are still open, and a leftward release opens
		// once past 50 pixels.
		if (menuView.getWidth() == 0) {
			// 有可能resizeViews方法没有执行
			resizeViews();
		}
		if ( offsetX > 0 ) {
			return scroller.getFinalX() < menuView.getWidth() * 3 / 4;
		} else {
			return scroller.getFinalX() < menuView.getWidth() / 4;
		}
	}

	/**
	 * 左右滑动 边界值处理
	 */
	public void scrollBy(int offsetX) {
		// Positive offsets are rightward finger moves that close the menu, and the target stays
		// within 0 to the menu width. With a 200-pixel menu at 50, a move of +80 scrolls only -50;
		// at 190, a move of -30 stops at 200.
		if ( offsetX > 0 ) { // 关闭菜单
			if (scroller.getFinalX() > 0) {
				if (offsetX > scroller.getFinalX()) {
					scroller.startScroll(scroller.getFinalX(),
							scroller.getFinalY(),
							-scroller.getFinalX(), 0);
				} else {
					scroller.startScroll(scroller.getFinalX(),
							scroller.getFinalY(),
							-offsetX, 0);
				}
			}
			else { // 左边偏移量是0
				scroller.setFinalX(0);
			}
			invalidate();// 仅支持UI线程
		} else { // 打开菜单
			// 右边超出 调整
			if (scroller.getFinalX() < menuView.getWidth()) {
				if (scroller.getFinalX() - offsetX > menuView.getWidth()) {
					scroller.startScroll(scroller.getFinalX(),
							scroller.getFinalY(),
							menuView.getWidth() - scroller
									.getFinalX(),
							0);
				} else {
					scroller.startScroll(scroller.getFinalX(),
							scroller.getFinalY(),
							-offsetX, 0);
				}
			}
			else { // scroller.finalX >= menuView.getWidth()
				scroller.setFinalX(menuView.getWidth());
			}
			invalidate();// 仅支持UI线程
		}
	}

	/**
	 * 重新调整联动Item的控件大小
	 */
	public void resizeViews() {
		// Creates layout params when a child has none yet and otherwise updates only the width,
		// keeping both children in step with the current itemWidth.
		ViewGroup.LayoutParams params = contentView.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(itemWidth,
					ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			params.width = itemWidth;
		}
		
		contentView.setLayoutParams(params);
		// 调整第二个子控件
		params = menuView.getLayoutParams();
		if (params == null) {
			params = new LayoutParams((int)(itemWidth * menuRatio),
					ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			params.width = (int) (itemWidth * menuRatio);
		}
		menuView.setLayoutParams(params);
	}
}
