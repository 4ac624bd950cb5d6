/*
 * Checks derivedDescription, which names a FilterCriteria after the filters set on it. Untouched
 * criteria give null; otherwise the result is a comma-separated text built from property types,
 * price range and bedrooms. The option items are looked up by value in HomeOptions' option lists.
 */
package com.aldevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aldevex.FilterCriteria;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterDescriptionsTest {

    @Test
    public void aSavedSearchIsNamedAfterWhatItChanged() {
        FilterCriteria criteria = new FilterCriteria();
        // Default criteria change nothing, so there is nothing to name and the result is null.
        assertNull(FilterDescriptionsKt.derivedDescription(criteria, RuntimeEnvironment.getApplication()));
        OptionList types = HomeOptions.getOptionList("PropertyType");
        // Two options in one field are joined with "or", and the item "TH" reads as "Townhouse".
        criteria.setOptionValues(PropertyField.PROPERTY_TYPE, new ArrayList<>(List.of(types.findItem("Condo"), types.findItem("TH"))));
        OptionList prices = HomeOptions.getOptionList("Price");
        criteria.setRangeValue(PropertyField.PRICE, new RangeValue(prices.findItem("300000"), prices.findItem("750000")));
        // A range with only a lower bound reads as "3+ beds".
        criteria.setRangeValue(PropertyField.BEDROOMS, new RangeValue(HomeOptions.getOptionList("Bedrooms").findItem("3"), null));
        assertEquals("Condo or Townhouse, $300K-$750K, 3+ beds",
                FilterDescriptionsKt.derivedDescription(criteria, RuntimeEnvironment.getApplication()));
        // A price with only an upper bound of 500000 reads "$500K-", and the other parts keep
        // their text.
        criteria.setRangeValue(PropertyField.PRICE, new RangeValue((OptionItem) null, prices.findItem("500000")));
        assertEquals("Condo or Townhouse, $500K-, 3+ beds",
                FilterDescriptionsKt.derivedDescription(criteria, RuntimeEnvironment.getApplication()));
    }
}
