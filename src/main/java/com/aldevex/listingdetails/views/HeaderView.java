/*
 * Fills the details header's text views, found by id among this layout's children. bindDetails
 * first shows the listing's own address, place, price and facts. bindHeader later replaces the
 * first three with the details header and, once setTitleView has been called, sets the title as
 * the title view's content description.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.search.HomeAnnotation;

/** The details page header: address, place, price and facts, and the photo count over the photos. */
public class HeaderView extends LinearLayout {
    private TextView titleView;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null count view is ignored. With 0 photos the text is still set, but the view is hidden.
     */
    public void bindPhotoCount(TextView photoCountView, HomeAnnotation annotation) {
        if (photoCountView != null) {
            int count = annotation.getImageCount();
            photoCountView.setText(getResources().getQuantityString(R.plurals.listing_photo_count, count, count));
            photoCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** The listing's own values, shown until its details arrive. */
    public void bindDetails(HomeAnnotation annotation) {
        setText(R.id.header_address, annotation.getAddress());
        setText(R.id.header_place, annotation.getCity());
        setText(R.id.header_price, annotation.getPriceText());
        // Facts come from bedrooms, bathrooms text and square footage through a format string;
        // bindHeader leaves this line as it is.
        setText(R.id.header_facts, getResources().getString(R.string.listing_header_facts,
                annotation.getBedrooms(), annotation.getBathroomsText(), annotation.getFormattedSquareFootage()));
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void bindHeader(ListingDetails.Header header, HomeAnnotation annotation) {
        setText(R.id.header_address, header.getTitle());
        setText(R.id.header_place, header.getSubtitle());
        setText(R.id.header_price, header.getPrice());
        if (titleView != null) {
            titleView.setContentDescription(header.getTitle());
        }
    }

    /**
     * Each id must name a TextView inside this layout.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
