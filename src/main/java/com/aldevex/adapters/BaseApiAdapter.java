package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/** Base of the list adapters over API results: an inflater, and the position as item id. */
public abstract class BaseApiAdapter extends BaseAdapter {

	protected final LayoutInflater inflater;

	public BaseApiAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
