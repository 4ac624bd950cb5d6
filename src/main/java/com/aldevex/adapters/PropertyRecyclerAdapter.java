/*
 * Binds listings to property_grid_item cells and keeps one selected position beside its own copy
 * of the listings. A tap moves the selection through setSelectedPosition, which redraws just the
 * old and the new cell. It then posts a Selected AnnotationEvent with the listing and its
 * position. Replacing or clearing the list resets the selection to -1, and removing a listing
 * shifts the selection so it stays on the same listing.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.R;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Listings as cells of the results grid or list: price, address and summary; a tap selects the
 * listing and posts it as an AnnotationEvent (Selected).
 */
public class PropertyRecyclerAdapter extends RecyclerView.Adapter<PropertyRecyclerAdapter.ViewHolder> {
    private final Context context;
    private final boolean compact;
    private final List<HomeAnnotation> annotations = new ArrayList<>();
    private boolean multiColumn;
    /**
     * -1 means no selection; getSelectedAnnotation also treats any value outside the list as none.
     */
    private int selectedPosition = -1;

    public PropertyRecyclerAdapter(Context context) {
        this(context, false, false);
    }

    /** A compact adapter leaves out the summary line. */
    public PropertyRecyclerAdapter(Context context, boolean multiColumn, boolean compact) {
        this.context = context;
        this.multiColumn = multiColumn;
        this.compact = compact;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView price, address, summary;

        ViewHolder(View view) {
            super(view);
            price = view.findViewById(R.id.listing_price);
            address = view.findViewById(R.id.listing_address);
            summary = view.findViewById(R.id.listing_summary);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.property_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HomeAnnotation annotation = annotations.get(position);
        holder.price.setText(annotation.getPriceText());
        holder.address.setText(annotation.getAddress());
        holder.summary.setText(annotation.getSummary());
        // Compact cells hide the summary; multi-column cells cut it to a single line.
        holder.summary.setVisibility(compact ? View.GONE : View.VISIBLE);
        holder.summary.setSingleLine(multiColumn);
        holder.itemView.setSelected(position == selectedPosition);
        // The tap reads the holder's current position, so a cell bound before an earlier removal
        // still selects its own listing.
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            setSelectedPosition(at);
            EventBusManager.post(new AnnotationEvent(AnnotationEvent.Type.Selected, annotations.get(at), at));
        });
    }

    @Override
    public int getItemCount() {
        return annotations.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the listing's hashCode, so equal listings get the same id.
        return annotations.get(position).hashCode();
    }

    public void setMultiColumn(boolean multiColumn) {
        this.multiColumn = multiColumn;
    }

    /**
     * Only whether there is more than one column is kept.
     */
    public void setColumnCount(int count, int maxCount) {
        setMultiColumn(count > 1);
    }

    /**
     * Each of the old and new positions is redrawn only if it lies inside the list; for example,
     * moving from 3 to -1 redraws cell 3 alone.
     */
    public void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous >= 0 && previous < annotations.size()) {
            notifyItemChanged(previous);
        }
        if (position >= 0 && position < annotations.size()) {
            notifyItemChanged(position);
        }
    }

    public boolean isSelected(int position) {
        return position == selectedPosition;
    }

    public HomeAnnotation getSelectedAnnotation() {
        return selectedPosition >= 0 && selectedPosition < annotations.size() ? annotations.get(selectedPosition) : null;
    }

    /**
     * The match uses the listing's equals; the result is -1 when the listing is absent.
     */
    public int getPosition(HomeAnnotation annotation) {
        return annotations.indexOf(annotation);
    }

    public void clear() {
        annotations.clear();
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setAnnotations(List<HomeAnnotation> list) {
        annotations.clear();
        annotations.addAll(list);
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void addAnnotation(HomeAnnotation annotation) {
        annotations.add(annotation);
        notifyItemInserted(annotations.size() - 1);
    }

    /**
     * Keeps the selection on its listing: with position 5 selected, removing 2 moves the selection
     * to 4, removing 5 clears it, and removing 7 leaves it at 5.
     */
    public void removeAnnotation(HomeAnnotation annotation) {
        int position = annotations.indexOf(annotation);
        if (position >= 0) {
            annotations.remove(position);
            if (position == selectedPosition) {
                selectedPosition = -1;
            } else if (position < selectedPosition) {
                selectedPosition--;
            }
            notifyItemRemoved(position);
        }
    }

    /**
     * A copy, so callers cannot change the adapter's list behind its notifications.
     */
    public List<HomeAnnotation> getAnnotations() {
        return new ArrayList<>(annotations);
    }

    public List<HomeAnnotation> getAllAnnotations() {
        return getAnnotations();
    }

    /** The cells show no sort label, so there is nothing to refresh. */
    public void updateSortLabel() {
    }
}
