/*
 * Shows a list of image URLs as centre-cropped WebImage cells of fixed height and tells the
 * PhotoClickListener which cell was tapped. The URL list is held as given, not copied, so changes
 * to it show up only after the owner notifies the adapter.
 */
package com.aldevex.adapters;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.R;
import com.aldevex.widgets.WebImage;

import java.util.List;

/** A grid of photos from their URLs; a tap reports the photo and its position. */
public class PhotoGridAdapter2 extends RecyclerView.Adapter<PhotoGridAdapter2.PhotoHolder> {

    public interface PhotoClickListener {
        void onImageClicked(WebImage image, int position);
    }

    private final List<String> urls;
    private final PhotoClickListener listener;

    public PhotoGridAdapter2(List<String> urls, PhotoClickListener listener) {
        this.urls = urls;
        this.listener = listener;
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WebImage image = new WebImage(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                parent.getResources().getDimensionPixelSize(R.dimen.photo_grid_cell_height)));
        return new PhotoHolder(image);
    }

    @Override
    public void onBindViewHolder(final PhotoHolder holder, int position) {
        holder.image.setImageUrl(urls.get(position));
        // The listener gets the tapped view and the holder's current adapter position, which is -1
        // (RecyclerView.NO_POSITION) while the cell is being rebound.
        holder.image.setOnClickListener(v -> listener.onImageClicked(holder.image, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        final WebImage image;

        PhotoHolder(WebImage image) {
            super(image);
            this.image = image;
        }
    }
}
