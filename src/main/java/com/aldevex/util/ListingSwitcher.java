package com.aldevex.util;

import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Switching the listings between the MLSes the app covers. */
public class ListingSwitcher {
    private static final ListingSwitcher instance = new ListingSwitcher();

    public static ListingSwitcher getInstance() {
        return instance;
    }

    /** The MLSes to pick from (the "MlsId" search field's options), with or without "any", by name if asked. */
    public OptionList getMlsOptionList(boolean withAny, boolean byName) {
        OptionList configured = HomeOptions.getOptionList("MlsId");
        ArrayList<OptionItem> items = new ArrayList<>();
        for (OptionItem item : configured != null ? configured.items : new ArrayList<OptionItem>()) {
            if (withAny || !item.isAny()) {
                items.add(item);
            }
        }
        if (byName) {
            Collections.sort(items, Comparator.comparing(item -> String.valueOf(item.getName())));
        }
        return new OptionList(items);
    }
}
