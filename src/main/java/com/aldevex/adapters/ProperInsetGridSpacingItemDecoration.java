package com.aldevex.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Even gaps between the cells of a grid and at its outer edges; the items before firstPosition get none. */
public class ProperInsetGridSpacingItemDecoration extends GridSpacingItemDecoration {

	private final int firstPosition;

	public ProperInsetGridSpacingItemDecoration(int firstPosition, int spanCount, int spacing) {
		super(spanCount, spanCount, spacing, true);
		this.firstPosition = firstPosition;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (parent.getChildAdapterPosition(view) >= firstPosition) {
			super.getItemOffsets(outRect, view, parent, state);
		} else {
			outRect.setEmpty();
		}
	}
}
