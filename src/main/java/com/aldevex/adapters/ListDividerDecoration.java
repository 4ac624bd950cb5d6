package com.aldevex.adapters;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/** The theme's divider between the rows of a vertical list. */
public class ListDividerDecoration extends DividerItemDecoration {

	public ListDividerDecoration(Context context) {
		super(context, VERTICAL);
	}
}
