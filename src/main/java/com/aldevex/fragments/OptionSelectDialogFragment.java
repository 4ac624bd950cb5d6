/*
 * Shows a list of options, optionally grouped into titled sections, in an alert dialog and reports
 * the checked options to a listener when the positive button is pressed. buildAdapter flattens the
 * OptionList into a SectionListAdapter, whose positions mix header rows with item rows, and it
 * records in anyIndex the list position of an "any" row. Clicks go through onItemClicked, which
 * keeps the "any" row and per-section exclusivity consistent. On confirm, createDivider turns the
 * checked positions plus forcedItems into the selection. optionList, multiSelect and selectedItems
 * come from the setters and are kept across state saves.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.IdRes;
import com.aldevex.LayoutIds;
import com.aldevex.ResourceIds2;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionSelectDialogFragment extends BaseDialogFragment {

    /**
     * Class simple name, also returned as the screen title.
     */
    public static final String TAG = OptionSelectDialogFragment.class.getSimpleName();

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String ARG_OPTION_LIST = "option_list";
    private static final String ARG_MULTI_SELECT = "is_multi_select";
    private static final String ARG_SELECTED = "selected_items";

    /**
     * Called from the positive button with this fragment and the list built by createDivider,
     * which is null when nothing is checked and there is no "any" row.
     */
    public interface OnSelectionListener {
        void onSelection(OptionSelectDialogFragment dialogFragment, List<OptionItem> selectedItems);
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    protected String title2;
    protected OptionList optionList;
    protected List<OptionItem> selectedItems;
    protected OnSelectionListener listener;

    protected boolean multiSelect;
    protected View rootView;
    protected ListView listView = null;

    /**
     * List position of the row standing for "any" (a first item whose value is null, empty or
     * "Any"), or -1 when there is none; set by buildAdapter and read by click handling, restoring
     * and confirming.
     */
    protected int anyIndex = -1;
    /**
     * Items from the restored selection whose isForced is true; they are appended to every
     * confirmed selection whatever is checked.
     */
    protected List<OptionItem> forcedItems = new ArrayList<>();
    protected SectionListAdapter adapter;

    /**
     * Joins several ArrayAdapters into one list and places a header row before each section with a
     * non-empty name. Headers are row type 0 and disabled, so only item rows can be clicked or
     * checked.
     */
    protected static class SectionListAdapter extends BaseAdapter {

        protected Context context;
        /**
         * A LinkedHashMap keeps sections in insertion order, which every position walk below
         * relies on; putting a name again replaces that section's items but keeps its place.
         */
        protected Map<String, ArrayAdapter<OptionItem>> sections;
        /**
         * Gets one entry per section, empty names included, so its indexes line up with the
         * section counter used in getView.
         */
        protected ArrayAdapter<String> headerAdapter;

        public SectionListAdapter(Context context) {
            super();
            this.context = context;
            sections = new LinkedHashMap<>();
            headerAdapter = new ArrayAdapter<>(context, LayoutIds.option_section_header, android.R.id.text1);
        }

        /**
         * Adds a section at the end; an empty name means no header row for it.
         */
        public void addSection(String name, OptionItem[] array) {
            headerAdapter.add(name);
            ArrayAdapter<OptionItem> adapter = new ArrayAdapter<>(context,
                    LayoutIds.option_list_item, array);
            sections.put(name, adapter);
        }

        // Converts a list position into an item index that skips section headers.
        public int toItemIndex(int position) {
            // Example with section A of 2 items and B of 3: position 4 is B's first item; A
            // subtracts one for its header (3), and 3 is not below 2, then B subtracts another
            // (2), which is below the running total 5, so item index 2 is returned. Past the end
            // it returns -1.
            int total = 0;
            for (String name : sections.keySet()) {
                if ("".equals(name) == false) {
                    position--;
                }
                total += sections.get(name).getCount();
                if (position < total)
                    return position;
            }
            return -1;
        }

        @Override
        public int getCount() {
            // With named sections A (2 items) and B (3 items) the count is 2 headers plus 5 items,
            // so 7.
            int total = 0;
            for (String name : sections.keySet()) {
                if ("".equals(name) == false)
                    total++; // add one for each header
                total += sections.get(name).getCount();
            }
            return total;
        }

        @Override
        public Object getItem(int position) {
            // Consumes one position per header and then the section's items; returns the header
            // name as a String for a header row, the OptionItem for an item row, and null past the
            // end.
            for (String name : sections.keySet()) {
                if ("".equals(name) == false) {
                    if (position == 0) {
                        return name;
                    }
                    position--;
                }
                ArrayAdapter<OptionItem> adapter = sections.get(name);
                int size = adapter.getCount();
                if (position < size) {
                    return adapter.getItem(position);
                }
                position -= size;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Types start at 1 so 0 stays reserved for headers; each section's types are offset by
            // the type counts of earlier sections, so two plain ArrayAdapters give types 1 and 2.
            // Positions past the end return -1.
            int type = 1;
            for (String name : sections.keySet()) {
                if ("".equals(name) == false) {
                    if (position == 0) {
                        return 0;
                    }
                    position--;
                }
                ArrayAdapter<OptionItem> adapter = sections.get(name);
                int size = adapter.getCount();
                if (position < size) {
                    return type + adapter.getItemViewType(position);
                }
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Counts every section, named or not, so it equals the index of that section's name in
            // headerAdapter.
            int sectionnum = 0;
            for (String name : sections.keySet()) {
                if ("".equals(name) == false) {
                    if (position == 0) {
                        return headerAdapter.getView(sectionnum, convertView, parent);
                    }
                    position--;
                }
                ArrayAdapter<OptionItem> adapter = sections.get(name);
                int size = adapter.getCount();
                if (position < size) {
                    OptionItem item = adapter.getItem(position);

                    View view;
                    // ListView only offers a recycled view of the same view type, so a non-null
                    // convertView here is an item row, not a header.
                    if (convertView==null) {
                        view = LayoutInflater.from(context)
                                .inflate(LayoutIds.option_list_item, parent, false);
                    } else {
                        view = convertView;
                    }

                    TextView tv_primary = (TextView) view.findViewById(android.R.id.text1);
                    TextView tv_secondary = (TextView) view.findViewById(android.R.id.text2);
                    tv_primary.setText(item.getLabel());

                    // The second line is hidden with GONE rather than left blank, so rows without
                    // a description take no extra height.
                    if (!TextUtils.isEmpty(item.getDescription())) {
                        tv_secondary.setText(item.getDescription());
                        tv_secondary.setVisibility(View.VISIBLE);
                    } else {
                        tv_secondary.setVisibility(View.GONE);
                    }
                    return view;
                }
                position -= size;
                sectionnum++;
            }

            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Starts at 1 for the header type, matching the offsets used in getItemViewType.
            int total = 1;
            for (Adapter adapter : sections.values()) {
                total += adapter.getViewTypeCount();
            }
            return total;
        }

        @Override
        public boolean isEnabled(int position) {
            // Positions past the end (type -1) count as enabled.
            return getItemViewType(position) != 0;
        }
    }

    /**
     * Sets anyIndex as a side effect. Without sections, all items form one unnamed section and the
     * "any" row can only be position 0. With sections, ix tracks each section's header position,
     * so a qualifying first item sets anyIndex to the row after its header; e.g. sections of 2 and
     * 3 items give ix 0 then 3, and an "any" item leading the second section yields 4. If several
     * sections qualify, the last one wins.
     */
    protected SectionListAdapter buildAdapter(OptionList optionList) {

        SectionListAdapter adapter = new SectionListAdapter(getActivity());

        if (optionList != null) {

            Set<String> keys = optionList.getSections();
            if (keys == null) {
                OptionItem[] items = optionList.getItems(null).toArray(new OptionItem[0]);
                adapter.addSection("", items);
                if (items.length > 0) {
                    String name = items[0].getValue();
                    if (name == null || name.length() < 1
                            || name.equalsIgnoreCase("Any")) {
                        anyIndex = 0;
                    }
                }
            } else {
                int ix = 0;
                for (String key : keys) {
                    OptionItem[] items = optionList.getItems(key).toArray(new OptionItem[0]);
                    adapter.addSection(key, items);
                    if (items.length > 0) {
                        String name = items[0].getValue();
                        if (name == null || name.length() < 1
                                || name.equalsIgnoreCase("Any")) {
                            anyIndex = ix + 1;
                        }
                    }
                    ix += (items.length + 1);
                }
            }
        } else {
            // A null list still gets one empty unnamed section.
            adapter.addSection("", new OptionItem[0]);
        }
        return adapter;
    }

    /**
     * Checked rows before the "any" row are added as items; when the "any" row is checked the scan
     * stops there and adds either every item with a non-empty value from its section (exclusive
     * sections) or only the "any" item. Header rows are Strings and fail the instanceof checks.
     * Forced items come last. The result is null only with no "any" row and nothing added;
     * otherwise it may be empty.
     */
    protected ArrayList<OptionItem> createDivider() {

        ArrayList<OptionItem> selected = new ArrayList<>();

        int count = listView.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            if (i == anyIndex && listView.isItemChecked(i)) {
                if (optionList.isExclusivePerSection()) {
                    // Maps the "any" row's list position to an item index so the OptionList can
                    // name its section.
                    int itemIndex = adapter.toItemIndex(i);
                    String key = optionList.getSectionKey(itemIndex);
                    OptionItem[] items = optionList.getItems(key).toArray(new OptionItem[0]);
                    for (OptionItem item : items) {
                        // Leaves out the "any" item itself and any other item without a value.
                        if (!TextUtils.isEmpty(item.getValue())) {
                            selected.add(item);
                        }
                    }
                } else {
                    Object obj = listView.getItemAtPosition(i);
                    if (obj instanceof OptionItem) {
                        selected.add((OptionItem) obj);
                    }
                }
                break;
            } else if (listView.isItemChecked(i)) {
                Object obj = listView.getItemAtPosition(i);
                if (obj instanceof OptionItem) {
                    selected.add((OptionItem) obj);
                }
            }
        }

        for (OptionItem item : forcedItems) {
            selected.add(item);
        }
        if (anyIndex < 0) {
            if (selected.isEmpty()) {
                return null;
            }
        }
        return selected;
    }

    // Responds to the positive button by passing the selection to the listener.
    protected void onConfirm(DialogInterface dialog) {
        // Nothing is built or stored without a listener; the cast holds because createDivider
        // returns an ArrayList or null.
        if (listener != null) {
            selectedItems = createDivider();
            listener.onSelection(this, (ArrayList<OptionItem>) selectedItems);
        }
    }

    // Keeps the checked rows consistent after a list item is clicked.
    protected void onItemClicked(View view, int position) {
        // the any checkbox must reset if an item is clicked that is not "any"
        if (anyIndex >= 0) {
            if (position == anyIndex) {
                listView.setItemChecked(anyIndex, true);
                int count = listView.getCount();
                for (int i = 0; i < count; i++) {
                    if (i != anyIndex) {
                        listView.setItemChecked(i, false);
                    }
                }
            } else {
                listView.setItemChecked(anyIndex, false);
            }
        }

        // only items from the clicked item's section may stay checked
        if (optionList.isExclusivePerSection()) {
            // toItemIndex removes header positions so the index matches the item numbering
            // getSectionKey expects.
            int itemIndex = adapter.toItemIndex(position);
            String key = optionList.getSectionKey(itemIndex);
            // A null key leaves every other row as it is.
            if (key != null) {
                int count = listView.getCount();
                // m counts item rows only, giving row i the same item index that toItemIndex
                // would.
                int m = 0;
                for (int i = 0; i < count; i++) {
                    Object obj = listView.getItemAtPosition(i);
                    if (obj instanceof OptionItem) {
                        if (i == position) {
                            // leave it as is
                        } else {
                            String curkey = optionList.getSectionKey(m);
                            if (key.equals(curkey)) {
                                // leave it as is
                            } else {
                                listView.setItemChecked(i, false);
                            }
                        }
                        m++;
                    }
                }
            }
        }
    }

    public void setTitle(String title) {
        this.title2 = title;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    public void setOptionList(OptionList options) {
        this.optionList = options;
    }

    public void setSelectedItems(List<OptionItem> selected) {
        this.selectedItems = selected;
    }

    /**
     * Checks each item row whose OptionItem is in the given list (by equals) and unchecks the
     * others, then collects forced items into forcedItems. With a null or empty list only the
     * "any" row, if any, is checked. Rows are read through the list view, so its adapter must
     * already be set.
     */
    protected void restoreChecked(ListView listView, List<OptionItem> checked) {
        if (checked != null && checked.size() > 0) {

            int count = listView.getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                Object obj = listView.getItemAtPosition(i);
                if (obj instanceof OptionItem) {
                    boolean exists = checked.contains(obj);
                    listView.setItemChecked(i, exists);
                }
            }

            for (OptionItem item : checked) {
                if (item.isForced()) {
                    forcedItems.add(item);
                }
            }
        } else if (anyIndex >= 0) {
            listView.setItemChecked(anyIndex, true);
        }
    }

    protected void setupListView(ListView lv, List<OptionItem> checked) {

        lv.setCacheColorHint(0);
        lv.setItemsCanFocus(false);
        // The choice mode is set before restoring because ListView ignores setItemChecked while
        // its choice mode is none.
        lv.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE
                : ListView.CHOICE_MODE_SINGLE);

        // Restore the previously checked items
        restoreChecked(lv, checked);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onItemClicked(view, position);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlertDialogMode(true);
        // On recreation the saved values replace what the setters supplied; the listener and title
        // are not part of the saved state.
        if (savedInstanceState != null) {
            // if dialog gets flushed this will be called
            optionList = savedInstanceState.getParcelable(ARG_OPTION_LIST);
            multiSelect = savedInstanceState.getBoolean(ARG_MULTI_SELECT);
            // Null when no selection was saved, so restoreChecked then checks the "any" row.
            selectedItems = savedInstanceState.getParcelableArrayList(ARG_SELECTED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_OPTION_LIST, optionList);
        outState.putBoolean(ARG_MULTI_SELECT, multiSelect);
        // Saves selectedItems (the list given to setSelectedItems or the last confirmed one), not
        // the rows currently checked; an empty list is not written. putParcelableArrayList needs
        // an ArrayList, hence the copy.
        if (selectedItems != null && selectedItems.size() > 0) {
            ArrayList<OptionItem> selected = new ArrayList<>(selectedItems);
            outState.putParcelableArrayList(ARG_SELECTED, selected);
        }
    }

    @Override
    protected void configureDialogBuilder(AlertDialog.Builder builder) {

        // With a null listener the negative button only dismisses the dialog and reports nothing.
        builder.setNegativeButton(ResourceIds2.negative_label, null);

        builder.setPositiveButton(ResourceIds2.positive_label,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm(dialog);
                    }

                });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(LayoutIds.option_select_dialog, container, false);

        listView = (ListView) rootView.findViewById(IdRes.options_list);
        // Defaults to an empty OptionList so buildAdapter and the click handling, which call into
        // optionList, always have one.
        if (optionList == null) {
            optionList = new OptionList();
        }

        adapter = buildAdapter(optionList);
        // The adapter is set before setupListView because restoring checks reads rows through it.
        listView.setAdapter(adapter);

        setupListView(listView, selectedItems);

        return rootView;
    }

    @Override
    public int getTabId() {
        return 0;
    }
}
