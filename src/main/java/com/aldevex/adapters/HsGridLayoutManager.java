package com.aldevex.adapters;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/** The grid of the listing results. */
public class HsGridLayoutManager extends GridLayoutManager {

	public HsGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
}
