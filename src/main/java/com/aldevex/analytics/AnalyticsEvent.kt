/*
 * Builds analytics events, each a name with an optional Segment Properties map, and only through
 * the static factories because the constructor is private. The filter factory turns FilterCriteria
 * ranges and option lists into flat keys, the annotation factory copies listing fields, and the
 * others take caller pairs or set "mls_type" from AppConfig. In the filter and annotation
 * factories the caller's single property is written last, so it replaces a key of the same name.
 * Only create leaves properties null; every other factory returns a map, which may be empty.
 */
package com.aldevex.analytics

import android.text.TextUtils
import com.aldevex.FilterCriteria
import com.aldevex.config.AppConfig
import com.aldevex.search.HomeAnnotation
import com.aldevex.search.OptionItem
import com.aldevex.search.PropertyField
import com.aldevex.search.RangeValue
import com.segment.analytics.Properties

/**
 * Both fields are fixed at construction; properties is null only for events built by create.
 */
class AnalyticsEvent private constructor(
    val eventName: String,
    val properties: Properties?
) {
    companion object {
        @JvmStatic
        fun create(eventName: String): AnalyticsEvent {
            // A null map, not an empty one, marks an event that carries no properties.
            return AnalyticsEvent(eventName, null)
        }

        /**
         * Options with a null value are dropped, so the array can be shorter than the list: values
         * "a", null, "b" give ["a", "b"], and an empty list gives an empty array.
         */
        private fun collectOptionValues(values: List<OptionItem>): Array<String> {
            val filteredValues: MutableList<String> = ArrayList()
            for (option in values) {
                val optionValue = option.value
                optionValue?.let { filteredValues.add(it) }
            }
            return filteredValues.toTypedArray()
        }

        @JvmStatic
        fun createFromFilter(
            eventName: String,
            criteria: FilterCriteria?,
            propertyName: String?,
            propertyValue: String?
        ): AnalyticsEvent {
            val propertyMap = Properties()
            if (criteria != null) {
                // Int.MIN_VALUE / Int.MAX_VALUE mark an open end of a range
                val bathroomRange: RangeValue? =
                    criteria.getRangeValue(PropertyField.BATHROOMS)
                // A range open at both ends adds no keys; min 2 with max Int.MAX_VALUE writes only
                // baths_min=2.
                if (bathroomRange != null) {
                    if (bathroomRange.min != Int.MIN_VALUE)
                        propertyMap.putValue("baths_min", bathroomRange.min)
                    if (bathroomRange.max != Int.MAX_VALUE)
                        propertyMap.putValue("baths_max", bathroomRange.max)
                }
                val bedRange: RangeValue? =
                    criteria.getRangeValue(PropertyField.BEDROOMS)

                if (bedRange != null) {
                    if (bedRange.min != Int.MIN_VALUE)
                        propertyMap.putValue("beds_min", bedRange.min)
                    if (bedRange.max != Int.MAX_VALUE)
                        propertyMap.putValue("beds_max", bedRange.max)
                }
                val priceRange: RangeValue? =
                    criteria.getRangeValue(PropertyField.PRICE)
                if (priceRange != null) {
                    if (priceRange.min != Int.MIN_VALUE)
                        propertyMap.putValue("price_min", priceRange.min)
                    if (priceRange.max != Int.MAX_VALUE)
                        propertyMap.putValue("price_max", priceRange.max)
                }

                // A present but empty list still writes "status" as an empty array, while a null
                // list writes nothing.
                val statusValues: ArrayList<OptionItem>? =
                    criteria.getOptionValues(PropertyField.PROPERTY_STATUS)
                if (statusValues != null)
                    propertyMap.putValue("status", collectOptionValues(statusValues))
                val propertyTypeValues: ArrayList<OptionItem>? =
                    criteria.getOptionValues(PropertyField.PROPERTY_TYPE)
                if (propertyTypeValues != null)

                    propertyMap.putValue(
                        "property_type",
                        collectOptionValues(propertyTypeValues)
                    )
            }
            // This is written after the criteria keys, so a propertyName such as "price_min"
            // replaces the filter's value; if either argument is null, nothing is added.
            if (propertyName != null && propertyValue != null)
                propertyMap.putValue(propertyName, propertyValue)
            return AnalyticsEvent(eventName, propertyMap)
        }

        @JvmStatic
        fun createFromAnnotation(
            eventName: String,
            eventItem: HomeAnnotation?,
            propertyName: String?,
            propertyValue: String?
        ): AnalyticsEvent {
            val propertyMap = Properties()
            if (eventItem != null) {
                // putValue returns the same Properties, so the chain fills one map;
                // listing_property_type holds the name of propertyType, or null when propertyType
                // is null.
                propertyMap.putValue("listing_mls_id", eventItem.mlsId)
                    .putValue("listing_number", eventItem.mlsNumber)
                    .putValue("listing_price", eventItem.price)
                    .putValue("listing_status", eventItem.propertyStatus)
                    .putValue("listing_property_type", eventItem.propertyType?.name)
            }
            if (propertyName != null && propertyValue != null)
                propertyMap.putValue(propertyName, propertyValue)
            return AnalyticsEvent(eventName, propertyMap)
        }

        @JvmStatic
        fun createWithProperty(
            eventName: String,
            propertyName: String,
            propertyValue: String
        ): AnalyticsEvent {
            val propertyMap = Properties()
                .putValue(propertyName, propertyValue)
            return AnalyticsEvent(eventName, propertyMap)
        }

        @JvmStatic
        fun createWithProperties(eventName: String, properties: Map<String, String>): AnalyticsEvent {
            val propertyMap = Properties()
            // Each entry is copied as given; an empty map still yields a non-null, empty
            // properties map.
            for (property in properties.entries)
                propertyMap.put(property.key, property.value)
            return AnalyticsEvent(eventName, propertyMap)
        }

        @JvmStatic
        @JvmOverloads
        fun createApi(
            eventName: String,
            propertyName: String? = null,
            propertyValue: Boolean = false
        ): AnalyticsEvent {
            val propertyMap = Properties()
            val config = AppConfig.getInstance()
            // The Paragon flag takes precedence: when it is true the Matrix root is never read,
            // and when it is false and the root is null or empty, no mls_type is set.
            if (config.getBoolean("mraParagonApiEnabled"))
                propertyMap.putValue("mls_type", "paragon")
            else if (!TextUtils.isEmpty(
                    config.getString(
                        "mraMatrixApiRoot"
                    )
                )
            ) propertyMap.putValue("mls_type", "matrix")
            if (propertyName != null)
                // The value is stored as a Boolean and defaults to false when only a name is
                // given.
                propertyMap.putValue(propertyName, propertyValue)
            return AnalyticsEvent(eventName, propertyMap)
        }
    }
}
