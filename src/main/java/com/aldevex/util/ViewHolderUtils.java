package com.aldevex.util;

import android.util.SparseArray;
import android.view.View;

/** Finds views inside a list row once, keeping them in the row's tag. */
public final class ViewHolderUtils {

	private ViewHolderUtils() {
	}

	@SuppressWarnings("unchecked")
	public static View findView(View row, int id) {
		SparseArray<View> holder = (SparseArray<View>) row.getTag();
		if (holder == null) {
			holder = new SparseArray<>();
			row.setTag(holder);
		}
		View view = holder.get(id);
		if (view == null) {
			view = row.findViewById(id);
			holder.put(id, view);
		}
		return view;
	}
}
