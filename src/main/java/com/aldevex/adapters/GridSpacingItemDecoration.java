package com.aldevex.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a grid, also with cells spanning several columns. With
 * includeEdge the outer edges get the same gap.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

	private final int spanCount;
	private final int spacing;
	private final boolean includeEdge;

	/** @param maxPerRow the most cells a row holds (the grid's own spans decide the layout) */
	public GridSpacingItemDecoration(int spanCount, int maxPerRow, int spacing, boolean includeEdge) {
		this.spanCount = spanCount;
		this.spacing = spacing;
		this.includeEdge = includeEdge;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int column = 0, span = 1;
		if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
			GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
			column = lp.getSpanIndex();
			span = lp.getSpanSize();
		}
		boolean firstRow = isFirstRow(parent, parent.getChildAdapterPosition(view));
		if (includeEdge) {
			outRect.left = spacing - column * spacing / spanCount;
			outRect.right = (column + span) * spacing / spanCount;
			outRect.top = firstRow ? spacing : 0;
			outRect.bottom = spacing;
		} else {
			outRect.left = column * spacing / spanCount;
			outRect.right = spacing - (column + span) * spacing / spanCount;
			outRect.top = firstRow ? 0 : spacing;
		}
	}

	private boolean isFirstRow(RecyclerView parent, int position) {
		if (position == RecyclerView.NO_POSITION) {
			return false;
		}
		if (parent.getLayoutManager() instanceof GridLayoutManager) {
			GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
			return lookup.getSpanGroupIndex(position, spanCount) == 0;
		}
		return position < spanCount;
	}
}
