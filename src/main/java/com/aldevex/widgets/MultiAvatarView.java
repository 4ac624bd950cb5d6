/*
 * Keeps exactly as many WebImage children as there are URLs, at most three, trimming from the end
 * or adding equal-width rounded ones.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.List;

/** Up to three round avatars side by side, one per URL. */
public class MultiAvatarView extends LinearLayout {

	private static final int MAX_AVATARS = 3;

	public MultiAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAvatarUrls(List<String> urls) {
		int count = Math.min(urls.size(), MAX_AVATARS);
		while (getChildCount() > count) {
			removeViewAt(getChildCount() - 1);
		}
		while (getChildCount() < count) {
			WebImage image = new WebImage(getContext());
			image.setHasRoundedBorder(true);
			addView(image, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		for (int i = 0; i < count; i++) {
			WebImage image = (WebImage) getChildAt(i);
			String url = urls.get(i);
			// a missing URL shows the error placeholder
			if (url == null || !url.equals(image.getImageUrl())) {
				image.load(url);
			}
		}
	}
}
