package com.aldevex.util

import android.content.Context
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.search.HomeOptions
import com.aldevex.search.PropertyField
import dev.percula.ktx.a
import java.text.NumberFormat
import java.util.Locale

/**
 * Derive a structured description of the filter criteria.
 *
 * @param context context used to load local strings from string resources
 * @return a derived description, or null
 */
fun FilterCriteria.derivedDescription(context: Context): String? {
    // Fragments are collected in display order: property and location, then price, then beds, then
    // baths; blank entries are dropped before joining with ", ".
    val components = arrayListOf<String>()

    // The description is limited to 255 characters.

    // Fragment 1: Property filters, location
    val property = optionDescription(this, context, PropertyField.PROPERTY_TYPE, trimValues = true)
    val locationDescription = locationDescription(this)
    // Property and location share one fragment when both exist; a location alone uses its own
    // format string rather than the bare title.
    when {
        (property != null && locationDescription != null) -> components += context.getString(R.string.saved_search_name_property_location_format, property, locationDescription)
        (property != null) -> components += property
        (locationDescription != null) -> components += context.getString(R.string.saved_search_name_location_format, locationDescription)
    }

    // Fragment 2: Price
    priceDescription(this, context)?.let { components += it }

    // Fragment 3: Beds, baths
    bedroomsDescription(this, context)?.let { components += it }
    bathroomsDescription(this, context)?.let { components += it }
    val result = components.filter { !it.isBlank() }.joinToString(", ")
    // The joined text is passed through the 255-character limit; a blank result becomes null so
    // callers can fall back to another name.
    return result.a(255).takeUnless { it.isBlank() }
}

/**
 * Build a description of the bedroom range, null if there is none.
 */
private fun bedroomsDescription(criteria: FilterCriteria, context: Context): String? {
    val bedRange = criteria.getRangeValue(PropertyField.BEDROOMS)
    // A null range or a null range description yields null, so no bedroom fragment is added.
    bedRange?.description?.let { description ->
        return context.getString(R.string.saved_search_name_bedrooms_format, description)
    }
    return null
}

/**
 * Build a description of bathroom range, null if there is none.
 */
private fun bathroomsDescription(criteria: FilterCriteria, context: Context): String? {
    val bathRange = criteria.getRangeValue(PropertyField.BATHROOMS)
    // Same rule as bedrooms: a missing range or description yields null.
    bathRange?.description?.let { description ->
        return context.getString(R.string.saved_search_name_bathrooms_format, description)
    }
    return null
}

/**
 * Produce a string like "$100K-$200K" for the given criteria. Any means null.
 */
private fun priceDescription(criteria: FilterCriteria, context: Context): String? {
    // A range marked as any counts as no price filter at all.
    val priceRange = criteria.getRangeValue(PropertyField.PRICE)?.takeUnless { it.isAny }
    if (priceRange != null) {
        val numberFormatter: NumberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault())
        numberFormatter.isParseIntegerOnly = true
        numberFormatter.isGroupingUsed = true
        numberFormatter.maximumFractionDigits = 0
        val thousand = context.getString(R.string.saved_search_name_price_thousand_abbreviation)
        // Values are divided by 1000 in integer math before formatting, so 150500 becomes 150
        // followed by the thousand abbreviation; fractions are dropped.
        val low = "${numberFormatter.format(priceRange.min / 1000)}$thousand"
        val high = "${numberFormatter.format(priceRange.max / 1000)}$thousand"
        // Int.MIN_VALUE and Int.MAX_VALUE mark an open end: both bounds give "low-high", only a
        // max gives "high-", only a min gives "low+", and neither gives null.
        return when {
            ((priceRange.min != Int.MIN_VALUE) && (priceRange.max != Int.MAX_VALUE)) -> "$low-$high"
            (priceRange.max != Int.MAX_VALUE) -> "$high-"
            (priceRange.min != Int.MIN_VALUE) -> "$low+"
            else -> null
        }
    }
    return null
}

/**
 * Produce a human-readable string describing the search item, or null if there is no useful description.
 */
private fun locationDescription(criteria: FilterCriteria): String? {
    val result = criteria.searchItem?.let { searchItem ->
        when (searchItem.getType()) {
            // Only server areas and bounded searches give a location; a blank or null title yields
            // null.
            HomeOptions.SearchItem.SERVER_AREA,
            HomeOptions.SearchItem.BOUNDED_SEARCH -> searchItem.getSearchTitle()?.takeUnless { it.isBlank() }
                ?: searchItem.getSearchTitle()?.takeUnless { it.isBlank() }
            else -> null
        }
    }
    return result
}

/**
 * Produce a human-readable description of the set option for the property field, or null if nothing helpful can be derived.
 */
private fun optionDescription(criteria: FilterCriteria, context: Context, field: PropertyField, baseCriteria: FilterCriteria = FilterCriteria(), trimValues: Boolean = false): String? {
    // Selected option values equal to the base criteria's values count as unchanged, so no
    // description is produced.
    val baseValues = baseCriteria.getOptionValues(field)?.map { it.value }?.toSet() ?: emptySet()
    val optionValues = criteria.getOptionValues(field)?.map { it.value }?.toSet()?.nullIfBaseValues(baseValues)
    if (optionValues != null) {
        val values = trimIfNeeded(optionValues, trimValues)
        val and = context.getString(R.string.saved_search_name_or)
        // Three or more values read "a, b, or c"; one or two are joined with the localized "or"
        // word.
        val optionList = if (values.size > 2) {
            values.take(values.size - 1).joinToString(", ") + ", $and ${values.last()}"
        } else {
            values.joinToString(" $and ")
        }
        // A list containing an ".any." value counts as unfiltered and yields null.
        if (optionList.isNotBlank() && !optionList.contains(".any.")) {
            return optionList
        }
    }
    return null
}

// Applies the value transform to each option only when requested.
private fun trimIfNeeded(rawValues: Set<String>, trimValues: Boolean): Set<String> {
    if (trimValues) {
        // Mapping into a set can merge values that become equal after the transform, so the result
        // may be smaller.
        return rawValues.map { it.trim() }.toSet()
    }
    return rawValues
}

private fun Set<String>.nullIfBaseValues(baseValues: Set<String>): Set<String>? {
    if (this == baseValues) {
        return null
    }
    return this
}
