package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A configured list of options (config arrays of {"name", "value", "code", "group", "mappedType"}). */
public class OptionList implements Parcelable {
    public final ArrayList<OptionItem> items;

    public OptionList(ArrayList<OptionItem> items) {
        this.items = items;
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
