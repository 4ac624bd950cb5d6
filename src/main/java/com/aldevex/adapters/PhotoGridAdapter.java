/*
 * Shows a listing's photos as centre-cropped WebImage cells of fixed height and routes touches by
 * mode. Normally, clicks and long presses go to the PhotoGridListener. In edit mode, a tap asks
 * the listener to confirm a delete and a long press starts a drag through the ItemTouchHelper
 * given to setItemTouchHelper. The adapter keeps its own copy of the photos: removeItem and
 * moveItem change it with matching notifications, while setPhotos changes it without one until
 * refresh is called.
 */
package com.aldevex.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.R;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A listing's photos; in edit mode a tap asks to delete a photo and a long press drags it. */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {
    private final PhotoViewHolder.PhotoGridListener listener;
    /**
     * The adapter's own list, filled by copying in setPhotos, so later changes to the caller's
     * list don't reach the grid.
     */
    private final List<MraPhoto> photos = new ArrayList<>();
    private PhotoOptions photoOptions;
    /**
     * Null until setItemTouchHelper is called; without it, a long press in edit mode falls back to
     * onItemLongClick.
     */
    private ItemTouchHelper touchHelper;
    private boolean editMode;

    public PhotoGridAdapter(PhotoViewHolder.PhotoGridListener listener) {
        this.listener = listener;
    }

    public void setItemTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    public void setPhotoOptions(PhotoOptions photoOptions) {
        this.photoOptions = photoOptions;
    }

    /**
     * Notifies nothing, so call refresh afterwards; a null list fails in addAll.
     */
    public void setPhotos(List<MraPhoto> photos) {
        this.photos.clear();
        this.photos.addAll(photos);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public MraPhoto getPhoto(int position) {
        return photos.get(position);
    }

    public void removeItem(int position) {
        photos.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Exchanges the two entries; the photos between them keep their places.
     */
    public void moveItem(int from, int to) {
        Collections.swap(photos, from, to);
        notifyItemMoved(from, to);
    }

    public void clear() {
        photos.clear();
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Rebinds every cell so the dimming follows the mode; the click handlers read editMode only
     * when they fire.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WebImage image = new WebImage(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                parent.getResources().getDimensionPixelSize(R.dimen.photo_grid_cell_height)));
        return new PhotoViewHolder(image);
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, int position) {
        holder.image.setImageUrl(photos.get(position).getUrl());
        // Edit mode dims each photo to 70% opacity.
        holder.image.setAlpha(editMode ? 0.7f : 1f);
        // The position is read from the holder at tap time, not taken from bind time, so it stays
        // right after removals and moves.
        holder.image.setOnClickListener(v -> {
            if (editMode) {
                listener.confirmDeletePhoto(v, holder.getAdapterPosition());
            } else {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.image.setOnLongClickListener(v -> {
            if (editMode && touchHelper != null) {
                touchHelper.startDrag(holder);
            } else {
                listener.onItemLongClick(v, holder.getAdapterPosition());
            }
            // The long press is consumed in both branches, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        final WebImage image;

        PhotoViewHolder(WebImage image) {
            super(image);
            this.image = image;
        }

        public interface PhotoGridListener {
            void closeActivity();

            void confirmDeletePhoto(View itemView, int position);

            void onAddPhotosRequested();

            void onItemClick(View itemView, int position);

            void onItemLongClick(View itemView, int position);
        }
    }
}
