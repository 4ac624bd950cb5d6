/*
 * Checks how HomeAnnotation reads listings from the stub server's short JSON keys and derives
 * display strings, image URLs, status labels and share text. It also checks that copies and Parcel
 * round trips keep the listing's flags and clustered members. Listings come from ServerListings
 * requests for fixed ids, and the tests read them by index in the order the ids were requested.
 */
package com.aldevex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Parcel;

import com.aldevex.BaseApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAnnotationTest {

    @Test
    public void listingsReadFromTheServersShortKeys() throws Exception {
        JSONObject answer = ServerListings.request("/listings/annotations?ids=1001,1006,1012,1009", null);
        List<HomeAnnotation> listings = ServerListings.listings(answer);
        HomeAnnotation house = listings.get(0);
        assertEquals("9364 Ash St", house.getAddress());
        assertEquals("9364 Ash St Denver, CO 80203", house.getFullAddress());
        assertEquals("4820137", house.getMlsNumber());
        assertEquals(12, house.getMlsId());
        assertEquals(744000, house.getPrice());
        // The marker price is the price in thousands with a k suffix, so 744000 gives 744k.
        assertEquals("744k", house.getMapMarkerPrice());
        assertEquals("5 bed | 2 bath | 3,687 sf", house.getSummary());
        assertEquals(1925, house.getYearBuilt());
        assertEquals("A1002", house.getListingAgentId());
        assertEquals(39.705342, house.getCoordinate().getLatitude(), 1e-9);
        assertEquals("House", house.getPropertyType().getDisplayName());
        assertEquals("Active", house.getPropertyStatus());
        assertTrue(house.isActive());
        assertEquals(2, house.getOpenHouseDates().size());
        assertEquals("Open House", house.getStatusLabel());
        assertEquals(0xFF8E24AA, house.getBackgroundColor(false));
        assertTrue(house.getDetailsJsonUrl().endsWith("/listings/4820137/details"));
        // The listing date is expected about 30 days back, within two days either way.
        assertEquals(System.currentTimeMillis() - 30 * 86400000L, house.getListingDate().getTime(), 2 * 86400000L);

        // photo URLs by size: the largest no wider than asked, or the smallest at least as wide
        String server = answer.getJSONArray("listings").getJSONObject(0).getString("i");
        assertEquals(server, house.getImageUrlForSize(500, 375, 0, false));
        assertEquals(server.replace("/m/", "/m2x/"), house.getImageUrlForSize(500, 375, 0, true));
        // A built URL holds the size segment, a 4820 folder and a file name from the MLS number;
        // index 11 yields 4820137-12.jpg.
        assertTrue(house.buildImageUrl("l2x", 11).endsWith("/l2x/4820/4820137-12.jpg"));
        assertEquals(house.getImageUrl(), house.buildImageUrl("s", 12));
        assertEquals(12, house.getImageUrls("s").size());
        // One of the twelve small photo URLs is fetched from the stub server, which must answer
        // 200 with a PNG.
        HttpURLConnection photo = (HttpURLConnection) new URL(house.getImageUrls("s").get(3)).openConnection();
        assertEquals(200, photo.getResponseCode());
        assertEquals("image/png", photo.getContentType());

        HomeAnnotation rental = listings.get(1);
        assertEquals("Rental", rental.getPropertyStatus());
        assertTrue(rental.isActive() && rental.isNewListing());
        assertEquals("New", rental.getStatusLabel());
        assertEquals("A rental for you: 517 Pearl St", rental.getShareEmailSubject());

        // a listing sent without its address or city shares without them
        JSONObject bare = answer.getJSONArray("listings").getJSONObject(0);
        bare.remove("a");
        bare.remove("c");
        HomeAnnotation unnamed = new HomeAnnotation(bare, null);
        assertEquals("A home for you: ", unnamed.getShareEmailSubject());
        assertFalse(unnamed.buildShareEmailBody(true).contains("null"));

        HomeAnnotation land = listings.get(2);
        assertEquals("Land", land.getPropertyType().getValue());
        // A land listing without photos builds a null URL, yet its URL list holds one empty
        // string.
        assertNull(land.buildImageUrl("m", 0));
        assertEquals(List.of(""), land.getImageUrls("m"));
        assertFalse(land.hasOpenHouse());
        assertFalse(land.isContingency());

        HomeAnnotation pending = listings.get(3);
        // A Pending listing counts as both contingent and contingency.
        assertTrue(pending.isContingent() && pending.isContingency());
        assertEquals("Pending", pending.getPropertyStatus());
    }

    @Test
    public void copiesAndParcelsKeepTheListingsFlagsAndMembersAndLeaveTheSourcesLinkAlone() throws Exception {
        JSONObject answer = ServerListings.request("/listings/annotations?ids=1001,1006", null);
        JSONObject item = answer.getJSONArray("listings").getJSONObject(0);
        // The ah, fv and hid flags are set on the raw JSON before building; fv and hid come back
        // as isFavorite and isHiddenListing after parceling.
        item.put("ah", true).put("fv", true).put("hid", true);
        HomeAnnotation house = new HomeAnnotation(item, null);
        house.addClusteredAnnotation(ServerListings.listings(answer).get(1));

        // an agent's copy links to the agent; the listing itself keeps its own link
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        // Agent login and username are read when a copy is made: the copy made under agent7 links
        // to agent7, and a copy made after the change picks up agent8.
        prefs.edit().putBoolean("agentLoggedIn", true).putString("username", "agent7").commit();
        HomeAnnotation copy = new HomeAnnotation(house);
        assertTrue(copy.getPropertyUrlWithAgent().contains("agentusername=agent7"));
        // Making the copy leaves the source equal to a fresh annotation built from the same JSON.
        assertEquals(new HomeAnnotation(item, null), house);
        prefs.edit().putString("username", "agent8").commit();
        assertTrue(new HomeAnnotation(house).getPropertyUrlWithAgent().contains("agentusername=agent8"));
        assertTrue(copy.isHiddenListing());
        // The hidden listing's copy leaves the street out of its full address.
        assertFalse(copy.getFullAddress().contains("Ash St"));

        Parcel parcel = Parcel.obtain();
        house.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        HomeAnnotation restored = HomeAnnotation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(restored.isFavorite() && restored.isHiddenListing());
        // Clustered members survive the round trip, compared by equals.
        assertEquals(house.getClusteredAnnotations(), restored.getClusteredAnnotations());
    }
}
