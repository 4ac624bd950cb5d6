/*
 * Checks that the app under Robolectric loads its shipped configuration, that a base URL override
 * changes the derived host, and that search field definitions, option lists and category lists are
 * read from that configuration.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.aldevex.config.AppConfig;
import com.aldevex.search.OptionList;
import com.aldevex.search.SearchFieldType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * Resets the override after each test so the next one starts from the configured server again.
     */
    @After
    public void clearOverride() {
        BaseApplication.setBaseUrlOverride(null);
    }

    @Test
    public void startsWithTheShippedConfig() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        AppConfig config = AppConfig.getInstance();
        assertEquals("HsMapActivity", config.getString("mraMapName"));
        assertTrue(config.getBoolean("mraEnableChat"));
        // the server is the config's loopback one unless a test or a local run points elsewhere
        assertEquals("127.0.0.1", BaseApplication.getHostDomain());
        // The host domain follows the overridden URL, giving just its host part.
        BaseApplication.setBaseUrlOverride("http://localhost:9123");
        assertEquals("http://localhost:9123", BaseApplication.getBaseUrl());
        assertEquals("localhost", BaseApplication.getHostDomain());
    }

    @Test
    public void searchFieldsComeFromTheConfigLists() {
        AppConfig config = AppConfig.getInstance();
        Bundle price = config.getFieldParams("price");
        OptionList prices = price.getParcelable("optionList");
        // A field's parameters carry its option list, whose items map a display label to the value
        // sent.
        assertEquals("100000", prices.findItemByLabel("$100K").getValue());
        assertEquals(SearchFieldType.MIN_MAX_RANGE, config.getFieldType("Price"));
        assertEquals(SearchFieldType.OPTION_LIST, config.getFieldType("PropertyType"));
        assertEquals("Pending", config.getOptionList("mraFilterPropertyStatusList").findItemByCode("p").getValue());
        // The third category (index 2); its first field value is expected to be true.
        Bundle openHouses = config.getBundleList("mraSearchCategoryList").get(2);
        assertTrue(openHouses.<Bundle>getParcelableArrayList("searchFieldValueList").get(0).getBoolean("fieldValue"));
        // An unknown field name gives null rather than a default type.
        assertNull(config.getFieldType("NoSuchField"));
        // a checkbox date field's value is a day offset from now
        long sevenDaysAgo = System.currentTimeMillis() - 7 * 86400000L;
        // One minute of slack covers the time between computing the expected instant and parsing.
        assertTrue(Math.abs(AppConfig.parseDate("-7").getTime() - sevenDaysAgo) < 60000);
    }
}
