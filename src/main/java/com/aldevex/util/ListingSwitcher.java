package com.aldevex.util;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The MLS the user switched to, where the app covers several: listings are shown for that one. */
public class ListingSwitcher {
    private static final ListingSwitcher instance = new ListingSwitcher();
    private int currentId;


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

    public int getCurrentId() {
        return currentId;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    /** The listings of the current MLS; all of them while none is chosen (0). */
    public List<HomeAnnotation> filterByMls(List<HomeAnnotation> annotations) {
        List<HomeAnnotation> result = new ArrayList<>();
        for (HomeAnnotation annotation : annotations) {
            if (currentId == 0 || annotation.getMlsId() == currentId) {
                result.add(annotation);
            }
        }
        return result;
    }

    /** The phone of the office the app is branded to (config "mraOfficePhoneNumber"). */
    public String getOfficePhoneNumber() {
        return AppConfig.getInstance().getString("mraOfficePhoneNumber");
    }
}
