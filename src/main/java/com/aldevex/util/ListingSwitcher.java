package com.aldevex.util;

import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/** The MLS the user switched to, where the app covers several: listings are shown for that one. */
public class ListingSwitcher {
    private static final ListingSwitcher instance = new ListingSwitcher();
    private int currentId;

    public static ListingSwitcher getInstance() {
        return instance;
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
}
