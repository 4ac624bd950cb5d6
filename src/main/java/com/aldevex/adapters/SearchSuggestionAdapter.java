/*
 * Feeds the search field's drop-down from one list in two modes. setSuggestions fills it with
 * server results and turns suggestion mode on. reload puts a current-location entry first,
 * followed by the recent items from the shared preferences. The recents are stored there as JSON
 * under one key, newest first and at most five: addRecentItem rewrites the stored list, and
 * getRecentItems reads it back, treating a missing or unreadable value as empty. getSelectedItem
 * answers only in suggestion mode.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.search.HomeOptions;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The search field's suggestion list: the server's suggestions for the typed text, or, without
 * text, the current location and the recently chosen items (kept in the preferences).
 */
public class SearchSuggestionAdapter extends BaseAdapter {
    private static final String RECENTS = "recentSearchItems";
    private static final int MAX_RECENTS = 5;

    private final Context context;
    private final List<MraSearchItem> items = new ArrayList<>();
    /**
     * True only while the list holds server suggestions; reload and clear reset it, so
     * getSelectedItem returns null.
     */
    private boolean suggestions;

    public SearchSuggestionAdapter(Context context) {
        this.context = context;
    }

    /** The server's suggestions for the typed text. */
    public void setSuggestions(List<MraSearchItem> result) {
        items.clear();
        // A null result fails here, before the mode changes.
        items.addAll(result);
        suggestions = true;
        notifyDataSetChanged();
    }

    /** The list without typed text: the current location, then the recent items. */
    public void reload() {
        items.clear();
        MraSearchItem location = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.CURRENT_LOCATION);
        location.setDisplayString(context.getString(StringIds.current_location));
        items.add(location);
        items.addAll(getRecentItems());
        suggestions = false;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        suggestions = false;
        notifyDataSetChanged();
    }

    /** The first suggestion for the typed text, which the keyboard's search key takes; null without one. */
    public MraSearchItem getSelectedItem() {
        return suggestions && !items.isEmpty() ? items.get(0) : null;
    }

    /** Keeps the item first among the recent ones. */
    public void addRecentItem(MraSearchItem item) {
        List<MraSearchItem> recents = getRecentItems();
        // Walks backwards so a removal does not skip the next entry. Entries match by display
        // string, and a stored null display string becomes the text "null".
        for (int i = recents.size() - 1; i >= 0; i--) {
            if (String.valueOf(recents.get(i).getDisplayString()).equals(item.getDisplayString())) {
                recents.remove(i);
            }
        }
        recents.add(0, item);
        // Trims from the end: six entries after the insert lose the oldest one, at index 5.
        while (recents.size() > MAX_RECENTS) {
            recents.remove(MAX_RECENTS);
        }
        prefs().edit().putString(RECENTS, MraSearchItem.listToJson(recents)).apply();
    }

    private List<MraSearchItem> getRecentItems() {
        String json = prefs().getString(RECENTS, null);
        try {
            // A new ArrayList each time, so callers may change it freely.
            return json == null ? new ArrayList<>() : new ArrayList<>(MraSearchItem.listFromJson(json));
        } catch (RuntimeException e) {
            Timber.w(e, "Recent search items unreadable");
            return new ArrayList<>();
        }
    }

    private static SharedPreferences prefs() {
        return BaseApplication.getPreferences();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MraSearchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused, so it must be the TextView this layout inflates.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(LayoutIds.search_suggestion_item, parent, false));
        MraSearchItem item = items.get(position);
        // Display strings may carry HTML markup, which is rendered.
        view.setText(Html.fromHtml(String.valueOf(item.getDisplayString())));
        view.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableId(), 0, 0, 0);
        return view;
    }
}
