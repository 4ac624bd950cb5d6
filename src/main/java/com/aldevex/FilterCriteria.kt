package com.aldevex

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.aldevex.apis.MraSearchItem
import com.aldevex.apis.MraSearchItemSerializer
import com.aldevex.config.AppConfig
import com.aldevex.models.BaseModel
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import com.aldevex.search.HomeOptions
import com.aldevex.search.OptionItem
import com.aldevex.search.OptionList
import com.aldevex.search.PropertyField
import com.aldevex.search.RangeValue
import com.aldevex.search.RegionQueryItem
import com.aldevex.search.SearchFieldType
import com.aldevex.search.SortField
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class FilterCriteria(
    private var _locationSearchRegion: CoordinateRegion? = null,
    var mapCenterCoordinate: Coordinate? = null,
    private var _mapPolygonRegions: MutableList<CoordinateRegionPolygon>? = null,
    var locationSearchAddress: String? = null,
    var locationSearchCityOrZipCode: String? = null,
    var searchTitle: String? = null,
    var geoJsonData: String? = null,
    private var _mlsNumber: String? = null,
    var mlsNumbers: MutableList<String> = mutableListOf(),
    var propertyUids: MutableList<String> = mutableListOf(),
    var savedSearchId: String? = null,
    var isHomeSpotterSavedSearch: Boolean = false,
    private var _searchCategory: String? = null,
    private var _mapSearchMode: Boolean = false,
    var isBoundedSearch: Boolean = false,
    var isUpdated: Boolean = false,
    var locationSearchType: HomeOptions.SearchType? = null,
    var agent: String? = null,
    var mlsId: Int = 0,
    var searchResultsSize: Int = 0,
    var maxSearchResultsCap: Int = 0,
    var resultsStartIndex: Int = 0,
    var hideButtonBar: Boolean = false,
    private val _sortFields: ArrayList<SortField> = ArrayList(1),
    @Serializable(with = MraSearchItemSerializer::class)
    var searchItem: MraSearchItem? = null,
    private var booleanFields: MutableMap<String, Boolean> = HashMap(),
    private var dateFields: MutableMap<String, @Serializable(with = DateSerializer::class) Date?> = HashMap(),
    private var rangeFields: MutableMap<String, RangeValue> = HashMap(),
    private var optionFields: MutableMap<String, MutableList<OptionItem>> = HashMap(),
    var restoreSavedSearch: Boolean = false,
    var queryItems: MutableList<RegionQueryItem> = mutableListOf()
) : BaseModel(), Parcelable {

    // Builds a map-mode criteria with defaults applied. setDefaultValues runs first, so the region
    // and search type assigned afterwards are not overwritten by reset().
    constructor() : this(_mapSearchMode = true) {
        setDefaultValues()
        // This goes through the locationSearchRegion setter, and _mapSearchMode is already true
        // here. A non-null configured region therefore sets the type to LAST_MAP. A null region
        // leaves the type at GPS if it was LAST_MAP.
        locationSearchRegion = AppConfig.getInstance().getRegion("mraMarketDefaultRegion")
        // Forces LAST_MAP even when the configured default region was null, so a new criteria
        // always starts from the last-map type.
        locationSearchType = HomeOptions.SearchType.LAST_MAP
        // Fresh mutable lists, so each instance owns its own collections rather than sharing a
        // default instance.
        mlsNumbers = ArrayList()
        propertyUids = ArrayList()
        _mapSearchMode = true
    }

    // The key view of the backing map, so later puts and removes are visible through it; copy it
    // before iterating while calling a setter.
    val booleanFieldNames: Set<String>
        get() = booleanFields.keys

    val dateFieldNames: Set<String>
        get() = dateFields.keys

    // Each extra-name getter returns a new set holding only names that PropertyField.fromString
    // maps to EXTRA_FIELD, meaning configured fields outside the built-in enum.
    val extraBooleanFieldNames: Set<String>
        get() = getExtraFieldNames(booleanFields.keys)

    val extraDateFieldNames: Set<String>
        get() = getExtraFieldNames(dateFields.keys)

    val extraOptionFieldNames: Set<String>
        get() = getExtraFieldNames(optionFields.keys)

    val extraRangeFieldNames: Set<String>
        get() = getExtraFieldNames(rangeFields.keys)

    val optionFieldNames: Set<String>
        get() = optionFields.keys

    val rangeFieldNames: Set<String>
        get() = rangeFields.keys

    // Lets callers loop with getSortField(index) from 0 up to this count without touching the list
    // itself.
    val sortFieldCount: Int
        get() = _sortFields.size

    // In map mode the setter keeps locationSearchType in step with the region. In list mode it
    // only stores the value.
    var locationSearchRegion: CoordinateRegion?
        get() = _locationSearchRegion
        set(value) {
            _locationSearchRegion = value
            // Example: with the type at LAST_MAP, assigning null switches it to GPS so the map
            // follows the device location. Assigning any region switches every type, GPS included,
            // to LAST_MAP.
            if (_mapSearchMode) {
                if (value == null) {
                    if (locationSearchType == HomeOptions.SearchType.LAST_MAP) {
                        locationSearchType = HomeOptions.SearchType.GPS
                    }
                } else {
                    locationSearchType = HomeOptions.SearchType.LAST_MAP
                }
            }
        }

    /**
     * The regions encompassing the polygons that are entered to restrict the search
     */
    var mapPolygonRegions: MutableList<CoordinateRegionPolygon>?
        get() = _mapPolygonRegions
        set(value) {
            // When both the new list and the current backing list are non-null, the existing
            // backing list is handed to the update call. Otherwise the given value, a list or
            // null, is stored directly.
            if (value != null) {
                val currentValue = _mapPolygonRegions
                if (currentValue != null) {
                    dev.percula.ktx.a.a(currentValue, value)
                } else {
                    _mapPolygonRegions = value
                }
            } else {
                _mapPolygonRegions = null
            }
        }

    // Assigning null through this property stores "". A null can still come in through the primary
    // constructor, from JSON or from a parcel.
    var mlsNumber: String?
        get() = _mlsNumber
        set(value) {
            _mlsNumber = value ?: ""
        }

    // Reads the first selected OPEN_HOUSE_TYPE option and parses its name. BOTH is returned when
    // nothing is selected or the name does not parse.
    val openHouseType: HomeOptions.OpenHouseType
        get() {
            val items = getOptionValues(PropertyField.OPEN_HOUSE_TYPE)
            if (items != null && items.firstOrNull()?.let{ HomeOptions.OpenHouseType.fromString(it.name)} != null){
                return HomeOptions.OpenHouseType.fromString(items.first().name)
            }
            return HomeOptions.OpenHouseType.BOTH
        }

    // Same null-to-"" rule as mlsNumber, so blanks made through this property compare equal to ""
    // in requiresUpdateSinceLastQuery.
    var searchCategory: String?
        get() = _searchCategory
        set(value) {
            _searchCategory = value ?: ""
        }

    // Clears what a saved or server-side search item brought in: polygons, address, saved-search
    // id, the item itself, and the favourite and hidden flags. The region, the sort fields and the
    // other filter values are kept. The two flags let callers keep the agent, or the title and
    // category.
    @JvmOverloads
    fun resetSearchItemFields(
        resetTitle: Boolean = true,
        resetAgent: Boolean = true
    ) {
        // Clears the existing list in place; a null polygon list stays null.
        resetMapPolygonRegions()
        // Setting LAST_MAP before switching to map mode matters. LAST_MAP is not a list type, so
        // the isMapSearchMode setter keeps it instead of turning it into GPS.
        locationSearchType = HomeOptions.SearchType.LAST_MAP
        isBoundedSearch = false
        isMapSearchMode = true
        geoJsonData = ""
        queryItems = mutableListOf()
        locationSearchAddress = ""
        // For built-in fields such as FAVORITE, setBooleanValue stores false. For a name that
        // resolves to EXTRA_FIELD, the false value removes the key instead.
        setBooleanValue(PropertyField.FAVORITE, false)
        setBooleanValue(PropertyField.HIDDEN_LISTING, false)
        setBooleanValue("all_with_search", false)

        // -1 here, which differs from the 0 that reset() assigns.
        searchResultsSize = UNLIMITED_SEARCH_RESULTS_COUNT
        savedSearchId = ""
        isHomeSpotterSavedSearch = false
        searchItem = null
        if (resetAgent) {
            agent = ""
        }
        if (resetTitle) {
            searchTitle = ""
            searchCategory = ""
        }
    }

    // Switching modes remaps the search type into the matching family. Example: LIST or
    // REGION_LIST becomes GPS when entering map mode. GPS, REGION_MAP or LAST_MAP becomes LIST
    // when leaving it. Types already in the right family, and null, are left unchanged.
    var isMapSearchMode: Boolean
        get() = _mapSearchMode
        set(value) {
            _mapSearchMode = value
            if (_mapSearchMode) {
                if (locationSearchType == HomeOptions.SearchType.REGION_LIST ||
                    locationSearchType == HomeOptions.SearchType.LIST
                ) {
                    locationSearchType = HomeOptions.SearchType.GPS
                }
            } else {
                if (locationSearchType == HomeOptions.SearchType.GPS ||
                    locationSearchType == HomeOptions.SearchType.REGION_MAP ||
                    locationSearchType == HomeOptions.SearchType.LAST_MAP
                ) {
                    locationSearchType = HomeOptions.SearchType.LIST
                }
            }
        }

    // These flag getters read the boolean map, so a flag that is absent reads as false.
    val isFavoritesOnly: Boolean
        get() = getBooleanValue(PropertyField.FAVORITE)

    val isFeaturedOnly: Boolean
        get() = getBooleanValue(PropertyField.FEATURED)

    val isHiddenListingsOnly: Boolean
        get() = getBooleanValue(PropertyField.HIDDEN_LISTING)

    val isOpenHousesOnly: Boolean
        get() = getBooleanValue(PropertyField.OPEN_HOUSE)

    // True when either the single MLS number or the MLS number list is non-empty; propertyUids are
    // not considered here.
    val isMlsNumberSearch: Boolean
        get() = !_mlsNumber.isNullOrEmpty() || mlsNumbers.isNotEmpty()

    fun hasMapPolygonRegions(): Boolean {
        // A null list and an empty list both give false.
        return _mapPolygonRegions?.isNotEmpty() == true
    }

    // True when the results come from a particular server-side set: a FILTER search item, a saved
    // search id, favourites only, or hidden listings only.
    val isSpecificServerSearch: Boolean
        get() = searchItem?.getType()  == HomeOptions.SearchItem.FILTER ||
                !savedSearchId.isNullOrEmpty() ||
                isFavoritesOnly ||
                isHiddenListingsOnly

    // Walks the configured VOW-restricted fields and returns true at the first one this criteria
    // uses, or that the given annotation matches. Fields whose type AppConfig does not know are
    // skipped. Types other than boolean, date, range and option list never trigger.
    // clearVowRestrictedFields undoes the same per-type conditions.
    @JvmOverloads
    fun requiresVowAgreement(annotation: HomeAnnotation? = null): Boolean {
        val appConfig = AppConfig.getInstance()
        val restrictedFields = appConfig.getBundleList("mraVowRestrictedFieldList")

        if (restrictedFields != null) {
            for (restrictedField in restrictedFields) {
                val fieldName = restrictedField.getString("fieldName")
                if (fieldName != null) {
                    val fieldType = appConfig.getFieldType(fieldName)
                    // Read as a raw object so the boolean case can tell a stored Boolean apart
                    // from a missing or differently typed value.
                    val fieldValueObj = restrictedField.get("fieldValue")

                    if (fieldType == null) {
                        continue
                    }

                    when(fieldType) {
                        SearchFieldType.BOOLEAN -> {
                            // A boolean field counts only when it is stored and equals the
                            // configured restricted value. An absent key never matches, even when
                            // the restricted value is false.
                            if (fieldValueObj is Boolean) {
                                if (booleanFields.containsKey(fieldName)) {
                                    if (booleanFields[fieldName] == fieldValueObj) {
                                        return true
                                    }
                                }
                            }

                            // Only for boolean fields. If the annotation's status equals the
                            // field's "tableText" parameter, ignoring case, the listing itself
                            // needs the agreement whatever this criteria holds.
                            if (annotation != null) {
                                val fieldParams = appConfig.getFieldParams(fieldName)
                                if (fieldParams != null) {
                                    val tableText = fieldParams.get("tableText")
                                    if (annotation.propertyStatus.equals(tableText?.toString(), ignoreCase = true)) {
                                        return true
                                    }
                                }
                            }
                        }
                        // Any stored date with a positive timestamp counts as using the field.
                        // Zero or negative timestamps act as unset.
                        SearchFieldType.DATE -> {
                            val date = dateFields[fieldName]
                            if (date != null) {
                                if (date.time > 0) {
                                    return true
                                }
                            }
                        }
                        // All three range types trigger when the stored RangeValue reports
                        // hasValue().
                        SearchFieldType.MIN_MAX_RANGE,
                        SearchFieldType.MIN_RANGE,
                        SearchFieldType.MAX_RANGE -> {
                            val range = rangeFields[fieldName]
                            if (range != null) {
                                if (range.hasValue()) {
                                    return true
                                }
                            }
                        }
                        // With a selection, agreement is needed only if some selected item's value
                        // is in the restricted list. The restricted list comes from
                        // "fieldValueList", or from a single non-empty "fieldValue".
                        SearchFieldType.OPTION_LIST -> {
                            val option = optionFields[fieldName]
                            if (option != null && option.size > 0) {
                                var valueList = restrictedField.getStringArrayList("fieldValueList")
                                if (valueList == null) {
                                    val singleValue = restrictedField.getString("fieldValue")
                                    if (!TextUtils.isEmpty(singleValue)) {
                                        valueList = ArrayList(1)
                                        valueList.add(singleValue!!)
                                    }
                                }
                                if (valueList != null) {
                                    for (item in option) {
                                        if (valueList.contains(item.value)) {
                                            return true
                                        }
                                    }
                                }
                            } else {
                                return true
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
        // No restricted field matched, or the config defines none.
        return false
    }

    // True when nothing beyond configured defaults is set. It first rejects any bounded search,
    // saved search, address or city text, GeoJSON, MLS or property ids, or polygons. It then
    // compares the four filter maps with a freshly built default criteria. Region, sort and paging
    // are not part of the check.
    val isDefaultCriteria: Boolean
        get() {
            if (isBoundedSearch) {
                return false
            }

            if (!TextUtils.isEmpty(savedSearchId)) {
                return false
            }

            if (!TextUtils.isEmpty(locationSearchAddress) || !TextUtils.isEmpty(locationSearchCityOrZipCode)) {
                return false
            }

            if (!TextUtils.isEmpty(geoJsonData)) {
                return false
            }

            // MLS numbers and property ids
            if (!TextUtils.isEmpty(_mlsNumber) || mlsNumbers.isNotEmpty() || propertyUids.isNotEmpty()) {
                return false
            }

            // map polygons
            if ((_mapPolygonRegions?.size ?: 0) > 0) {
                return false
            }

            // Built on every read, so each access reads AppConfig and allocates a new criteria.
            val defaultCriteria = FilterCriteria()
            defaultCriteria.setDefaultValues()

            // Check if every defaultCriteria value is in criteria's values
            if (dateFields.size == defaultCriteria.dateFields.size &&
                rangeFields.size == defaultCriteria.rangeFields.size &&
                optionFields.size == defaultCriteria.optionFields.size) {

                // Boolean Fields
                for ((key, defaultValue) in booleanFields) {
                    // Skipped because getZoomedOutFilterCriteria sets this flag on zoomed-out
                    // copies; without this skip, zooming out would make a search look customised.
                    if ("mraEnableZoomLevelEnhancements" == key) {
                        continue
                    }
                    // A boolean missing from the defaults is acceptable only when false. Example:
                    // an extra field stored as true returns false here.
                    if (!defaultCriteria.hasBooleanValue(key)) {
                        if (defaultValue) {
                            return false
                        } else {
                            continue
                        }
                    }

                    if (defaultValue != defaultCriteria.getBooleanValue(key)) {
                        return false
                    }
                }

                // Date Fields
                for ((key, defaultValue) in dateFields) {
                    // Dates are compared by calendar day in the device's time zone. Example: 9:00
                    // and 17:30 on the same day match, while the same hour on consecutive days
                    // does not.
                    val value = defaultCriteria.getDateValue(key)
                    if (value != null) {
                        val valueDate = Calendar.getInstance()
                        valueDate.time = value

                        val defaultValueDate = Calendar.getInstance()
                        defaultValueDate.time = defaultValue

                        if (valueDate[Calendar.YEAR] != defaultValueDate[Calendar.YEAR] ||
                            valueDate[Calendar.MONTH] != defaultValueDate[Calendar.MONTH] ||
                            valueDate[Calendar.DAY_OF_MONTH] != defaultValueDate[Calendar.DAY_OF_MONTH]) {
                            return false
                        }
                    } else if ((defaultValue?.time ?: 0L) > 0) {
                        return false
                    }
                }

                // Range Fields
                for ((key, defaultValue) in rangeFields) {
                    // A stored range that differs from the configured default (by RangeValue
                    // equality) makes the criteria non-default.
                    val rangeValue = defaultCriteria.getRangeValue(key)
                    if (rangeValue != null) {
                        if (rangeValue != defaultValue) {
                            return false
                        }
                    } else if (defaultValue.min > 0 || defaultValue.max > 0) {
                        return false
                    }
                }

                // Option Fields
                for ((key, defaultValue) in optionFields) {
                    // With a default present, the stored list must have the default's size and
                    // contain every default item, in any order. Example: default [A, B] accepts
                    // [B, A] but rejects [A, C] and [A].
                    val value = defaultCriteria.getOptionValues(key)
                    if (value != null) {
                        if (optionFields[key] == null || optionFields[key]?.size != value.size) {
                            return false
                        }

                        var inList: Boolean
                        for (item in value) {
                            inList = false
                            for (otherItem in defaultValue) {
                                if (item == otherItem) {
                                    inList = true
                                    break
                                }
                            }

                            if (!inList) {
                                return false
                            }
                        }
                    } else if (defaultValue.size > 0) {
                        return false
                    }
                }
                return true
            }
            // Reached when the date, range or option maps differ in size from the defaults.
            return false
        }

    // A null name is ignored. Fields are appended in call order, which is the order getSortField
    // and the parcel use.
    fun addSortField(
        name: String?,
        order: SortField.SortOrder
    ) {
        name?.let {
            _sortFields.add(SortField(it, order))
        }
    }

    fun clearSortFields() = _sortFields.clear()

    // An out-of-range index returns null instead of throwing.
    fun getSortField(index: Int): SortField? {
        return if (index >= 0 && index < _sortFields.size) _sortFields[index] else null
    }

    // Edits the filters so that the per-type conditions in requiresVowAgreement no longer hold.
    // Booleans are flipped, dates and ranges are removed, and restricted options are subtracted.
    // The annotation check in requiresVowAgreement does not depend on this state, so it can still
    // return true afterwards.
    fun clearVowRestrictedFields() {
        val appConfig = AppConfig.getInstance()
        val restrictedFields = appConfig.getBundleList("mraVowRestrictedFieldList")

        restrictedFields?.forEach { restrictedField ->
            val fieldName = restrictedField.getString("fieldName")
            if (fieldName != null) {
                val fieldType = appConfig.getFieldType(fieldName)

                if (fieldType == null) {
                    return@forEach
                }

                when(fieldType) {
                    SearchFieldType.BOOLEAN -> {
                        // Bundle.getBoolean gives false when the key is missing. In that case a
                        // stored false is the value flipped to true.
                        val fieldValue = restrictedField.getBoolean("fieldValue")
                        if (booleanFields.containsKey(fieldName) && booleanFields[fieldName] == fieldValue) {
                            // The field stays stored, with the opposite of the restricted value,
                            // rather than being removed.
                            booleanFields[fieldName] = !fieldValue
                        }
                    }
                    SearchFieldType.DATE -> {
                        val fieldValue = dateFields[fieldName]
                        if (fieldValue != null && fieldValue.time > 0) {
                            dateFields.remove(fieldName)
                        }
                    }
                    SearchFieldType.MIN_MAX_RANGE, SearchFieldType.MIN_RANGE, SearchFieldType.MAX_RANGE -> {
                        val fieldValue = rangeFields[fieldName]
                        if (fieldValue != null && fieldValue.hasValue()) {
                            rangeFields.remove(fieldName)
                        }
                    }
                    SearchFieldType.OPTION_LIST -> {
                        // Same value lookup as in requiresVowAgreement: the list first, then a
                        // single non-empty value.
                        var valueList = restrictedField.getStringArrayList("fieldValueList")
                        if (valueList == null) {
                            val singleValue = restrictedField.getString("fieldValue")
                            if (!TextUtils.isEmpty(singleValue)) {
                                valueList = ArrayList(1)
                                valueList.add(singleValue!!)
                            }
                        }

                        if (valueList != null) {
                            var current = optionFields[fieldName]
                            val fieldParams = appConfig.getFieldParams(fieldName)

                            // An empty or absent selection means every option, so it is expanded
                            // to the field's full option list before subtracting. The config's
                            // "optionList" parameter is used, or else HomeOptions.optionListFor.
                            // Items with empty values are skipped.
                            if (current == null || current.isEmpty()) {
                                // Get the full option list of the field
                                val optionList = if (fieldParams != null) {
                                    fieldParams.getParcelable<OptionList>("optionList")
                                } else null
                                
                                val fullList = optionList ?: HomeOptions.optionListFor(fieldName)
                                if (fullList != null && fullList.size() > 0) {
                                    current = ArrayList(fullList.size())

                                    // Filter out any empty or null values
                                    for (item in fullList.getItems(null)) {
                                        if (!TextUtils.isEmpty(item.value)) {
                                            current.add(item)
                                        }
                                    }
                                }
                            }
                            
                            if (current != null) {
                                // Uses the iterator so items can be removed while walking the
                                // list. Example: full [A, B, C] with restricted [B] leaves [A, C].
                                val iterator = current.iterator()
                                while (iterator.hasNext()) {
                                    val currentItem = iterator.next()
                                    if (valueList.contains(currentItem.value)) {
                                        iterator.remove()
                                    }
                                }
                                
                                // if restrictions prevents all values being set, revert back to the default
                                // or leave empty if current default list is empty
                                if (current.isEmpty()) {
                                    // If every value was restricted, the configured defaults are
                                    // used. getOptionListDefaults can return an empty list, which
                                    // is stored, or null, which removes the field.
                                    current = if (fieldParams != null) getOptionListDefaults(fieldParams, fieldName) else null
                                }

                                if (current != null) {
                                    optionFields[fieldName] = current
                                } else {
                                    optionFields.remove(fieldName)
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    // A deep copy made by a JSON round trip, so the copy's lists and maps are separate objects.
    // Anything the serializers do not encode is not copied.
    fun createCopy(): FilterCriteria {
        return fromJson(this.toJson())
    }

    // The PropertyField overloads all delegate to the String versions through getName(), so both
    // routes read and write the same map entries.
    fun getBooleanValue(field: PropertyField): Boolean {
        return getBooleanValue(field.getName())
    }

    fun getDateMilliseconds(field: PropertyField): Long {
        return getDateMilliseconds(field.getName())
    }

    fun getDateValue(field: PropertyField): Date? {
        return getDateValue(field.getName())
    }

    fun getFirstOptionValue(field: PropertyField): OptionItem? {
        return getFirstOptionValue(field.getName())
    }

    fun getOptionValues(field: PropertyField): ArrayList<OptionItem>? {
        return getOptionValues(field.getName())
    }

    fun getRangeValue(field: PropertyField): RangeValue? {
        return getRangeValue(field.getName())
    }

    fun hasBooleanValue(field: PropertyField): Boolean {
        return hasBooleanValue(field.getName())
    }

    fun setBooleanValue(field: PropertyField, value: Boolean) {
        setBooleanValue(field.getName(), value)
    }

    fun setDateValue(field: PropertyField, date: Date?) {
        setDateValue(field.getName(), date)
    }

    fun setOptionValues(field: PropertyField, options: ArrayList<OptionItem>?) {
        setOptionValues(field.getName(), options)
    }

    fun setRangeValue(field: PropertyField, range: RangeValue?) {
        setRangeValue(field.getName(), range)
    }

    /**
     * A helper method for checking if a date range value exists for the field name specified
     *
     * @param name The name of the date range field
     * @return Whether the FilterCriteria contains a date range for the field name specified
     */
    fun hasDateValue(name: String): Boolean {
        return dateFields.containsKey(name)
    }

    /**
     * A helper method for checking if an option list value exists for the field name specified
     *
     * @param name The name of the option list field
     * @return Whether the FilterCriteria contains an option list for the field name specified
     */
    fun hasOptionValues(name: String): Boolean {
        return optionFields.containsKey(name)
    }

    /**
     * A helper method for checking if a range value exists for the field name specified
     *
     * @param name The name of the range field
     * @return Whether the FilterCriteria contains a range for the field name specified
     */
    fun hasRangeValue(name: String): Boolean {
        return rangeFields.containsKey(name)
    }

    /**
     * Clears the polygon regions of a search that is not bounded before it is stored
     */
    fun prepareToBeStored() {
        // Bounded polygon searches keep their polygons, title and category. For unbounded ones,
        // all three are blanked, so the stored search does not carry a title for polygons it no
        // longer has.
        if ((_mapPolygonRegions?.size ?: 0) > 0 && !isBoundedSearch) {
            searchTitle = ""
            searchCategory = ""
            resetMapPolygonRegions()
        }
    }

    /**
     * This function checks for any changes in the FilterCriteria that requires new queries to be
     * executed against the server.
     *
     * @param filterCriteria The FilterCriteria to compare against the one invoking this method
     * @return One of 0 = Not Required, 1 = Update Required, 2 = Reset Required
     *
     * 0 = Not Required -- No query update/reset necessary
     * 1 = Update Required -- Only an update to the previous query is necessary
     * 2 = Reset Required -- The previous query results are invalidated, and a new query must be executed
     */
    fun requiresUpdateSinceLastQuery(filterCriteria: FilterCriteria?): Int {
        // Returns 0, 1 or 2 as the doc above describes. Checks run in a fixed order and the first
        // difference found decides. A null previous criteria always means a reset.
        val prevFC = filterCriteria ?: return 2

        /**
         * Comparisons between old filter criteria and current filter criteria which require update/reset
         */
        val searchType = locationSearchType
        val prevSearchType = prevFC.locationSearchType

        // A change into LIST, into REGION_LIST, or out of either list type forces a reset. A
        // change between map types, such as GPS to LAST_MAP, falls through to the checks below.
        if (searchType != prevSearchType) {
            if (searchType == HomeOptions.SearchType.LIST) {
                return 2
            }

            if (searchType == HomeOptions.SearchType.REGION_LIST ||
                prevSearchType == HomeOptions.SearchType.LIST ||
                prevSearchType == HomeOptions.SearchType.REGION_LIST) {
                return 2
            }
        }

        // For region-list searches the city or ZIP text selects the result set, so changing it
        // forces a reset.
        if (searchType == HomeOptions.SearchType.REGION_LIST) {
            if (locationSearchCityOrZipCode != prevFC.locationSearchCityOrZipCode) {
                return 2
            }
        }

        // In map mode a moved region needs only an update (1), while changed polygons or a changed
        // agent need a reset (2). The region checks come first, so a pan combined with a polygon
        // change returns 1.
        if (_mapSearchMode) {
            val prevSearchRegion = prevFC.locationSearchRegion

            // Edges and span are compared through null-safe reads. Two null regions compare equal,
            // and a null against a non-null region returns 1.
            if (prevSearchRegion?.getWest() != _locationSearchRegion?.getWest()) {
                return 1
            }

            if (prevSearchRegion?.getLatitudeSpan() != _locationSearchRegion?.getLatitudeSpan()) {
                return 1
            }

            if (prevSearchRegion?.getSouth() != _locationSearchRegion?.getSouth()) {
                return 1
            }

            if (prevSearchRegion?.getEast() != _locationSearchRegion?.getEast()) {
                return 1
            }

            if (((_locationSearchRegion?.getSouth() ?: 0.0) - (_locationSearchRegion?.getWest() ?: 0.0)) /
                    ((prevSearchRegion?.getSouth() ?: 0.0)- (prevSearchRegion?.getWest() ?: 0.0)) >= 3) {
                return 1
            }

            if (((_locationSearchRegion?.getEast() ?: 0.0) - (_locationSearchRegion?.getLatitudeSpan() ?: 0.0)) /
                    ((prevSearchRegion?.getEast() ?: 0.0) - (prevSearchRegion?.getLatitudeSpan() ?: 0.0)) >= 3) {
                return 1
            }

            // List equality, so polygons are compared in order through CoordinateRegionPolygon's
            // equals.
            if (_mapPolygonRegions != prevFC.mapPolygonRegions) {
                return 2
            }
            if (agent != prevFC.agent) {
                return 2
            }
        } else {
            // In list mode, changes to the id lists, the typed address (LIST only), the saved
            // search or the sort order reset. A different start index (paging) needs only an
            // update.
            if (mlsNumbers != prevFC.mlsNumbers || propertyUids != prevFC.propertyUids) {
                return 2
            }

            if (locationSearchType == HomeOptions.SearchType.LIST) {
                if (locationSearchAddress != prevFC.locationSearchAddress) {
                    return 2
                }
            }

            if (savedSearchId != prevFC.savedSearchId) {
                return 2
            }

            if (resultsStartIndex != prevFC.resultsStartIndex) {
                return 1
            }

            // ArrayList equality, so a reordered set of the same sort fields also counts as a
            // change.
            if (_sortFields != prevFC._sortFields) {
                return 2
            }
        }

        // The single MLS number and the mlsId are compared in both modes.
        if (_mlsNumber != prevFC._mlsNumber) {
            return 2
        }

        if (mlsId != prevFC.mlsId) {
            return 2
        }

        // Check Boolean Fields
        if (booleanFields.keys != prevFC.booleanFields.keys) {
            return 2
        }

        for (key in booleanFields.keys) {
            if (booleanFields[key] != prevFC.booleanFields[key]) {
                return 2
            }
        }

        // Check Date Fields
        if (dateFields.keys != prevFC.dateFields.keys) {
            return 2
        }

        for (key in dateFields.keys) {
            // Date equality here is exact to the millisecond, which is stricter than the day-level
            // comparison in isDefaultCriteria.
            if (dateFields[key] != prevFC.dateFields[key]) {
                return 2
            }
        }

        // Check Range Fields
        if (rangeFields.keys != prevFC.rangeFields.keys) {
            return 2
        }

        for (key in rangeFields.keys) {
            if (rangeFields[key] != prevFC.rangeFields[key]) {
                return 2
            }
        }

        // Check Option Fields
        if (optionFields.keys != prevFC.optionFields.keys) {
            return 2
        }

        for (key in optionFields.keys) {
            // List equality is order-sensitive, so the same options selected in a different order
            // count as a change.
            if (optionFields[key] != prevFC.optionFields[key]) {
                return 2
            }
        }

        // Nothing that affects the query has changed.
        return 0
    }

    // Clears the location, identity, paging and sort state, then empties each filter map and
    // re-applies built-in resets through resetField. It returns this, so calls can be chained.
    // Configured defaults are not applied; setDefaultValues does that after calling this.
    fun reset(): FilterCriteria {
        locationSearchAddress = ""
        locationSearchCityOrZipCode = ""
        // Goes through the setter, which stores "" (the same value the setter uses for null).
        mlsNumber = ""
        mlsId = 0
        agent = ""
        savedSearchId = ""
        isHomeSpotterSavedSearch = false
        searchCategory = ""
        searchTitle = ""
        geoJsonData = ""
        searchItem = null
        mlsNumbers.clear()
        propertyUids.clear()
        // Replaced with a new empty list, so the polygon list is non-null after a reset.
        _mapPolygonRegions = ArrayList(0)
        // 0 here, while maxSearchResultsCap becomes -1 (unlimited).
        searchResultsSize = DEFAULT_SEARCH_RESULTS_COUNT
        maxSearchResultsCap = UNLIMITED_SEARCH_RESULTS_COUNT
        resultsStartIndex = 0
        hideButtonBar = false
        isBoundedSearch = false
        _sortFields.clear()

        // Boolean Fields
        booleanFields.clear()
        // After the clear, FAVORITE, HIDDEN_LISTING, FEATURED and OPEN_HOUSE are stored as false
        // and CONTINGENCY as true. These keys are therefore present, which matters to the
        // key-based comparisons in isDefaultCriteria and requiresUpdateSinceLastQuery.
        resetField(PropertyField.FAVORITE)
        resetField(PropertyField.HIDDEN_LISTING)
        resetField(PropertyField.FEATURED)
        resetField(PropertyField.OPEN_HOUSE)
        resetField(PropertyField.CONTINGENCY)

        // Date Fields
        dateFields.clear()

        // reset exposed date fields
        resetField(PropertyField.AVAILABLE_ON)

        // Range Fields
        rangeFields.clear()

        // reset exposed range fields
        resetField(PropertyField.PRICE)

        // check for range fields we care about
        resetField(PropertyField.RENT)
        resetField(PropertyField.SQR_FOOTAGE)
        resetField(PropertyField.YEAR_BUILT)
        resetField(PropertyField.BEDROOMS)
        resetField(PropertyField.BATHROOMS)

        // Option Fields
        optionFields.clear()

        // reset exposed option fields
        resetField(PropertyField.PROPERTY_STATUS)

        // check for option fields we care about
        resetField(PropertyField.PROPERTY_TYPE)
        resetField(PropertyField.LISTING_DATE)
        resetField(PropertyField.OPEN_HOUSE_TYPE)

        // Default to map search mode
        isMapSearchMode = true

        return this
    }

    /**
     * Resets a field regardless of data type
     *
     * @param fieldName The name of the field to be reset
     * @param fieldType The data type of the fieldName to be reset
     */
    fun resetField(fieldName: String, fieldType: SearchFieldType) {
        val field = PropertyField.fromString(fieldName)
        if (field == PropertyField.EXTRA_FIELD) {
            removeField(fieldName, fieldType)
        } else {
            resetField(field)
        }
    }

    // Clears in place, so anyone holding the list sees it empty; a null list stays null.
    fun resetMapPolygonRegions() {
        _mapPolygonRegions?.clear()
    }

    // The order matters: reset() first, then the configured defaults, so config values override
    // the built-in resets. Example: a config default of false for CONTINGENCY replaces the true
    // that reset() stores.
    fun setDefaultValues() {
        reset()
        // The cast selects the String? overload; null means apply defaults to every configured
        // field.
        setDefaultValues(null as String?)
    }

    fun setMapCenterCoordinate(latitude: Double, longitude: Double) {
        mapCenterCoordinate = Coordinate(latitude, longitude)
    }

    // Replaces PROPERTY_STATUS with the single configured item whose name matches. If the list or
    // the item is missing, the current status is left unchanged.
    fun setStatusType(statusType: HomeOptions.PropertyStatus) {
        val optionList = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList")
        if (optionList != null) {
            val optionItem = optionList.findByName(statusType.getName())
            if (optionItem != null) {
                val optionItems = ArrayList<OptionItem>(1)
                optionItems.add(optionItem)
                setOptionValues(PropertyField.PROPERTY_STATUS, optionItems)
            }
        }
    }

    // A default Json instance, matching the one fromJson uses, so output from one always decodes
    // with the other. Dates and the search item go through their custom serializers.
    fun toJson(): String {
        val json = Json {
            serializersModule = CoordinateRegion.serializersModule
        }
        return json.encodeToString(serializer(), this)
    }

    /**
     * Checks if the given field is set to TRUE in the booleanFields map
     */
    fun getBooleanValue(name: String): Boolean {
        // A missing key reads as false, the same as a stored false; use hasBooleanValue to tell
        // them apart.
        return booleanFields[name] ?: false
    }

    /**
     * Returns the given field's value in milliseconds in the dateFields map
     *
     * @return -1 if the date doesn't exist or the field is not set, otherwise the time the date was set at in milliseconds
     */
    fun getDateMilliseconds(name: String): Long {
        // Truncated to local midnight. Example: a date at 15:42 on some day returns the
        // milliseconds of 00:00:00.000 that day. Null or non-positive dates return -1.
        val date = dateFields[name]
        if (date != null) {
            if (date.time > 0) {
                val calendar = Calendar.getInstance()
                calendar.time = date
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                return calendar.timeInMillis
            }
        }

        return -1
    }

    /**
     * Returns the given field's value in the dateFields map
     */
    fun getDateValue(name: String): Date? {
        return dateFields[name]
    }

    /**
     * Returns the first item in the list of options
     */
    fun getFirstOptionValue(name: String): OptionItem? {
        // getOptionValues never returns null, so this yields the first item, or null for an empty
        // selection.
        return getOptionValues(name)?.let {
            if (it.isNotEmpty()) it[0] else null
        }
    }

    /**
     * Returns the given field's options in the optionFields map
     */
    fun getOptionValues(name: String): ArrayList<OptionItem> {
        // Returns a new ArrayList each time, so editing the result changes nothing stored; call
        // setOptionValues to save it.
        return ArrayList(optionFields[name] ?: listOf())
    }

    /**
     * Returns the given field's range value in the rangeFields map
     */
    fun getRangeValue(name: String): RangeValue? {
        return rangeFields[name]
    }

    /**
     * Checks if the given field exists in the booleanFields map
     */
    fun hasBooleanValue(name: String): Boolean {
        return booleanFields.containsKey(name)
    }

    /**
     * Sets the boolean value for a given field name
     */
    fun setBooleanValue(name: String?, value: Boolean) {
        // Null or empty names are ignored. Example: false on an EXTRA_FIELD name removes the key,
        // while false on FAVORITE stores false. Built-in keys therefore stay present after being
        // cleared.
        if (name?.isNotEmpty() == true) {
            // If unchecked and we are a virtual field, then remove from the criteria
            if (!value && PropertyField.fromString(name!!) == PropertyField.EXTRA_FIELD) {
                booleanFields.remove(name)
            } else {
                booleanFields[name] = value
            }
        }
    }

    /**
     * Sets the given field's date value in the dateFields map
     */
    fun setDateValue(name: String?, date: Date?) {
        // A null date removes the field instead of storing null; empty names are ignored.
        if (name?.isNotEmpty() == true) {
            if (date != null) {
                dateFields[name] = date
            } else {
                dateFields.remove(name)
            }
        }
    }

    /**
     * Sets the given field's options in the optionFields map
     */
    fun setOptionValues(name: String?, options: ArrayList<OptionItem>?) {
        // The given list is stored by reference, so later changes to it by the caller change this
        // criteria too. A null list removes the field.
        if (name?.isNotEmpty() == true) {
            if (options == null) {
                optionFields.remove(name)
            } else {
                optionFields[name] = options
            }
        }
    }

    /**
     * Sets the given field's range value in the rangeFields map
     */
    fun setRangeValue(name: String?, range: RangeValue?) {
        // Same rule for ranges: null removes the field and empty names are ignored.
        if (name?.isNotEmpty() == true) {
            if (range == null) {
                rangeFields.remove(name)
            } else {
                rangeFields[name] = range
            }
        }
    }

    // Returns a new set, so callers may change it without touching the maps.
    private fun getExtraFieldNames(fieldNames: Set<String>): Set<String> {
        val extraFieldNames: MutableSet<String> = HashSet()
        for (field in fieldNames) {
            if (PropertyField.fromString(field) == PropertyField.EXTRA_FIELD) {
                extraFieldNames.add(field)
            }
        }
        return extraFieldNames
    }

    /**
     * Helper function for getting the default option list of a specific option list field
     *
     * @return An array list of the default options, or null if no defaults exist
     */
    private fun getOptionListDefaults(fieldParams: Bundle, fieldName: String): ArrayList<OptionItem>? {
        var defaults = fieldParams.getStringArrayList("defaultValueList")
        if (defaults == null) {
            val defaultValue = fieldParams.getString("defaultValue")
            if (defaultValue != null) {
                defaults = ArrayList<String>(1)
                defaults.add(defaultValue)
            }
        }
        if (defaults != null) {
            val list = ArrayList<OptionItem>(defaults.size)

            // Check for a specific option list to be used as a base
            var optionList = fieldParams.getParcelable<OptionList>("optionList")
            if (optionList == null) {
                optionList = HomeOptions.optionListFor(fieldName)
            }
            if (optionList != null) {
                for (value in defaults) {
                    val item = optionList.findItem(value)
                    if (item != null) {
                        list.add(item)
                    }
                }
            }
            return list
        }
        return null
    }

    /**
     * Removes the given field name from the relevant field array/dict
     */
    private fun removeField(fieldName: String, fieldType: SearchFieldType) {
        // A field type outside these six leaves every map unchanged.
        when (fieldType) {
            SearchFieldType.BOOLEAN -> booleanFields.remove(fieldName)
            SearchFieldType.DATE -> dateFields.remove(fieldName)
            SearchFieldType.MIN_MAX_RANGE -> rangeFields.remove(fieldName)
            SearchFieldType.MAX_RANGE -> rangeFields.remove(fieldName)
            SearchFieldType.MIN_RANGE -> rangeFields.remove(fieldName)
            SearchFieldType.OPTION_LIST -> optionFields.remove(fieldName)
            else -> { }
        }
    }

    /**
     * Resets only the field which is relative to propertyField
     *
     * @param propertyField The field to reset
     */
    private fun resetField(propertyField: PropertyField) {
        // Each built-in field is set to its neutral state: booleans false except CONTINGENCY
        // (true); dates, ranges and option lists removed. Fields not listed here are not changed.
        when (propertyField) {
            PropertyField.AVAILABLE_ON -> {
                removeField(propertyField.getName(), SearchFieldType.DATE)
            }
            PropertyField.FAVORITE,
            PropertyField.HIDDEN_LISTING,
            PropertyField.FEATURED,
            PropertyField.OPEN_HOUSE -> setBooleanValue(propertyField.getName(), false)
            PropertyField.CONTINGENCY -> setBooleanValue(propertyField.getName(), true)
            PropertyField.PRICE,
            PropertyField.RENT,
            PropertyField.SQR_FOOTAGE,
            PropertyField.YEAR_BUILT,
            PropertyField.BEDROOMS,
            PropertyField.BATHROOMS -> removeField(propertyField.getName(), SearchFieldType.MIN_MAX_RANGE)
            PropertyField.PROPERTY_STATUS,
            PropertyField.PROPERTY_TYPE,
            PropertyField.LISTING_DATE,
            PropertyField.OPEN_HOUSE_TYPE -> removeField(propertyField.getName(), SearchFieldType.OPTION_LIST)
            else -> { }
        }
    }

    /**
     * Sets the default values of a specific field to be given default values
     *
     * @param defaultFieldName The name of the field to reset, or null for all fields
     */
    fun setDefaultValues(defaultFieldName: String?) {
        // Applies config defaults from "mraSearchFieldList". Entries with neither "defaultValue"
        // nor "defaultValueList" are skipped, as are entries with no name or an unknown type. With
        // a name given, only matching entries are applied, and existing values for other fields
        // stay as they are.
        val appConfig = AppConfig.getInstance()
        val filterList = appConfig.getBundleList("mraSearchFieldList")
        if (filterList != null) {
            for (filterBundle in filterList) {
                if (!filterBundle.containsKey("defaultValue") && !filterBundle.containsKey("defaultValueList")) {
                    continue
                }
                val fieldName = filterBundle.getString("fieldName")
                if (fieldName != null) {
                    if (!TextUtils.isEmpty(fieldName)) {
                        if (defaultFieldName == null || fieldName == defaultFieldName) {
                            val fieldTypeLabel = filterBundle.getString("fieldType")
                            if (!TextUtils.isEmpty(fieldTypeLabel)) {
                                val fieldType = SearchFieldType.fromString(fieldTypeLabel!!)
                                if (fieldType != null) {
                                    when (fieldType) {
                                        // getBoolean reads false when the entry has only a
                                        // "defaultValueList", so such a boolean field is stored as
                                        // false.
                                        SearchFieldType.BOOLEAN -> booleanFields[fieldName] = filterBundle.getBoolean("defaultValue")
                                        SearchFieldType.DATE -> {
                                            val datetime = filterBundle.getLong("defaultValue")
                                            // Only positive timestamps are applied; a zero or
                                            // missing default leaves the date unset.
                                            if (datetime > 0) {
                                                dateFields[fieldName] = Date(datetime)
                                            }
                                        }
                                        SearchFieldType.MIN_MAX_RANGE, SearchFieldType.MIN_RANGE, SearchFieldType.MAX_RANGE -> {
                                            val defaultValue = filterBundle.getParcelable<RangeValue>("defaultValue")
                                            if (defaultValue != null) {
                                                rangeFields[fieldName] = defaultValue
                                            }
                                        }
                                        SearchFieldType.OPTION_LIST -> {
                                            // A null result (no defaults configured) leaves the
                                            // stored selection unchanged.
                                            val defaults = getOptionListDefaults(filterBundle, fieldName)
                                            if (defaults != null) {
                                                optionFields[fieldName] = defaults
                                            }
                                        }
                                        else -> { }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // The write order must match createFromParcel exactly. Nullable parts are preceded by an int
    // flag, 1 for present and 0 for null, and collections by their size; any change here must be
    // mirrored there.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeParcelable records the class name along with the data, so the reader must use
        // readParcelable with a class loader that can load it.
        dest.writeParcelable(_locationSearchRegion, flags)

        val mapCenterCoord = mapCenterCoordinate
        if (mapCenterCoord != null) {
            dest.writeInt(1)
            mapCenterCoord.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }

        if (_mapPolygonRegions != null) {
            dest.writeInt(1)
            dest.writeInt(_mapPolygonRegions?.size!!)
            for (polygon in _mapPolygonRegions!!) {
                polygon.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }

        dest.writeString(locationSearchAddress)
        dest.writeString(locationSearchCityOrZipCode)
        dest.writeString(searchTitle)
        dest.writeString(geoJsonData)
        dest.writeString(_mlsNumber)
        dest.writeStringList(mlsNumbers)
        dest.writeStringList(propertyUids)
        dest.writeString(savedSearchId)
        dest.writeInt(if (isHomeSpotterSavedSearch) 1 else 0)
        dest.writeString(_searchCategory)
        dest.writeInt(if (_mapSearchMode) 1 else 0)
        dest.writeInt(if (isBoundedSearch) 1 else 0)
        dest.writeInt(if (isUpdated) 1 else 0)

        // Written by enum name, so renaming a SearchType constant makes valueOf fail when reading
        // an older parcel.
        if (locationSearchType != null) {
            dest.writeInt(1)
            dest.writeString(locationSearchType!!.name)
        } else {
            dest.writeInt(0)
        }

        dest.writeString(agent)
        dest.writeInt(mlsId)
        dest.writeInt(searchResultsSize)
        dest.writeInt(maxSearchResultsCap)
        dest.writeInt(resultsStartIndex)
        dest.writeInt(if (hideButtonBar) 1 else 0)

        dest.writeInt(_sortFields.size)
        for (sortField in _sortFields) {
            sortField.writeToParcel(dest, 0)
        }

        if (searchItem != null) {
            dest.writeInt(1)
            searchItem!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }

        // Each map is written as its size, then key and value pairs in the map's iteration order.
        dest.writeInt(booleanFields.size)
        for ((key, value) in booleanFields) {
            dest.writeString(key)
            dest.writeInt(if (value) 1 else 0)
        }

        dest.writeInt(dateFields.size)
        for ((key, value) in dateFields) {
            dest.writeString(key)
            // Dates go through Java serialization, matching readSerializable on the read side.
            dest.writeSerializable(value)
        }

        dest.writeInt(rangeFields.size)
        for ((key, value) in rangeFields) {
            dest.writeString(key)
            value.writeToParcel(dest, 0)
        }

        dest.writeInt(optionFields.size)
        for ((key, value) in optionFields) {
            dest.writeString(key)
            dest.writeInt(value.size)
            for (optionItem in value) {
                optionItem.writeToParcel(dest, 0)
            }
        }

        // Written after the option fields and before the query items, the same position the reader
        // expects.
        dest.writeInt(if (restoreSavedSearch) 1 else 0)

        dest.writeInt(queryItems.size)
        for (queryItem in queryItems) {
            queryItem.writeToParcel(dest, 0)
        }
    }

    // Parceling, JSON factory and shared constants for the criteria.
    companion object {
        const val PROPERTY_STATUS_TOGGLE = "PropertyStatusToggle"

        /**
         * Assigned by reset(). It differs from the -1 unlimited value used by
         * resetSearchItemFields and maxSearchResultsCap.
         */
        const val DEFAULT_SEARCH_RESULTS_COUNT = 0
        // Open House searches default to a one week time span
        private const val DEFAULT_OPEN_HOUSE_TIME_SPAN = 7 * 24 * 60 * 60 * 1000
        /**
         * Limit on the length of a saved search name; nothing in this class enforces it.
         */
        const val SAVE_SEARCH_NAME_MAX_LENGTH = 255
        const val UNLIMITED_SEARCH_RESULTS_COUNT = -1

        // Reads the fields in the order written by writeToParcel
        @JvmField
        val CREATOR: Parcelable.Creator<FilterCriteria> = object : Parcelable.Creator<FilterCriteria> {
            // Reads the values into locals first, then builds the criteria through the primary
            // constructor.
            override fun createFromParcel(parcel: Parcel): FilterCriteria {
                val locationSearchRegion = parcel.readParcelable<CoordinateRegion>(FilterCriteria::class.java.classLoader)
                val mapCenterCoordinate = if (parcel.readInt() != 0) {
                    Coordinate.CREATOR.createFromParcel(parcel) as Coordinate
                } else null
                val mapPolygonRegions = if (parcel.readInt() != 0) {
                    val count = parcel.readInt()
                    val regions = ArrayList<CoordinateRegionPolygon>(count)
                    for (i in 0 until count) {
                        regions.add(CoordinateRegionPolygon.CREATOR.createFromParcel(parcel) as CoordinateRegionPolygon)
                    }
                    regions
                } else null
                val locationSearchAddress = parcel.readString()
                val locationSearchCityOrZipCode = parcel.readString()
                val searchTitle = parcel.readString()
                val geoJsonData = parcel.readString()
                val mlsNumber = parcel.readString()
                // Non-null is assumed because writeToParcel always writes these two lists, which
                // are non-null properties.
                val mlsNumbers = parcel.createStringArrayList()!!
                val propertyUids = parcel.createStringArrayList()!!
                val savedSearchId = parcel.readString()
                val isHomeSpotterSavedSearch = parcel.readInt() != 0
                val searchCategory = parcel.readString()
                val mapSearchMode = parcel.readInt() != 0
                val isBoundedSearch = parcel.readInt() != 0
                val isUpdated = parcel.readInt() != 0
                val locationSearchType = if (parcel.readInt() != 0) {
                    HomeOptions.SearchType.valueOf(parcel.readString()!!)
                } else null
                val agent = parcel.readString()
                val mlsId = parcel.readInt()
                val searchResultsSize = parcel.readInt()
                val maxSearchResultsCap = parcel.readInt()
                val resultsStartIndex = parcel.readInt()
                val hideButtonBar = parcel.readInt() != 0

                val sortFieldCount = parcel.readInt()
                val sortFields = ArrayList<SortField>(sortFieldCount)
                for (i in 0 until sortFieldCount) {
                    sortFields.add(SortField.CREATOR.createFromParcel(parcel) as SortField)
                }

                val searchItem = if (parcel.readInt() != 0) {
                    MraSearchItem.CREATOR.createFromParcel(parcel) as MraSearchItem
                } else null

                val booleanCount = parcel.readInt()
                // Restored maps are LinkedHashMaps that keep the parcel's key order, while freshly
                // built criteria use HashMaps. Both compare equal as Maps.
                val booleanFields = LinkedHashMap<String, Boolean>(booleanCount)
                for (i in 0 until booleanCount) {
                    booleanFields[parcel.readString()!!] = parcel.readInt() != 0
                }

                val dateCount = parcel.readInt()
                val dateFields = LinkedHashMap<String, Date?>(dateCount)
                for (i in 0 until dateCount) {
                    dateFields[parcel.readString()!!] = parcel.readSerializable() as Date?
                }

                val rangeCount = parcel.readInt()
                val rangeFields = LinkedHashMap<String, RangeValue>(rangeCount)
                for (i in 0 until rangeCount) {
                    rangeFields[parcel.readString()!!] = RangeValue.CREATOR.createFromParcel(parcel) as RangeValue
                }

                val optionCount = parcel.readInt()
                val optionFields = LinkedHashMap<String, MutableList<OptionItem>>(optionCount)
                for (i in 0 until optionCount) {
                    val key = parcel.readString()!!
                    val itemCount = parcel.readInt()
                    val items = ArrayList<OptionItem>(itemCount)
                    for (j in 0 until itemCount) {
                        items.add(OptionItem.CREATOR.createFromParcel(parcel) as OptionItem)
                    }
                    optionFields[key] = items
                }

                val restoreSavedSearch = parcel.readInt() != 0

                val queryItemCount = parcel.readInt()
                val queryItems = ArrayList<RegionQueryItem>(queryItemCount)
                for (i in 0 until queryItemCount) {
                    queryItems.add(RegionQueryItem.CREATOR.createFromParcel(parcel) as RegionQueryItem)
                }

                // The primary constructor bypasses the property setters and the no-arg defaults.
                // Null strings stay null, and the search type is taken as stored rather than
                // recomputed from the region.
                return FilterCriteria(
                    locationSearchRegion, mapCenterCoordinate, mapPolygonRegions, locationSearchAddress,
                    locationSearchCityOrZipCode, searchTitle, geoJsonData, mlsNumber, mlsNumbers, propertyUids,
                    savedSearchId, isHomeSpotterSavedSearch, searchCategory, mapSearchMode, isBoundedSearch,
                    isUpdated, locationSearchType, agent, mlsId, searchResultsSize, maxSearchResultsCap,
                    resultsStartIndex, hideButtonBar, sortFields, searchItem, booleanFields, dateFields,
                    rangeFields, optionFields, restoreSavedSearch, queryItems
                )
            }

            override fun newArray(size: Int): Array<FilterCriteria?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun fromJson(json: String): FilterCriteria {
            return Json {
                serializersModule = CoordinateRegion.serializersModule
            }.decodeFromString(serializer(), json)
        }

        /**
         * Generates a filter criteria object that represents a "zoomed out" map, which just
         * needs the selected region.
         *
         * @param previousCriteria The filter criteria object that was representing a "zoomed in" view of the map.
         * @param searchRegion The selected region to search in
         * @return A filter criteria object that represents a boundary query for the passed in selected region
         */
        @JvmStatic
        fun getZoomedOutFilterCriteria(
            previousCriteria: FilterCriteria,
            searchRegion: CoordinateRegion
        ): FilterCriteria {
            val newFilterCriteria = previousCriteria.createCopy()
            // Goes through the setter. If the copied criteria is in map mode, the type becomes
            // LAST_MAP.
            newFilterCriteria.locationSearchRegion = searchRegion
            newFilterCriteria.maxSearchResultsCap = 400
            newFilterCriteria.searchResultsSize = 75
            newFilterCriteria.setBooleanValue("mraEnableZoomLevelEnhancements", true)

            // remove sort fields, keep default (listing date)
            newFilterCriteria.clearSortFields()
            newFilterCriteria.addSortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING)
            return newFilterCriteria
        }
    }
}
