/*
 * Turns a swipe on a RecyclerView row into a call to the OnSwipeListener, whose handler does the
 * delete; rows can never be moved. While a row is swiped, onChildDraw paints a band of the given
 * colour over the uncovered strip and draws the icon, centred vertically, on the side the row is
 * leaving. It then lets the base class shift the row.
 */
package com.aldevex.adapters.swipe;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Swipe a row away to delete it; a coloured band with an icon shows behind the row. */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

	public interface OnSwipeListener {
		void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
	}

	private final int colorRes;
	private final int drawableRes;
	private final OnSwipeListener listener;

	public SwipeToDeleteCallback(int dragDirs, int swipeDirs, int colorRes, int drawableRes, OnSwipeListener listener) {
		super(dragDirs, swipeDirs);
		this.colorRes = colorRes;
		this.drawableRes = drawableRes;
		this.listener = listener;
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		if (listener != null) {
			listener.onSwiped(viewHolder, direction);
		}
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
			int actionState, boolean isCurrentlyActive) {
		View item = viewHolder.itemView;
		if (dX != 0) {
			// The band covers only the uncovered strip. A right swipe of dX 120 on a row spanning
			// 0..1080 gives 0..120, and a left swipe of dX -120 gives 960..1080.
			int left = dX > 0 ? item.getLeft() : item.getRight() + (int) dX;
			int right = dX > 0 ? item.getLeft() + (int) dX : item.getRight();
			ColorDrawable background = new ColorDrawable(ContextCompat.getColor(recyclerView.getContext(), colorRes));
			background.setBounds(left, item.getTop(), right, item.getBottom());
			background.draw(c);
			Drawable icon = ContextCompat.getDrawable(recyclerView.getContext(), drawableRes);
			if (icon != null) {
				// The margin centres the icon vertically and doubles as its gap from the edge; a
				// 48-high icon on a 144-high row gets 48.
				int size = icon.getIntrinsicHeight(), margin = (item.getHeight() - size) / 2;
				int iconLeft = dX > 0 ? item.getLeft() + margin : item.getRight() - margin - icon.getIntrinsicWidth();
				icon.setBounds(iconLeft, item.getTop() + margin, iconLeft + icon.getIntrinsicWidth(), item.getTop() + margin + size);
				icon.draw(c);
			}
		}
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}
}
