package com.aldevex.http;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.FilterCriteria;
import com.aldevex.agent.AccountUtils;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.config.AppConfig;
import com.aldevex.maps.GeoJsonConverter;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.RegionQueryItem;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SortField;
import com.aldevex.util.MlsNumberValidator;
import com.aldevex.util.ParamEncoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SearchParamBuilder {

    private static void addMlsParams(FilterCriteria criteria, ParamWriter paramWriter)
    {
        String mls = criteria.getMlsNumber();
        if (mls != null && mls.length() > 0) {
            paramWriter.putString("mls", mls);
        }
        else {
            List<String> mlsList = criteria.getMlsNumbers();
            for (String mlsItem : mlsList) {
                paramWriter.addToArray("mls[]", mlsItem);
            }
        }

        int mlsId = criteria.getMlsId();
        if (mlsId != 0) {
            paramWriter.putInt("mls_id", mlsId);
        }
    }

    private static void addOptionParams(String fieldName, FilterCriteria criteria,
                                        ParamWriter paramWriter, Bundle field)
    {
        PropertyField propertyField = PropertyField.fromString(fieldName);
        String listingUrlParam = field.getString("listingUrlParam");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        ArrayList<OptionItem> items = criteria.getOptionValues(fieldName);
        if (items != null) {
            if (!items.isEmpty()) {
                // If the first option is 'any', replace it with all of the options it stands for.
                OptionItem firstItem = items.get(0);
                // An "any" option is expanded into the concrete items it covers so the server
                // receives real values. The list returned by getOptionValues is changed in place,
                // so the criteria keep the expanded items afterwards.
                if (firstItem.getValue().equalsIgnoreCase("any")) {
                    OptionList optionList = null;
                    if (field.containsKey("optionList")) {
                        optionList = field.getParcelable("optionList");
                    }
                    if (optionList == null) {
                        optionList = HomeOptions.getOptionList(fieldName);
                    }
                    if (optionList != null) {
                        ArrayList<OptionItem> anyItems = optionList.getItemsForAny(firstItem);
                        items.remove(firstItem);
                        items.addAll(anyItems);
                    }
                }
            }
            for (OptionItem item : items) {
                String filterValue;
                if (propertyField == PropertyField.LISTING_DATE) {
                    int days = item.getNumericValue();
                    Date date = new Date();
                    // Converts a "within N days" option into the cutoff date, 86400000 ms per day;
                    // the long cast keeps large day counts from overflowing int, e.g. 30 days
                    // becomes 2,592,000,000 ms before today.
                    date.setTime(date.getTime() - ((long)days * 86400000L));
                    filterValue = dateFormat.format(date);
                } else {
                    filterValue = item.getValue();
                }
                String urlParam;
                // Ungrouped items without ALL matching go to the base parameter; grouped items go
                // to "group_<group>_<param>", and ungrouped ANY items to "group_<param>".
                // readOptionListValues parses the grouped form back.
                if (TextUtils.isEmpty(item.getGroup()) && item.getMatchType() != OptionItem.MatchType.ALL) {
                    urlParam = listingUrlParam;
                } else {
                    String filterGroup = item.getGroup();
                    if (!TextUtils.isEmpty(filterGroup)) {
                        urlParam = "group_" + filterGroup + "_" + listingUrlParam;
                    } else if (item.getMatchType() == OptionItem.MatchType.ANY) {
                        urlParam = "group_" + listingUrlParam;
                    } else {
                        urlParam = listingUrlParam;
                    }
                }
                // Skipped only after the parameter name is worked out; a null value sends nothing
                // for this item.
                if (filterValue == null) {
                    continue;
                }

                // Send this back in an array if we have multiple select enabled.
                if (field.getBoolean("multipleSelections")) {
                    paramWriter.addToArray(urlParam, filterValue);
                }
                else {
                    // Otherwise, just send the value.
                    paramWriter.putString(urlParam, filterValue);
                }
            }
        }
    }

    private static void addPropertyUidParams(FilterCriteria criteria, ParamWriter paramWriter) {
        List<String> uids = criteria.getPropertyUids();
        for (String uid : uids) {
            paramWriter.addToArray("uid[]", uid);
        }
    }

    private static void addRangeParams(String fieldName, FilterCriteria criteria, ParamWriter paramWriter, Bundle field)
    {
        RangeValue range = criteria.getRangeValue(fieldName);
        if (range != null) {
            String listingUrlParam = field.getString("listingUrlParam");
            // Only add the minimum parameter if it differs from the unset minimum.
            if (range.getMinValue() != -2.147483648E09) {
                String key = "min_" + listingUrlParam;
                paramWriter.putString(key, range.getMinString());
            }
            // Only add the maximum parameter if it differs from the unset maximum.
            if (range.getMaxValue() != 2.147483647E09) {
                String key = "max_" + listingUrlParam;
                paramWriter.putString(key, range.getMaxString());
            }
        }
    }

    private static void addRegionQueryParams(FilterCriteria criteria, ParamWriter paramWriter) {
        for (int i = 0; i < criteria.getQueryItems().size(); i++) {
            RegionQueryItem queryItem = criteria.getQueryItems().get(i);
            String key = queryItem.getKey();
            String value = queryItem.getValue();
            paramWriter.putString(key, value);
        }
    }

    private static void addCityOrZipParam(FilterCriteria criteria, ParamWriter paramWriter) {
        String location = criteria.getLocationSearchCityOrZipCode();
        if (location != null) {
            int locationLength = location.length();
            // A loose test: five digits are treated as a zip code, anything else as a city.
            boolean isZipCode = locationLength == 5;
            // Only exactly five digits count as a zip code; "1234" or "12345-6789" are sent as a
            // city.
            for (int i = 0; i < locationLength && isZipCode; i++) {
                if (!Character.isDigit(location.charAt(i))) {
                    isZipCode = false;
                }
            }
            if (isZipCode) {
                paramWriter.putString("zip_code", location);
            }
            else {
                paramWriter.putString("city", location);
            }
        }
        else {
            Timber.w("Null value for city or Zip Code.  No argument added.");
        }
    }

    private static void addResultLimitParams(FilterCriteria criteria, ParamWriter paramWriter)
    {
        int searchResultsSize = criteria.getSearchResultsSize();
        if (searchResultsSize > 0) {
            paramWriter.putInt("mx", searchResultsSize);
        }
        int maxResultsCap = criteria.getMaxSearchResultsCap();
        // Both -1 and 0 mean no cap, so neither is sent.
        if (maxResultsCap != -1 && maxResultsCap != 0) {
            paramWriter.putInt("mxcap", maxResultsCap);
        }
    }

    public static void addSearchItemParams(MraSearchItem searchItem, ParamWriter paramWriter) {
        if (searchItem == null || searchItem.getType() == null) {
            return;
        }

        // Always send the type.
        paramWriter.putNested("search_item", "type", searchItem.getType().getJsonName());

        if (!TextUtils.isEmpty(searchItem.getDisplayString())) {
            paramWriter.putNested("search_item", "display", searchItem.getDisplayString());
        }

        if (!TextUtils.isEmpty(searchItem.getStatus())) {
            paramWriter.putNested("search_item", "status", searchItem.getStatus());
        }

        if (!TextUtils.isEmpty(searchItem.getQuery())) {
            paramWriter.putNested("search_item", "q", searchItem.getQuery());
        }

        // Based on the search item type,  not all data will be available.  Send only data that
        // we have.
        if (!TextUtils.isEmpty(searchItem.getMlsNumber())) {
            // The MLS number takes precedence over the URL and coordinates; only one of these
            // three groups is written. Coordinates are skipped when both are exactly 0.0.
            paramWriter.putNested("search_item", "mlsId", String.valueOf(searchItem.getMlsId()));
            paramWriter.putNested("search_item", "mls", searchItem.getMlsNumber());
        }
        else if (!TextUtils.isEmpty(searchItem.getUrl())) {
            paramWriter.putNested("search_item", "url", searchItem.getUrl());
        }
        else {
            if (searchItem.getLatitude() != 0.0 || searchItem.getLongitude() != 0.0) {
                paramWriter.putNested("search_item", "lt", String.valueOf(searchItem.getLatitude()));
                paramWriter.putNested("search_item", "ln", String.valueOf(searchItem.getLongitude()));
            }
        }

        if (searchItem.isNeighborhood()) {
            paramWriter.putNested("search_item", "icon", "HOOD");
        }
        else if (searchItem.isSchoolDistrict()) {
            paramWriter.putNested("search_item", "icon", "SCHOOL");
        }

        if (!searchItem.getMetadata().isEmpty()) {
            paramWriter.putNested("search_item", "metadata", ParamEncoder.encode(searchItem.getMetadata()));
        }
    }

    private static void addSortParam(FilterCriteria criteria, ParamWriter paramWriter) {
        // With no sort field the request still carries a sort, defaulting to price descending.
        // Only the first sort field is used; an unrecognised field name keeps "price_desc" and
        // only gets its direction from the field's order, so an unknown ascending field becomes
        // "price_desc" + "asc".
        String sortString = "price_desc";  // Set a default sort string.
        int sortCount = criteria.getSortFieldCount();

        if (sortCount > 0) {
            SortField sortField = criteria.getSortField(0);

            // Determine the sort field parameter component.
            if (sortField.getFieldName().equalsIgnoreCase(PropertyField.PRICE.getName())) {
                sortString = "price_";
            } else if (sortField.getFieldName().equalsIgnoreCase(PropertyField.SQR_FOOTAGE.getName())) {
                sortString = "sqft_";
            } else if (sortField.getFieldName().equalsIgnoreCase(PropertyField.LISTING_DATE.getName())) {
                sortString = "date_";
            }

            SortField.SortOrder sortOrder = sortField.getSortOrder();
            // readSortParams parses this "<field>_<asc|desc>" form back.
            sortString += (sortOrder == SortField.SortOrder.ASCENDING) ? "asc" : "desc";
        }

        paramWriter.putString("sort_by", sortString);
    }

    static void addStateParam(int state, ParamWriter paramWriter) {
        paramWriter.putInt("st", state);
    }

    static void addLoginParams(String emailAddress, String password, ParamWriter paramWriter) {
        paramWriter.putString("email_address", emailAddress);
        paramWriter.putString("password", password);
    }

    private static void addGeoBoundsParam(FilterCriteria criteria, ParamWriter paramWriter)
    {
        String geoJson = criteria.getGeoJsonData();
        if (!TextUtils.isEmpty(geoJson)) {
            paramWriter.putString("geo_bounds", geoJson);
        }
    }

    // Writes all parameters to a JSON container that is to be handled as an object
    // containing JSON parameters.
    public static ParamWriter buildJsonParams(FilterCriteria criteria, JsonObject container)
    {
        ParamWriter paramWriter = new JsonParamWriter(container);
        // Common parameters come first so the search_type branch below can add to them; search
        // item, drawn polygon and plain search are mutually exclusive, checked in that order.
        writeCommonParams(criteria, paramWriter);

        MraSearchItem searchItem = criteria.getSearchItem();
        if (searchItem != null) {
            // If searching for a search item (saved search, etc).
            addSearchItemParams(searchItem, paramWriter);
            String searchTerms = "SEARCH_ITEM";
            // Add this optional term not used in the URL parameter format.
            paramWriter.putString("search_type", searchTerms);
        }
        else if (!criteria.isBoundedSearch() && criteria.hasMapPolygonRegions()) {
            addGeoBoundsParam(criteria, paramWriter);
            String searchTerms = "DRAW";
            // Add this optional term not used in the URL parameter format.
            paramWriter.putString("search_type", searchTerms);
        }
        else {
            // Add this optional term not used in the URL parameter format.
            paramWriter.putString("search_type", "NONE");
        }

        return paramWriter;
    }

    // Writes all the parameters into a StringBuilder so that it gets written as a properly
    // encoded URL.
    static ParamWriter buildUrlParams(FilterCriteria criteria, StringBuilder paramBuffer)
    {
        ParamWriter paramWriter = new UrlParamWriter(paramBuffer);
        // The URL form carries result limits and region query items that the JSON form does not,
        // and never writes search_item data because putNested does nothing here.
        writeCommonParams(criteria, paramWriter);
        String savedSearchId = criteria.getSavedSearchId();
        if (savedSearchId != null && savedSearchId.length() > 0) {
            paramWriter.putString("savedsearchid", savedSearchId);
        }

        addResultLimitParams(criteria, paramWriter);

        /*
            If searching on a bounded region, add the 'geo_bounds' parameter ONLY if we have
            zoom level enhancements enabled.
            If we are NOT searching on a bounded region, add this parameter whenever geo JSON
            data is present.
         */
        if (criteria.isBoundedSearch()) {
            // For a bounded search the geometry comes from the search item, so geo_bounds is sent
            // only when zoom level enhancements are on.
            writeGeoBoundsIfZoomed(criteria, paramWriter);
        }
        else {
            addGeoBoundsParam(criteria, paramWriter);
        }

        addRegionQueryParams(criteria, paramWriter);

        return paramWriter;
    }

    /**
     * Returns the option list to use for a field whose choices depend on another field's values,
     * read from the incoming parameters. Falls back to the field's default list when no condition
     * matches.
     */
    private static OptionList findConditionOptionList(String fieldName, ParamReader paramReader, Bundle fieldBundle)
    {

        /*
            Conditions: Some option lists are dependent on the value set for another field.  The 'conditionField'
            parameter specifies which other search field this option list depends on.  The 'conditionValue' (or
            'conditionValueList') is the option value for that field under which this field's option list is used.

            If no option list is available for the given conditions, the default option list for the field is used.
         */
        // Any conditional option lists set?
        ArrayList<Bundle> conditions = fieldBundle.getParcelableArrayList("conditionList");
        OptionList optionList = null;
        if (conditions != null) {
            for (Bundle condition : conditions) {
                // When parsing, we have to go by the url parameter.
                String conditionField = condition.getString("conditionField");
                // Conditions name a field, but the incoming parameters are keyed by its URL
                // parameter, so the field is mapped first; a condition with no mapping is ignored.
                String listingUrlParam = lookupListingUrlParam(conditionField);
                if (listingUrlParam == null) {
                    continue;
                }
                List<String> conditionValues = readStringList(listingUrlParam, paramReader);
                // If no values present in the parameter for the conditions, put an empty string into the array.
                // It shouldn't match anything and will in effect cause the fall-through to the default option list.
                if (conditionValues == null) {
                    conditionValues = new ArrayList<>(1);
                    conditionValues.add("");
                }
                // See if we are supposed to be limited to a single value.
                if (condition.containsKey("conditionValue")) {
                    String conditionValue = condition.getString("conditionValue");
                    // A match with no list of its own still stops the search and uses the field's
                    // default list; later conditions are not checked.
                    if (conditionValues.contains(conditionValue)) {
                        optionList = condition.getParcelable("optionList");
                        if (optionList == null) {
                            optionList = SearchCriteriaBuilder.getOptionList(AppConfig.getInstance(), fieldName, fieldBundle);
                        }
                        break;
                    }
                }
                else if (condition.containsKey("conditionValueList")) {
                    // Check against a list of values.
                    ArrayList<String> conditionValueList = condition.getStringArrayList("conditionValueList");
                    if (conditionValueList != null) {
                        for (String checkCondition : conditionValueList) {
                            if (conditionValues.contains(checkCondition)) {
                                optionList = condition.getParcelable("optionList");
                                if (optionList == null) {
                                    optionList = SearchCriteriaBuilder.getOptionList(AppConfig.getInstance(), fieldName, fieldBundle);
                                }
                                return optionList;
                            }
                        }
                    }
                }
            }
        }
        if (optionList == null) {
            // If we have no condition options, return the default.
            optionList = SearchCriteriaBuilder.getOptionList(AppConfig.getInstance(), fieldName, fieldBundle);
        }

        return optionList;
    }

    private static Map<String, List<OptionItem>> groupOptionItems(String fieldName, ParamReader paramReader, Bundle fieldBundle)
    {

        /*
            Map all option items into a map of lists.  The map contains entries for each of the groups that
            the option items belong to.  We then match the group names with the url parameters supplied.  For
            any matches, we return all option items whose values match any of the values in the url parameter
            matching the option items group name.
         */

        Map<String, List<OptionItem>> groupMap = new HashMap<>();
        OptionList optionList = findConditionOptionList(fieldName, paramReader, fieldBundle);
        // Keys are group names; ungrouped items are expected under "" (readOptionListValues looks
        // up that key), so a null group would not be read back.
        for (int i = 0; i < optionList.getCount(); i++) {
            OptionItem optionItem = optionList.getItem(i);
            String key = optionItem.getGroup();
            List<OptionItem> itemList = groupMap.get(key);
            if (itemList == null) {
                itemList = new ArrayList<>();
                groupMap.put(key, itemList);
            }
            itemList.add(optionItem);
        }

        return groupMap;
    }

    private static ArrayList<OptionItem> matchOptionItems(List<OptionItem> optionItems, List<String> urlParams) {
        // Matching is case-insensitive and keeps parameter order; a value equal to two options
        // adds both, and duplicate parameters add an option twice.
        ArrayList<OptionItem> accessoryOptions = new ArrayList<>(urlParams.size());
        for (String urlParam : urlParams) {
            for (OptionItem option : optionItems) {
                // Test each parameter value against the option values.
                if (urlParam.equalsIgnoreCase(option.getValue())) {
                    accessoryOptions.add(option);
                }
            }
        }
        return accessoryOptions;
    }

    // Finds the listing URL parameter configured for the given search field name.
    private static String lookupListingUrlParam(String fieldName) {
        String listingUrlParam = null;
        if (!TextUtils.isEmpty(fieldName)) {
            ArrayList<Bundle> mraSearchFieldList = AppConfig.getInstance().getBundleList("mraSearchFieldList");
            if (mraSearchFieldList != null) {
                for (Bundle fieldItem : mraSearchFieldList) {
                    String itemFieldName = fieldItem.getString("fieldName");
                    if (fieldName.equalsIgnoreCase(itemFieldName)) {
                        listingUrlParam = fieldItem.getString("listingUrlParam");
                        break;
                    }
                }
            }
        }
        return listingUrlParam;
    }

    public static FilterCriteria criteriaFromJson(JSONObject json) {
        FilterCriteria filterCriteria = new FilterCriteria();
        // The new criteria are reset before reading, and marked as a saved search once all
        // parameters are applied.
        filterCriteria.reset();

        SearchParamBuilder.JsonParamReader paramReader = new SearchParamBuilder.JsonParamReader(json);
        readCriteriaFromParams(filterCriteria, paramReader);
        filterCriteria.setHomeSpotterSavedSearch(true);

        return filterCriteria;
    }

    private static List<String> readStringList(String listName, ParamReader paramReader)
    {
        // We will be looking for the list name, then for the name with the "[]" handling applied,
        // and finally for a single value.
        List<String> rawValues = paramReader.readStringList(listName);
        if (rawValues == null) {
            // Second attempt strips the "[]" suffix from the name, so a list written as "mls[]"
            // can still be found when it was stored under "mls", or the reverse.
            rawValues = paramReader.readStringList(kotlin.text.StringsKt.removeSuffix(listName, "[]"));
        }
        if (rawValues == null) {
            String singleValue = paramReader.readString(listName);
            if (singleValue != null) {
                rawValues = new ArrayList<>(1);
                rawValues.add(singleValue);
            }
        }
        return rawValues;
    }

    private static void readSearchFieldValues(FilterCriteria criteria, ParamReader paramReader)
    {

        ArrayList<Bundle> mraSearchFieldList = AppConfig.getInstance().getBundleList("mraSearchFieldList");
        if (mraSearchFieldList == null) {
            return;
        }

        for (Bundle field : mraSearchFieldList) {

            String urlParam = field.getString("listingUrlParam");
            if (urlParam == null) {
                continue;
            }
            String fieldName = field.getString("fieldName");

            // Can't add field if there is no listing URL parameter.
            String listingUrlParam = field.getString("listingUrlParam");
            if (listingUrlParam == null || listingUrlParam.length() <= 0) {
                continue;
            }

            //
            //  Process the record as the selected field type.
            //
            SearchFieldType fieldType = SearchFieldType.fromString(field.getString("fieldType"));

            switch (fieldType) {
                case CHECKBOX: {
                    boolean boolValue = paramReader.readBoolean(urlParam);
                    criteria.setBooleanValue(fieldName, boolValue);
                    break;
                }
                case DATE: {
                    Date dateValue = readDateValue(urlParam, paramReader, field);
                    if (dateValue != null) {
                        criteria.setDateValue(fieldName, dateValue);
                    }
                    break;
                }
                case MIN_RANGE:
                case MAX_RANGE:
                case MIN_MAX_RANGE: {
                    RangeValue range = readRangeValue(urlParam, paramReader, field);
                    if (range != null) {
                        criteria.setRangeValue(fieldName, range);
                    }
                    break;
                }
                case OPTION_LIST: {
                    // There can be multiple values for this view, and separate option lists.
                    ArrayList<OptionItem> optionValues = readOptionListValues(urlParam, paramReader, field);
                    criteria.setOptionValues(fieldName, optionValues);
                    break;
                }
            }
        }
    }

    private static Date readDateValue(String fieldName, ParamReader paramReader, Bundle field) {
        Date date = null;
        String fieldValue = paramReader.readString(fieldName);
        if (!TextUtils.isEmpty(fieldValue)) {
            String widgetType = field.getString("widgetType");
            String valueIfChecked = field.getString("valueIfChecked");
            // If its a date field, the string is formatted date/time that
            // we can parse for the date value.
            if ("Date".equalsIgnoreCase(widgetType)) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    date = dateFormat.parse(fieldValue);
                } catch (ParseException e) {
                    Timber.d("Error parsing search filter date for field " + fieldName + ": " + fieldValue);
                }
            }
            // If a checkbox widget, the date comes from the value set for the checkbox.
            else if ("Checkbox".equalsIgnoreCase(widgetType)) {
                if (!TextUtils.isEmpty(valueIfChecked)) {
                    date = AppConfig.parseDate(valueIfChecked);
                }
            }
        }
        return date;
    }

    private static void readCriteriaFromParams(FilterCriteria criteria, ParamReader paramReader) {
        readSortParams(criteria, paramReader);
        readUidParams(criteria, paramReader);

        boolean searchFieldsRead = false;
        // Read before any search fields are parsed, so it holds whatever the criteria had before
        // this read; for a freshly reset criteria that decides whether field values are read at
        // all.
        String mlsNumber = criteria.getMlsNumber();
        if (TextUtils.isEmpty(mlsNumber)) {
            readSearchFieldValues(criteria, paramReader);
            searchFieldsRead = true;
        }
        // If this is not a valid MLS number, set the search criteria to search for all
        // status types.
        else if (!MlsNumberValidator.isMlsNumber(mlsNumber)) {
            // A value that is not a valid MLS number is searched across all statuses, matching the
            // "all_with_search" branch in writeCommonParams.
            criteria.setBooleanValue("all_with_search", true);
        }

        // Location parameters are only read when there is no MLS number and no agent.
        if (searchFieldsRead && TextUtils.isEmpty(criteria.getAgent())) {

            // The bounds parameters are read before the 'geo_bounds' and 'search_item' parameters.
            readBoundsParam(criteria, paramReader);

            // Depending on the search type, read the drawn boundary, the search item or the
            // plain geographical (city, zip code, address) information.
            String searchType = paramReader.readString("search_type");
            // Exact, case-sensitive match here, while SEARCH_ITEM is matched ignoring case.
            if ("DRAW".equals(searchType)) {
                readGeoBoundsParam(criteria, paramReader);
            }
            else if ("SEARCH_ITEM".equalsIgnoreCase(searchType)) {
                readSearchItemParams(criteria, paramReader);
            }
            else {
                readLocationParams(criteria, paramReader);
            }

            // Add the map center location if present.
            readMapCenterParam(criteria, paramReader);
        }
    }

    private static void readLocationParams(FilterCriteria criteria, ParamReader paramReader) {
        String location = paramReader.readString("city");
        // City is preferred over zip code; an address is read only when neither is present.
        if (TextUtils.isEmpty(location)) {
            location = paramReader.readString("zip_code");
        }
        if (!TextUtils.isEmpty(location)) {
            criteria.setLocationSearchCityOrZipCode(location);
            criteria.setLocationSearchType(HomeOptions.SearchType.REGION_LIST);
            criteria.setMapSearchMode(false);
        }
        else {
            String address = paramReader.readString("address");
            if (!TextUtils.isEmpty(address)) {
                criteria.setLocationSearchAddress(address);
                // Search for listings with the address.
                criteria.setLocationSearchType(HomeOptions.SearchType.LIST);
                criteria.setMapSearchMode(false);
                // Mark field as boolean so it will be searched with other fields properly.
                criteria.setBooleanValue("all_with_search", true);

                ArrayList<OptionItem> statusItems = AccountUtils.isVowEnabled() ? AccountUtils.getVowStatusList() : null;
                criteria.setOptionValues(PropertyField.PROPERTY_STATUS, statusItems);
                criteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
                criteria.setSearchItem(MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.FILTER));
            }
        }
    }

    private static void readMapCenterParam(FilterCriteria criteria, ParamReader paramReader) {
        double defaultCoordinate = 0.0;
        double mapCenterLat = paramReader.readDouble("center_lat", defaultCoordinate);
        double mapCenterLon = paramReader.readDouble("center_lon", defaultCoordinate);
        if (mapCenterLat != 0.0 || mapCenterLon != 0) {
            criteria.setMapCenterCoordinate(mapCenterLat, mapCenterLon);
            criteria.setLocationSearchType(HomeOptions.SearchType.REGION_MAP);
        }
    }

    private static void readBoundsParam(FilterCriteria criteria, ParamReader paramReader) {
        double minLat = paramReader.readDouble("ltmn", 0.0);
        double minLon = paramReader.readDouble("lnmn", 0.0);
        double maxLat = paramReader.readDouble("ltmx", 0.0);
        double maxLon = paramReader.readDouble("lnmx", 0.0);
        // Only set the region if the bounds are not empty.
        if (maxLat - minLat != 0.0 && maxLon - minLon != 0.0) {
            criteria.setLocationSearchRegion(new CoordinateRegionMinMax(minLat, minLon, maxLat, maxLon));
            // And make sure the flag is set so we send the bounds string properly.
            criteria.setBooleanValue("mraEnableZoomLevelEnhancements", true);
        }
    }

    private static ArrayList<OptionItem> readOptionListValues(String fieldName, ParamReader paramReader, Bundle field) {

        // Options may be grouped.  Ungrouped options are read from the base parameter, grouped
        // options from the 'group_<group>_<parameter>' parameters.
        Map<String, List<OptionItem>> groupedOptions = groupOptionItems(field.getString
                ("fieldName"), paramReader, field);
        ArrayList<OptionItem> optionValues = new ArrayList<>();
        for (String groupName : groupedOptions.keySet()) {
            List<String> urlParams;
            // If no group defined, we search on the base field name.
            if ("".equals(groupName)) {
                urlParams = readStringList(fieldName, paramReader);
            } else {
                String listName = "group_" + groupName + "_" + fieldName;
                urlParams = readStringList(listName, paramReader);
            }
            if (urlParams != null) {
                List<OptionItem> groupItems = groupedOptions.get(groupName);
                ArrayList<OptionItem> filteredSet = matchOptionItems(groupItems, urlParams);
                optionValues.addAll(filteredSet);
            }
        }
        return optionValues;
    }

    private static void readUidParams(FilterCriteria criteria, ParamReader paramReader) {
        List<String> uids = paramReader.readStringList("uid[]");
        if (uids != null && !uids.isEmpty()) {
            // Adds the incoming uids to the criteria's existing uid list rather than replacing it.
            dev.percula.ktx.a.a(criteria.getPropertyUids(), uids);
            // Search on the listed properties
            criteria.setLocationSearchType(HomeOptions.SearchType.LIST);
            criteria.setMapSearchMode(false);
            // Since we are searching by saved uid's, set the "search item" display type
            // appropriately
            criteria.setSearchItem(MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.LISTING));
        }
    }

    private static RangeValue readRangeValue(String fieldName, ParamReader paramReader, Bundle field)
    {

        // We will read into a range object, reading the min and max from the 'min_' and
        // 'max_' prefixed parameters, respectively.
        String minSearchField = field.getString("fieldName");
        String minParam = "min_" + fieldName;
        String minValue = paramReader.readString(minParam);

        String maxParam = "max_" + fieldName;
        String maxValue = paramReader.readString(maxParam);

        if (TextUtils.isEmpty(minValue) && TextUtils.isEmpty(maxValue)) {
            return null;
        }

        // Get the option list for the field
        OptionList optionList = field.getParcelable("optionList");
        if (optionList == null) {
            optionList = HomeOptions.getOptionList(minSearchField);
        }

        // A value not in the option list gives a null end; the range is dropped only if both ends
        // fail to match.
        OptionItem minOption = optionList.findItem(minValue);
        OptionItem maxOption = optionList.findItem(maxValue);

        if (minOption != null || maxOption != null) {
            return new RangeValue(minOption, maxOption);
        }

        return null;
    }

    // Pull a search item from the search parameters.
    public static void readSearchItemParams(FilterCriteria criteria, ParamReader paramReader) {
        String itemType = paramReader.readNestedString("search_item", "type");
        // Null and empty are both rejected; types not handled in the switch below also return
        // without changing the criteria.
        if (itemType == null || TextUtils.isEmpty(itemType)) {
            // Without a type there is nothing we can do.
            return;
        }

        // Initialize our new item with what we currently have.
        MraSearchItem newSearchItem = new MraSearchItem(itemType);
        newSearchItem.setDisplayString(paramReader.readNestedString("search_item", "display"));
        String metadataString = paramReader.readNestedString("search_item", "metadata");
        if (metadataString != null) {
            newSearchItem.setMetadata(ParamEncoder.decode(metadataString));
        }

        // Do any further initialization based on the type.
        switch (HomeOptions.SearchItem.fromString(itemType)) {
            case LISTING: {
                String mls = paramReader.readNestedString("search_item", "mls");
                if (TextUtils.isEmpty(mls)) {
                    mls = paramReader.readNestedString("search_item", "q");
                }
                if (!TextUtils.isEmpty(mls)) {
                    newSearchItem.setMlsNumber(mls);
                    // The listing's MLS number also goes into the criteria, so writeCommonParams
                    // sends it and skips the search field parameters.
                    criteria.setMlsNumber(mls);
                    // Search for a single listing
                    criteria.setLocationSearchType(HomeOptions.SearchType.LIST);
                    criteria.setMapSearchMode(false);
                    // Now handle MLS id
                    String mlsId = paramReader.readNestedString("search_item", "mlsId");
                    if(mlsId!=null && !mlsId.isEmpty()) {
                        try {
                            int emlsId = Integer.parseInt(mlsId);
                            newSearchItem.setMlsId(emlsId);
                            // A non-numeric MLS id is ignored and leaves the id unset.
                            criteria.setMlsId(newSearchItem.getMlsId());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            case BOUNDED_SEARCH: {
                String searchUrl = paramReader.readNestedString("search_item", "url");
                // Build from URL
                newSearchItem.setUrl(searchUrl);
                String icon = paramReader.readNestedString("search_item", "icon");
                if (!TextUtils.isEmpty(icon)) {
                    if ("SCHOOL".equalsIgnoreCase(icon)) {
                        newSearchItem.setSchoolDistrict(true);
                    } else if ("HOOD".equalsIgnoreCase(icon)) {
                        newSearchItem.setNeighborhood(true);
                    }
                }
                criteria.setBoundedSearch(true);
                criteria.setBooleanValue("mraEnableZoomLevelEnhancements", true);
                break;
            }
            // FILTER deliberately falls through to SERVER_AREA after asking for all statuses.
            case FILTER:
                // Cause search to include all statuses
                criteria.setBooleanValue("all_with_search", true);
                // Fall through and use the query field of search terms.
            case SERVER_AREA: {
                // Search for something with a query.
                String query = paramReader.readNestedString("search_item", "q");
                if (!TextUtils.isEmpty(query)) {
                    newSearchItem.setQuery(query);
                    // The query is stored as the MLS number; for SERVER_AREA the field parameters
                    // are still written because writeCommonParams checks the type.
                    criteria.setMlsNumber(query);
                    criteria.setLocationSearchType(HomeOptions.SearchType.LIST);
                    criteria.setMapSearchMode(false);
                }
                break;
            }
            case CENTER_AT: {
                String latString = paramReader.readNestedString("search_item", "lt");
                String longString = paramReader.readNestedString("search_item", "ln");
                if (latString != null && !latString.isEmpty() && longString != null && !longString.isEmpty()) {
                    try {
                        double lat = Double.parseDouble(latString);
                        double lon = Double.parseDouble(longString);
                        newSearchItem.setLatitude(lat);
                        newSearchItem.setLongitude(lon);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // Unparseable coordinates become 0,0, which addSearchItemParams treats as
                        // no coordinates and does not write.
                        newSearchItem.setLatitude(0);
                        newSearchItem.setLongitude(0);
                    }
                }
                break;
            }
            default:
                return;
        }

        // Looks like we have updated or built the search item object properly.
        // Add it to the search criteria.
        criteria.setSearchItem(newSearchItem);
        criteria.setSearchTitle(newSearchItem.getSearchTitle());
    }

    // String may appear as 'date_asc' or 'price_desc'
    private static void readSortParams(FilterCriteria criteria, ParamReader paramReader)
    {
        SortField.SortOrder sortOrder = SortField.SortOrder.ASCENDING;
        String sortBy = paramReader.readString("sort_by");
        if (sortBy != null) {
            // "asc" is checked before "desc"; what remains must be exactly "price_", "date_" or
            // "sqft_", otherwise no sort field is added.
            if (sortBy.endsWith("asc")) {
                sortBy = sortBy.substring(0, sortBy.length() - 3);
            }
            else if (sortBy.endsWith("desc")) {
                sortOrder = SortField.SortOrder.DESCENDING;
                sortBy = sortBy.substring(0, sortBy.length() - 4);
            }
            switch (sortBy) {
                case "price_":
                    criteria.addSortField(PropertyField.PRICE.getName(), sortOrder);
                    break;
                case "date_":
                    criteria.addSortField(PropertyField.LISTING_DATE.getName(), sortOrder);
                    break;
                case "sqft_":
                    criteria.addSortField(PropertyField.SQR_FOOTAGE.getName(), sortOrder);
                    break;
            }
        }
    }

    private static void readGeoBoundsParam(FilterCriteria criteria, ParamReader paramReader)
    {
        String geoJson = paramReader.readString("geo_bounds");
        if (!TextUtils.isEmpty(geoJson)) {
            criteria.setGeoJsonData(geoJson);
            // Make sure we initialize our polygon representation of the rendered geoJson
            criteria.setMapPolygonRegions(GeoJsonConverter.parsePolygons(geoJson));
            // A drawn polygon replaces any bounded search set earlier by readBoundsParam or a
            // search item.
            criteria.setBoundedSearch(false);
        }
    }

    private static void writeBooleanParam(String fieldName, FilterCriteria criteria,
                                          ParamWriter paramWriter, Bundle field)
    {
        String listingUrlParam = field.getString("listingUrlParam");
        String valueString = field.getString("valueIfChecked");
        // A checked box sends valueIfChecked, an unchecked one valueIfBlank; without the matching
        // value the plain boolean is sent as "1" or "0".
        if (!TextUtils.isEmpty(valueString) && criteria.getBooleanValue(fieldName)) {
            paramWriter.putString(listingUrlParam, field.getString("valueIfChecked"));
        }
        else {
            String valueString2 = field.getString("valueIfBlank");
            if (!TextUtils.isEmpty(valueString2) && !criteria.getBooleanValue(fieldName)) {
                paramWriter.putString(listingUrlParam, field.getString("valueIfBlank"));
            }
            else {
                paramWriter.putBoolean(listingUrlParam,
                        criteria.getBooleanValue(fieldName));
            }
        }
    }

    private static void writeGeoBoundsIfZoomed(FilterCriteria criteria, ParamWriter paramWriter)
    {
        if (criteria.getBooleanValue("mraEnableZoomLevelEnhancements")) {
            String geoJsonData = criteria.getGeoJsonData();
            if (!TextUtils.isEmpty(geoJsonData)) {
                paramWriter.putString("geo_bounds", geoJsonData);
            }
        }
    }

    private static void writeSearchFieldParams(ArrayList<Bundle> mraSearchFieldList,
                                               FilterCriteria criteria, ParamWriter paramWriter)
    {
        if (mraSearchFieldList == null) {
            return;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        for (Bundle field : mraSearchFieldList) {
            String fieldName = field.getString("fieldName");
            if (fieldName == null) {
                continue;
            }

            // Can't add field if there is no listing URL parameter.
            String listingUrlParam = field.getString("listingUrlParam");
            if (listingUrlParam == null || listingUrlParam.length() <= 0) {
                continue;
            }

            //
            //  Add the field parameter(s) to the builder
            //
            SearchFieldType fieldType = SearchFieldType.fromString(field.getString("fieldType"));
            switch (fieldType) {
                case CHECKBOX:
                    writeBooleanParam(fieldName, criteria, paramWriter, field);
                    break;
                case DATE:
                    Date dateValue = criteria.getDateValue(fieldName);
                    if (dateValue != null) {
                        boolean isOpenHouseDate =
                                PropertyField.OPEN_HOUSE_BEGIN_DATE.getName().equals(fieldName) ||
                                        PropertyField.OPEN_HOUSE_END_DATE.getName().equals(fieldName);
                        // Open house date fields are not sent in the request.
                        if (!isOpenHouseDate) {
                            String dateString = dateFormat.format(dateValue);
                            paramWriter.putString(listingUrlParam, dateString);
                        }
                    }
                    break;
                case MIN_RANGE:
                case MAX_RANGE:
                case MIN_MAX_RANGE:
                    addRangeParams(fieldName, criteria, paramWriter, field);
                    break;
                case OPTION_LIST:
                    addOptionParams(fieldName, criteria, paramWriter, field);
                    break;
            }
        }
    }

    private static void writeCommonParams(FilterCriteria criteria, ParamWriter paramWriter)
    {
        AppConfig appConfig = AppConfig.getInstance();

        // Send the app type
        paramWriter.putString("app", "android");

        // Send the market number if the market qualifier is enabled.
        boolean useMarketNumber = appConfig.getBoolean("mraUseMarketIdQualifier");
        if (useMarketNumber) {
            int marketNumber = appConfig.getInt("mraMarketNumber");
            paramWriter.putInt("market", marketNumber);
        }

        // Send the current agent
        String agent = criteria.getAgent();
        if (!TextUtils.isEmpty(agent)) {
            paramWriter.putString("agent", agent);
        }

        // Send the database version number
        int dbVersion = appConfig.getInt("mraDatabaseVersion");
        if (dbVersion > 0) {
            paramWriter.putString("dbv", Integer.toString(dbVersion));
        }

        // Sort order given field and order
        addSortParam(criteria, paramWriter);

        // Mls list.
        addMlsParams(criteria, paramWriter);

        // uid list.
        addPropertyUidParams(criteria, paramWriter);

        // Once we've determined which search mode to use, proceed accordingly...
        boolean mlsFieldSearch = TextUtils.isEmpty(criteria.getMlsNumber());

        boolean serverArea = criteria.getSearchItem() != null && criteria
                .getSearchItem().getType() == HomeOptions.SearchItem.SERVER_AREA;
        // Field parameters are written for non-MLS searches, server area items and searches
        // flagged to include all statuses.
        if (mlsFieldSearch || serverArea
                || criteria.getBooleanValue("all_with_search")) {
            ArrayList<Bundle> mraSearchFieldList = appConfig.getBundleList("mraSearchFieldList");
            writeSearchFieldParams(mraSearchFieldList, criteria, paramWriter);
        }

        if ((mlsFieldSearch || serverArea)) {
            //
            // Agent Email Address: don't send any geographic parameters if an agent is defined!
            //
            String agentEmailAddress = criteria.getAgent();
            if (TextUtils.isEmpty(agentEmailAddress)) {
                // Text location wins over map bounds; map bounds are sent only when no address,
                // city or zip is set.
                if (!TextUtils.isEmpty(criteria.getLocationSearchAddress()) ||
                        !TextUtils.isEmpty(criteria.getLocationSearchCityOrZipCode())) {
                    // Only add location parameter if not searching from the map.
                    writeLocationParams(criteria, paramWriter);
                }
                else if (criteria.isMapSearchMode()) {
                    // If this came directly from map search, not a location search, add parameter.
                    writeRegionBoundsParams(criteria, paramWriter);
                }
            }
        }
    }

    private static void writeLocationParams(FilterCriteria criteria, ParamWriter paramWriter)
    {
        // writeCommonParams reaches this only with address or city set; it still returns without
        // writing in map search mode.
        if (criteria.isMapSearchMode()) {
            // No geographical queries sent if this is a map search.
            return;
        }
        switch (criteria.getLocationSearchType()) {
            case REGION_LIST: {
                addCityOrZipParam(criteria, paramWriter);
                break;
            }
            case LIST: {
                String address = criteria.getLocationSearchAddress();
                if (!TextUtils.isEmpty(address)) {
                    paramWriter.putString("address", address);
                }
                break;
            }
        }
    }

    private static void writeRegionBoundsParams(FilterCriteria criteria, ParamWriter paramWriter) {
        if (criteria.getBooleanValue("mraEnableZoomLevelEnhancements")) {
            CoordinateRegion cr = criteria.getLocationSearchRegion();
            if (cr != null) {
                paramWriter.putDouble("ltmn", cr.getMinLatitude());
                paramWriter.putDouble("lnmn", cr.getMinLongitude());
                paramWriter.putDouble("ltmx", cr.getMaxLatitude());
                paramWriter.putDouble("lnmx", cr.getMaxLongitude());
            }
        }
    }

    public interface ParamWriter {
        void putString(String key, String value);

        void putBoolean(String key, boolean value);

        void putInt(String key, int value);

        void addToArray(String key, String value);

        void putDouble(String key, double value);

        // This is only really used for nested JSON objects, and is empty for
        // the URL parameter writer.
        void putNested(String parentKey, String key, String value);
    }

    public interface ParamReader {
        List<String> readStringList(String name);

        String readString(String name);

        double readDouble(String name, double defaultValue);

        boolean readBoolean(String name);

        String readNestedString(String parentKey, String nestedKey);
    }

    // Allows writing to a StringBuilder for use in a URL request to the server API.
    private static class UrlParamWriter implements ParamWriter
    {
        private final StringBuilder builder;

        private UrlParamWriter(StringBuilder builder)
        {
            this.builder = builder;
        }

        @Override
        public void putString(String key, String value)
        {
            UrlParamUtils.append(builder, key, value);
        }

        @Override
        public void putBoolean(String key, boolean value)
        {
            UrlParamUtils.append(builder, key, value ? "1" : "0");
        }

        @Override
        public void putInt(String key, int value)
        {
            UrlParamUtils.append(builder, key, String.valueOf(value));
        }

        @Override
        public void addToArray(String key, String value)
        {
            UrlParamUtils.append(builder, key, value);
        }

        @Override
        public void putDouble(String key, double value)
        {
            UrlParamUtils.append(builder, key, String.valueOf(value));
        }

        @Override
        public void putNested(String parentKey, String key, String value) {}

        @Override
        public String toString()
        {
            return builder.toString();
        }
    }

    public static class JsonParamWriter implements ParamWriter
    {
        private final JsonObject json;

        public JsonParamWriter(JsonObject json) {this.json = json;}

        @Override
        public void putString(String key, String value)
        {
            json.addProperty(key, value);
        }

        @Override
        public void putBoolean(String key, boolean value)
        {
            // Booleans are sent as the strings "1"/"0" to match the URL form;
            // JsonParamReader.readBoolean accepts "1" as true.
            json.addProperty(key, value ? "1" : "0");
        }

        @Override
        public void putInt(String key, int value)
        {
            json.addProperty(key, value);
        }

        @Override
        public void addToArray(String key, String value)
        {
            // Creates the array on first use so repeated calls collect values under one key;
            // getAsJsonArray would fail if the key already held a non-array value.
            JsonArray searchMetaData = json.getAsJsonArray(key);
            if (searchMetaData == null) {
                searchMetaData = new JsonArray();
                json.add(key, searchMetaData);
            }
            searchMetaData.add(value);
        }

        @Override
        public void putDouble(String key, double value)
        {
            json.addProperty(key, value);
        }

        @Override
        public void putNested(String parentKey, String key, String value)
        {
            JsonObject nestedJson = json.getAsJsonObject(parentKey);
            if (nestedJson == null) {
                nestedJson = new JsonObject();
                json.add(parentKey, nestedJson);
            }
            nestedJson.addProperty(key, value);
        }

        @Override
        public String toString()
        {
            return json.toString();
        }
    }

    public static class JsonParamReader implements ParamReader {
        private final JSONObject json;

        public JsonParamReader(JSONObject json) {this.json = json;}

        @Override
        public List<String> readStringList(String name)
        {
            List<String> stringList = null;
            JSONArray items = json.optJSONArray(name);
            if (items != null) {
                int count = items.length();
                stringList = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    String item = items.optString(i);
                    if (item != null) {
                        stringList.add(item);
                    }
                }
            }
            return stringList;
        }

        @Override
        public String readString(String name)
        {
            // optString returns an empty string, not null, for a missing key, so callers test with
            // TextUtils.isEmpty; readStringList's single-value fallback therefore always yields a
            // one-element list, possibly holding "", when no array is found.
            return json.optString(name);
        }

        @Override
        public double readDouble(String name, double defaultValue)
        {
            return json.optDouble(name, defaultValue);
        }

        @Override
        public boolean readBoolean(String name)
        {
            boolean returnValue = false;
            Object value = json.opt(name);
            if (value instanceof Boolean) {
                returnValue = (Boolean)value;
            }
            else if (value instanceof String) {
                // Accepts true, "1", "true" or integer 1; anything else, including a missing key
                // or "yes", reads as false.
                returnValue = "1".equals(value) || "true".equals(value);
            }
            else if (value instanceof Integer) {
                returnValue = ((Integer)value == 1);
            }
            return returnValue;
        }

        @Override
        public String readNestedString(String containerName, String keyName) {
            String nested = null;
            try {
                // getJSONObject throws when "search_item" is absent or not an object, so a plain
                // JSON without it yields null here after a printed stack trace; every nested read
                // then returns null, and readSearchItemParams stops at the missing type.
                JSONObject nestedObject = json.getJSONObject(containerName);
                if (nestedObject != null) {
                    nested = nestedObject.optString(keyName);
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            return nested;
        }
    }
}
