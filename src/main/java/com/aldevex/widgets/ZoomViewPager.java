package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A pager of TouchImageViews that leaves drags to a zoomed image, so it pans instead of paging. */
public class ZoomViewPager extends ViewPager {

	public ZoomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof TouchImageView && ((TouchImageView) getChildAt(i)).isZoomed()) {
				return false;
			}
		}
		try {
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {
			// a pinch can hand ViewPager a pointer it does not track
			return false;
		}
	}
}
