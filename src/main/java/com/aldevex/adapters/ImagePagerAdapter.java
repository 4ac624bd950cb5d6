/*
 * Feeds a ViewPager one WebImage page per URL. instantiateItem builds each view through
 * createImageView, adds it to the container at full size, starts its load and returns the view
 * itself as the page key. That is why isViewFromObject is a plain identity check and destroyItem
 * removes that same view. The list is held as given, and a null list gives no pages.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.aldevex.widgets.WebImage;

import java.util.List;

/** One WebImage page per image URL. */
public class ImagePagerAdapter extends PagerAdapter {

	protected final List<String> images;
	private final View.OnClickListener clickListener;

	/** @param clickListener gets taps on the images, may be null */
	public ImagePagerAdapter(List<String> images, View.OnClickListener clickListener) {
		this.images = images;
		this.clickListener = clickListener;
	}

	/**
	 * Subclasses may return their own WebImage, which instantiateItem then wires and loads like
	 * the default one.
	 */
	protected WebImage createImageView(Context context) {
		return new WebImage(context);
	}

	@Override
	public int getCount() {
		return images == null ? 0 : images.size();
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		WebImage image = createImageView(container.getContext());
		if (clickListener != null) {
			image.setOnClickListener(clickListener);
		}
		container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		image.load(images.get(position));
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
