package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A configured list of options (config arrays of {"name", "value", "code", "group", "mappedType"}). */
public class OptionList implements Parcelable {
    public final ArrayList<OptionItem> items;

    public OptionList(ArrayList<OptionItem> items) {
        this.items = items;
    }

    public OptionList() {
        this(new ArrayList<>());
    }

    public OptionList(OptionList other) {
        this(new ArrayList<>(other.items));
    }

    public OptionList(JSONArray array) {
        this(new ArrayList<>(array.length()));
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                items.add(new OptionItem(item, items.size()));
            }
        }
    }

    public int getCount() {
        return items.size();
    }

    public int size() {
        return items.size();
    }

    /** Adds the other list's items this one lacks. */
    public void merge(OptionList other) {
        for (OptionItem item : other.items) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
    }

    /** The groups in order, as the sections of a picker; null when no item has a group. */
    public Set<String> getSections() {
        Set<String> sections = new LinkedHashSet<>();
        for (OptionItem item : items) {
            if (!TextUtils.isEmpty(item.getGroup())) {
                sections.add(item.getGroup());
            }
        }
        return sections.isEmpty() ? null : sections;
    }

    /** The section of the n-th item counted section by section. */
    public String getSectionKey(int itemIndex) {
        Set<String> sections = getSections();
        if (sections != null && itemIndex >= 0) {
            for (String section : sections) {
                int size = getItemsInGroup(section).size();
                if (itemIndex < size) {
                    return section;
                }
                itemIndex -= size;
            }
        }
        return null;
    }

    /** Whether a choice in one section clears the others; no configured list asks for it. */
    public boolean isExclusivePerSection() {
        return false;
    }

    /** The labels with a prompt first, as pickers show them (item i at i + 1). */
    public String[] getLabels(String prompt) {
        String[] labels = new String[items.size() + 1];
        labels[0] = prompt;
        for (int i = 0; i < items.size(); i++) {
            labels[i + 1] = items.get(i).getName();
        }
        return labels;
    }

    /** Index of the item whose numeric value is the given one, -1 if none. */
    public int indexOf(int value) {
        OptionItem item = findItemByValue(value);
        return item == null ? -1 : items.indexOf(item);
    }

    public int indexOfValue(String value) {
        return items.indexOf(findByValue(value));
    }

    public boolean containsValue(String value) {
        return findByValue(value) != null;
    }

    /** The "any" items, which a picker checks when nothing is chosen. */
    public List<OptionItem> getDefaultItems() {
        List<OptionItem> result = new ArrayList<>();
        for (OptionItem item : items) {
            if (item.isAny()) {
                result.add(item);
            }
        }
        return result;
    }

    public OptionItem getItem(int index) {
        return items.get(index);
    }

    public OptionItem getItemAt(int index) {
        return getItem(index);
    }

    /** All items, or those of one group. */
    public List<OptionItem> getItems(String group) {
        return group == null ? items : getItemsInGroup(group);
    }

    public List<OptionItem> getItemsInGroup(String group) {
        List<OptionItem> result = new ArrayList<>();
        for (OptionItem item : items) {
            if (group.equalsIgnoreCase(item.getGroup())) {
                result.add(item);
            }
        }
        return result;
    }

    /** The item whose value or code is the given text, ignoring case. */
    public OptionItem findItem(String text) {
        OptionItem item = findByValue(text);
        return item != null ? item : findItemByCode(text);
    }

    public OptionItem findByValue(String value) {
        for (OptionItem item : items) {
            if (item.getValue() != null && item.getValue().equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    /** The item whose value is that number, e.g. the value "3" for 3.0. */
    public OptionItem findItemByValue(double value) {
        for (OptionItem item : items) {
            try {
                if (item.getValue() != null && Double.parseDouble(item.getValue()) == value) {
                    return item;
                }
            } catch (NumberFormatException ignored) {
                // not a number: not this one
            }
        }
        return null;
    }

    /** The items an "any" item stands for: the others of its group that have a value. */
    public ArrayList<OptionItem> getItemsForAny(OptionItem any) {
        ArrayList<OptionItem> result = new ArrayList<>();
        for (OptionItem item : items) {
            if (!TextUtils.isEmpty(item.getValue()) && !"any".equalsIgnoreCase(item.getValue())
                    && TextUtils.equals(item.getGroup(), any.getGroup())) {
                result.add(item);
            }
        }
        return result;
    }

    public OptionItem findItemByCode(String code) {
        for (OptionItem item : items) {
            if (item.getCode() != null && item.getCode().equalsIgnoreCase(code)) {
                return item;
            }
        }
        return null;
    }

    public OptionItem findItemByLabel(String label) {
        for (OptionItem item : items) {
            if (item.getName() != null && item.getName().equalsIgnoreCase(label)) {
                return item;
            }
        }
        return null;
    }

    public OptionItem findByName(String name) {
        return findItemByLabel(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    public static final Creator<OptionList> CREATOR = new Creator<OptionList>() {
        @Override
        public OptionList createFromParcel(Parcel in) {
            return new OptionList(in.createTypedArrayList(OptionItem.CREATOR));
        }

        @Override
        public OptionList[] newArray(int size) {
            return new OptionList[size];
        }
    };
}
