/*
 * Feeds a ViewPager with text cards built from map placements. setPlacements flattens the
 * placements into pages: a cluster adds each of its clustered annotations and any other placement
 * adds its own annotation, so page indexes differ from placement indexes. showPlacement maps a
 * placement back to its first page by adding up the page counts of the placements before it. A
 * tapped card posts an AnnotationEvent, and page changes are forwarded to the listener once this
 * adapter is registered as the pager's page change listener.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.R;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * One card per listing of the placements (a cluster's members each get one); tapping a card
 * selects its listing.
 */
public class HomeSpotterPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    private final Context context;
    private final ViewPager viewPager;
    private final OnPageSelectedListener listener;
    private final List<HomeAnnotation> listings = new ArrayList<HomeAnnotation>();
    private final List<AnnotationPlacement> placements = new ArrayList<AnnotationPlacement>();

    public HomeSpotterPageAdapter(Context context, ViewPager viewPager, OnPageSelectedListener listener) {
        this.context = context;
        this.viewPager = viewPager;
        this.listener = listener;
    }

    public void setPlacements(List<AnnotationPlacement> placements) {
        this.placements.clear();
        listings.clear();
        if (placements != null) {
            for (AnnotationPlacement placement : placements) {
                this.placements.add(placement);
                HomeAnnotation annotation = placement.getAnnotation();
                // A cluster size above 0 expands to the member listings. For example, placements
                // with cluster sizes 3 and 0 produce pages 0 to 2 for the cluster and page 3 for
                // the single listing.
                if (annotation.getClusterSize() > 0) {
                    listings.addAll(annotation.getClusteredAnnotations());
                } else {
                    listings.add(annotation);
                }
            }
        }
        // Both lists are rebuilt before this notification, so the count and the placement lookup
        // agree.
        notifyDataSetChanged();
    }

    /** Turns to the first card of the placement. */
    public void showPlacement(AnnotationPlacement placement) {
        int position = 0;
        for (AnnotationPlacement p : placements) {
            // Returns on the first equal placement. An unknown placement leaves the pager where it
            // is.
            if (p.equals(placement)) {
                viewPager.setCurrentItem(position, false);
                return;
            }
            // Counts an unclustered placement as one page. This relies on the placement's cluster
            // size matching the number of clustered annotations added in setPlacements. With sizes
            // 3 and 0, the third placement starts at page 4.
            position += Math.max(1, p.getClusterSize());
        }
    }

    @Override
    public int getCount() {
        return listings.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The card view itself is the page key returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final HomeAnnotation annotation = listings.get(position);
        TextView card = new TextView(context);
        // Shows the price on the first line and the address on the second.
        card.setText(annotation.getPriceText() + "\n" + annotation.getAddress());
        card.setTextColor(context.getResources().getColor(R.color.homespotter_card_text));
        card.setPadding(24, 16, 24, 16);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position sent is the flattened page index, not the placement index.
                EventBusManager.post(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, position));
            }
        });
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so cards do
        // not keep showing listings from earlier placements.
        return POSITION_NONE;
    }

    @Override
    public void onPageSelected(int position) {
        listener.onPageSelected(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
