package com.aldevex.adapters;

/** Even gaps between the cells of a grid of columns, none at its outer edges. */
public class GridSpacingDecoration extends GridSpacingItemDecoration {

	/** @param spanSize how often a cell spans the row (0 for never; the grid's own spans decide the layout) */
	public GridSpacingDecoration(int spanSize, int columns, int spacing) {
		super(columns, columns, spacing, false);
	}
}
