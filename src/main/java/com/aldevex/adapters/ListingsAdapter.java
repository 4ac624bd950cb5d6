package com.aldevex.adapters;

import android.content.Context;

import com.aldevex.search.HomeAnnotation;

import java.util.Collections;
import java.util.List;

/** The account's listings (favorites or hidden homes) as the cells of my account's grid. */
public class ListingsAdapter extends PropertyRecyclerAdapter {

    public ListingsAdapter(Context context) {
        super(context);
    }

    /** My account shows its listings in a grid of columns. */
    public void setMyAccountMode(boolean myAccountMode) {
        setMultiColumn(myAccountMode);
    }

    public void setItems(List<HomeAnnotation> items) {
        setAnnotations(items != null ? items : Collections.<HomeAnnotation>emptyList());
    }

    public List<HomeAnnotation> getItems() {
        return getAnnotations();
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}
