package com.aldevex.listingdetails;

/** The kinds of widget a listing details tab holds, named as the details JSON names them. */
public enum WidgetType {
    Summary, Remarks, OpenHouse, MortgageCalc, CommuteTime, Features, Map, Disclosure, Actions
}
