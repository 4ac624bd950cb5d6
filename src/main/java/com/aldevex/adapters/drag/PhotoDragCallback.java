/*
 * Lets an ItemTouchHelper reorder a PhotoGridAdapter: rows may be dragged in four directions only
 * while the adapter is in edit mode, and never swiped. Long-press dragging is off here because the
 * adapter's own long-press handler starts drags. Each move is passed on to moveItem.
 */
package com.aldevex.adapters.drag;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.adapters.PhotoGridAdapter;

/** Drags photos to new places in the grid while it is in edit mode. */
public class PhotoDragCallback extends ItemTouchHelper.Callback {
    private final PhotoGridAdapter adapter;

    public PhotoDragCallback(PhotoGridAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(adapter.isEditMode() ? drag : 0, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        adapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
        // Returning true tells the helper the move has happened.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
