/*
 * Shows a swipeable set of pages together with a row of indicator dots. setViews replaces the page
 * list and rebuilds one dot per page, and the inner adapter serves pages straight from that list,
 * using each view as its own key. PageChangeRelay forwards pager events to the caller's listener
 * and moves the highlight to the selected dot. The listener given to setOnClickListener goes to
 * the pages, not to this frame, and only to pages instantiated after it is set.
 */
package com.core.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.at.lock.R;

import java.util.ArrayList;
import java.util.List;

public class UIViewPager extends FrameLayout {
	private Context context;

	private LinearLayout dotLayout;

	/**
	 * Holds one dot per page when there are two or more pages, and none otherwise.
	 */
	private List<ImageView> dotViews = new ArrayList<ImageView>();
	private List<View> views = new ArrayList<View>();

	private ViewPagerAdapter adapter = null;
	private ViewPager viewPager = null;

	private View.OnClickListener itemClickListener = null;

	private ViewPager.OnPageChangeListener pageChangeListener = null;

	public UIViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	public UIViewPager(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.context = context;
		init();
	}

	public UIViewPager(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.uiviewpager,
				null);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		adapter = new ViewPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new PageChangeRelay());
		dotLayout = (LinearLayout) view.findViewById(R.id.dot_layout);
		addView(view);
	}

	public void setViews(List<View> views) {
		this.views = views;
		// Old dots are removed one by one, so any other children of the dot layout stay.
		for (ImageView dot : dotViews) {
			dotLayout.removeView(dot);
		}
		dotViews.clear();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// One params object is shared by every dot; the margins are in pixels.
		params.bottomMargin = 10;
		params.leftMargin = 10;
		params.gravity = Gravity.BOTTOM;

		if (views.size() > 1) {
			dotLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < views.size(); i++) {
				ImageView iv = new ImageView(context);
				// Dots take ids 0 to n-1, matching page positions.
				iv.setId(i);
				iv.setScaleType(ImageView.ScaleType.MATRIX);
				iv.setLayoutParams(params);
				if (i == 0) {
					iv.setImageResource(R.drawable.page_now);
				} else {
					iv.setImageResource(R.drawable.page);
				}
				dotLayout.addView(iv, params);
				dotViews.add(iv);
			}
		} else {
			dotLayout.setVisibility(View.GONE);
		}
		// Pages no longer in the list report POSITION_NONE from getItemPosition, so the pager
		// drops them on this refresh.
		adapter.notifyDataSetChanged();
	}

	public void setViews(int[] backgrounds) {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < backgrounds.length; i++) {
			views.add(createPage(backgrounds[i]));
		}
		setViews(views);
	}

	public View createPage(int resId) {
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(resId);
		return ll;
	}

	public void setCurrentItem(int arg0) {
		// Indexes at or beyond the page count are ignored.
		if (arg0 < views.size()) {
			viewPager.setCurrentItem(arg0);
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Replaces the frame's own click handling: the listener is stored for the pages rather
		// than attached here.
		itemClickListener = listener;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports a page's current index in the list, or POSITION_NONE once it has been
			// removed.
			int index = views.indexOf(object);
			return index >= 0 ? index : POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			// The view is both added to the pager and returned as the page key, which
			// isViewFromObject matches by identity.
			View view = views.get(position);
			if (itemClickListener != null) {
				view.setOnClickListener(itemClickListener);
			}
			return view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	class PageChangeRelay implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(arg0);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(arg0, arg1, arg2);
			}
		}

		@Override
		public void onPageSelected(int arg0) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(arg0);
			}
			// Resets every dot to the plain image, then highlights the one at the selected
			// position.
			for (int i = 0; i < dotViews.size(); i++) {
				dotViews.get(i).setImageResource(R.drawable.page);
			}
			dotViews.get(arg0).setImageResource(R.drawable.page_now);
		}
	}
}
