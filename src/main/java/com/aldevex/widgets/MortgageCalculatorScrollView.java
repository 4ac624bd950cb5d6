/*
 * Tracks one touch gesture at a time. A down resets the start point, a downward move at the top is
 * reported as pull progress and consumed, and an up or cancel ends either the pull or the ordinary
 * scroll.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The mortgage calculator's scroll view: it reports when a drag begins and ends, and how far the
 * user pulls down past the top (0 to 1 of a third of its height).
 */
public class MortgageCalculatorScrollView extends ScrollView {

	public interface OverScrollListener {
		void onOverScroll(float pullProgress);

		void onScrollBegin();

		void onOverScrollEnd();

		void onScrollFinish();
	}

	private OverScrollListener listener;
	private float startY;
	private boolean pulling;
	private boolean began;

	public MortgageCalculatorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOverScrollListener(OverScrollListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
			// When a child takes the down event, the first event the scroll view then sees still
			// reports the scroll begin.
			began = false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener != null) {
			if (!began && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
				began = true;
				listener.onScrollBegin();
			}
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					startY = event.getY();
					began = true;
					listener.onScrollBegin();
					break;
				case MotionEvent.ACTION_MOVE:
					float pull = event.getY() - startY;
					if (getScrollY() == 0 && pull > 0) {
						pulling = true;
						// Progress is three times the pull over the height, capped at 1: on a
						// 900-pixel view, a 150-pixel pull gives 0.5.
						listener.onOverScroll(Math.min(1f, pull * 3 / getHeight()));
						// Returning here keeps the ScrollView from handling this move.
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (pulling) {
						pulling = false;
						listener.onOverScrollEnd();
					} else {
						listener.onScrollFinish();
					}
					break;
			}
		}
		return super.onTouchEvent(event);
	}
}
