package com.aldevex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupMenu;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;

import de.greenrobot.event.EventBus;

/** The listing sort the user chose (kept in the preferences) and the menu to choose it. */
public class SortUtil {
    private static final PropertyField[] FIELDS = {PropertyField.PRICE, PropertyField.SQR_FOOTAGE, PropertyField.LISTING_DATE};

    /** The chosen sort; price, high to low, until one is chosen. */
    public static SortField getCurrentSortField() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        return new SortField(prefs.getString("sortField", PropertyField.PRICE.getName()),
                SortField.SortOrder.valueOf(prefs.getString("sortOrder", SortField.SortOrder.DESCENDING.name())));
    }

    public static void setCurrentSortField(SortField sortField) {
        BaseApplication.getPreferences().edit().putString("sortField", sortField.getFieldName())
                .putString("sortOrder", sortField.getSortOrder().name()).apply();
    }

    /** e.g. "Price" or, with the order, "Price: high to low". */
    public static String getSortLabel(Context context, SortField sortField, boolean withOrder) {
        PropertyField field = PropertyField.fromString(sortField.getFieldName());
        String name = context.getString(field == PropertyField.PRICE ? R.string.sort_price
                : field == PropertyField.SQR_FOOTAGE ? R.string.sort_size : R.string.sort_date);
        if (!withOrder) {
            return name;
        }
        boolean descending = sortField.getSortOrder() == SortField.SortOrder.DESCENDING;
        int order = field == PropertyField.LISTING_DATE ? (descending ? R.string.sort_newest : R.string.sort_oldest)
                : (descending ? R.string.sort_high_low : R.string.sort_low_high);
        return context.getString(R.string.sort_label_format, name, context.getString(order));
    }

    /** A menu of every sort at the anchor; the one picked is posted on the event bus as a SortField. */
    public static void showSortMenu(Activity activity, View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        final SortField[] choices = new SortField[FIELDS.length * 2];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = new SortField(FIELDS[i / 2].getName(), SortField.SortOrder.values()[1 - i % 2]);
            menu.getMenu().add(0, i, i, getSortLabel(activity, choices[i], true));
        }
        menu.setOnMenuItemClickListener(item -> {
            EventBus.getDefault().post(choices[item.getItemId()]);
            return true;
        });
        menu.show();
    }
}
