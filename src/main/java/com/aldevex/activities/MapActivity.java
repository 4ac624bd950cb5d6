/*
 * onCreate takes the criteria from saved state or the intent, creates the MapSearchController over
 * the app's MapHost, and finds or creates the map and list fragments. Map region changes update
 * filterCriteria and start a search; the SearchListener callbacks then redraw all markers, reload
 * the list and set the count label. Event bus messages, delivered to the onEventMainThread
 * overloads while BaseActivity keeps the screen registered, either replace filterCriteria and
 * search again or open screens over the map through FragmentNavigator. While a due listing
 * database update runs, updatingDatabase suppresses every search; when the update completes or
 * fails, the flag clears and one search runs.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.NavigationButtonEvent;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.AgentBrandingFragment;
import com.aldevex.fragments.AgentRosterFragment;
import com.aldevex.fragments.FeedbackFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.IntroPagerFragment;
import com.aldevex.fragments.LoginFragment2;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.MlsContactsFragment;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.PropertyGridFragment;
import com.aldevex.fragments.PropertyListDialogFragment;
import com.aldevex.fragments.RegistrationWebFragment;
import com.aldevex.fragments.SavedSearchFragment;
import com.aldevex.fragments.SearchFragment;
import com.aldevex.fragments.ShareAppFragment;
import com.aldevex.http.PropertyDbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.maps.GeoJsonConverter;
import com.aldevex.maps.MapMarker;
import com.aldevex.maps.MapProvider;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.MapSearchController;
import com.aldevex.search.PropertyDbUpdater;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.search.SearchListener;
import com.aldevex.search.SortField;
import com.aldevex.session.DeviceInfo;
import com.aldevex.session.FavoritesManager;
import com.aldevex.startup.LaunchState;
import com.aldevex.util.LocationHelper;
import com.aldevex.views.ContactMenuOption;
import com.aldevex.views.ContactMenuView;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.viewmodel.AskForReviewPrompt;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: listings of the region in view on the map and in the list, with their count;
 * moving the map or drawing on it searches again (MapSearchController); a marker's balloon or a
 * list item opens the listing's details. Subclasses are the app's variants (config mraMapName).
 */
public class MapActivity extends BaseActivity implements MraMapFragment.MapListener, SearchListener, PropertyDbUpdateListener {
    /**
     * Key for the criteria, both in the launching intent's extras and in saved state.
     */
    public static final String FILTER_CRITERIA = "com.aldevex.FILTER_CRITERIA";
    /**
     * onActivityResult does not tell the two request codes apart; it only checks the returned
     * intent for a navigationMenuButton extra.
     */
    public static final int REQUEST_LISTING_DETAILS = 7;
    public static final int REQUEST_NAVIGATION = 8;

    /**
     * The search in force, replaced whole by several events and changed in place by region and
     * polygon updates.
     */
    protected FilterCriteria filterCriteria;
    protected MapSearchController searchController;
    private MraMapFragment mapFragment;
    private PropertyGridFragment listFragment;
    private TextView countLabel;
    /**
     * Lets onFragmentAttached move the map to the criteria's region only once per activity
     * instance; it is not saved, so a recreated screen moves the map again.
     */
    private boolean mapPlaced;
    /**
     * Used to restore the menu's List or Map selection when a started screen returns without a
     * choice.
     */
    private boolean listShown;
    /**
     * True from the start of a due database update until it completes, fails or is cancelled;
     * reloadSearch and onRegionChanged skip searching while it is set.
     */
    private boolean updatingDatabase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        AskForReviewPrompt.attach(this);
        // Saved state wins over the intent, so after recreation the criteria the user had replaces
        // the one the screen was started with; with neither present, an empty FilterCriteria is
        // used.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        filterCriteria = state != null ? state.getParcelable(FILTER_CRITERIA) : null;
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
        }
        countLabel = findViewById(R.id.count_label);
        searchController = MapSearchController.create(BaseApplication.getMapHost());
        searchController.setListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored both fragments, so they are
        // found by tag; only when the map fragment is missing are the map and list created and
        // shown together.
        mapFragment = FragmentNavigator.findFragment(fragmentManager, MraMapFragment.Companion.getTag());
        listFragment = FragmentNavigator.findFragment(fragmentManager, PropertyGridFragment.TAG);
        if (mapFragment == null) {
            mapFragment = MapProvider.createFragment(MapProvider.MapProviderType.GOOGLE_MAPS_V2);
            listFragment = PropertyGridFragment.newInstance(BaseApplication.isTablet());
            FragmentNavigator.showMapFragments(fragmentManager, mapFragment, listFragment);
        }
        getNavigationMenuView().setSelectedButton(NavigationMenuView.MenuButton.Map);

        // While the update runs, its progress messages take the count label
        // (onPropertyUpdateProgress) and no search starts until it ends.
        if (PropertyDbUpdater.isUpdateDue()) {
            updatingDatabase = true;
            PropertyDbUpdater updater = new PropertyDbUpdater();
            updater.setListener(this);
            updater.startUpdate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(FILTER_CRITERIA, filterCriteria);
    }

    /** Runs once per install, on the first start of the map: the intro shows over it. */
    public void onFirstLaunch() {
        LaunchState.setFirstLaunchHandled();
        FragmentNavigator.show(getSupportFragmentManager(), IntroPagerFragment.newInstance());
    }

    public MraMapFragment getMapFragment() {
        return mapFragment;
    }

    public PropertyGridFragment getListFragment() {
        return listFragment;
    }

    public ContactMenuView getContactMenuView() {
        return findViewById(R.id.contact_menu);
    }

    public NavigationMenuView getNavigationMenuView() {
        return findViewById(R.id.navigation_menu);
    }

    public FilterCriteria getFilterCriteria() {
        return filterCriteria;
    }

    public void clearMarkers() {
        if (mapFragment != null) {
            mapFragment.clearMarkers();
        }
    }

    /** Searches the current criteria again, whatever the last search found. */
    public void reloadSearch() {
        // Uses runSearch with true rather than the controller's search that onRegionChanged uses.
        // During a database update the call is dropped, and the update's completion or failure
        // calls this method again.
        if (!updatingDatabase) {
            searchController.runSearch(filterCriteria, true);
        }
    }

    /** "Searching…" for -1, else how many listings show of how many match. */
    public void updateCountLabel(int shown, int total) {
        // For example (-1, -1) from onSearchStarted shows map_searching; (50, 120) fills map_count
        // with both numbers; (120, 120) uses map_count_all with the shown count alone.
        if (shown < 0) {
            countLabel.setText(R.string.map_searching);
        } else {
            countLabel.setText(total > shown ? getString(R.string.map_count, shown, total) : getString(R.string.map_count_all, shown));
        }
    }

    /** The list over the map (phones) or the map alone. */
    public void showList(boolean show) {
        listShown = show;
        // When FragmentNavigator reports not a phone, the list's visibility is left as it is and
        // only listShown and the menu selection change.
        if (FragmentNavigator.isPhone()) {
            if (show) {
                getSupportFragmentManager().beginTransaction().show(listFragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().hide(listFragment).commit();
            }
        }
        getNavigationMenuView().setSelectedButton(show ? NavigationMenuView.MenuButton.List : NavigationMenuView.MenuButton.Map);
    }

    public void openListingDetails(HomeAnnotation annotation) {
        Intent intent = new Intent(this, ListingDetailsActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        startActivityForResult(intent, REQUEST_LISTING_DETAILS);
    }

    /** The navigation menu's choice, made here or on a screen opened from here. */
    protected void onMenuButton(NavigationMenuView.MenuButton button) {
        // Every button other than Search closes the search screen first, whichever branch follows;
        // buttons that match no branch only do that.
        showSearch(button == NavigationMenuView.MenuButton.Search);
        if (button == NavigationMenuView.MenuButton.List || button == NavigationMenuView.MenuButton.Map) {
            showList(button == NavigationMenuView.MenuButton.List);
        } else if (button == NavigationMenuView.MenuButton.SavedSearches) {
            FragmentNavigator.showWithTransition(getSupportFragmentManager(), SavedSearchFragment.newInstance());
        } else if (button == NavigationMenuView.MenuButton.Chat) {
            // Chat and HomeSpotter start with REQUEST_NAVIGATION; if they finish OK with a
            // navigationMenuButton extra, onActivityResult passes that button back into this
            // method.
            startActivityForResult(new Intent(this, BaseApplication.isTablet() ? ChatContainerTabletActivity.class : ChatContainerActivity.class), REQUEST_NAVIGATION);
        } else if (button == NavigationMenuView.MenuButton.AgentRoster) {
            FragmentNavigator.showWithTransition(getSupportFragmentManager(), AgentRosterFragment.newInstance());
        } else if (button == NavigationMenuView.MenuButton.Agent) {
            FragmentNavigator.showWithTransition(getSupportFragmentManager(), AgentBrandingFragment.newInstance());
        } else if (button == NavigationMenuView.MenuButton.Feedback) {
            FragmentNavigator.show(getSupportFragmentManager(), FeedbackFragment.newInstance());
        } else if (button == NavigationMenuView.MenuButton.ShareApp) {
            FragmentNavigator.show(getSupportFragmentManager(), ShareAppFragment.newInstance());
        } else if (button == NavigationMenuView.MenuButton.HomeSpotter) {
            startActivityForResult(new Intent(this, HomeSpotterActivity.class), REQUEST_NAVIGATION);
        } else if (button == NavigationMenuView.MenuButton.MyAccount && DeviceInfo.hasAccount()) {
            FragmentNavigator.show(getSupportFragmentManager(), MyAccountDialogFragment.newInstance(MyAccountDialogFragment.PropertyListType.FAVORITES));
        } else if (button == NavigationMenuView.MenuButton.MyAccount) {
            FragmentNavigator.showWithTransition(getSupportFragmentManager(), LoginFragment2.newInstance());
        }
    }

    /** The branded agent or an agent's login changed: the menu offers the agent's screen or not, the contact line the agent tools. */
    public void onEventMainThread(AgentEvent event) {
        getContactMenuView().refresh();
        getNavigationMenuView().refresh();
    }

    public void onEventMainThread(NavigationButtonEvent event) {
        onMenuButton(event.getMenuButton());
    }

    /** The search screen opens over the map (in its drawer, search_criteria) or closes. */
    private void showSearch(boolean show) {
        SearchFragment search = FragmentNavigator.findFragment(getSupportFragmentManager(), SearchFragment.TAG);
        // A SearchFragment is created only when opening and none exists; when closing, an existing
        // one is only told to close its drawer and stays added.
        if (show && search == null) {
            search = new SearchFragment();
            FragmentNavigator.showWithTransition(getSupportFragmentManager(), search);
        }
        if (search != null) {
            search.setDrawerOpen(show);
        }
        // The search_criteria view's visibility is also the screen's record of whether search is
        // open, which onBackPressed reads.
        findViewById(R.id.search_criteria).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Back closes the search screen first. */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.search_criteria).getVisibility() == View.VISIBLE) {
            showSearch(false);
        } else {
            super.onBackPressed();
        }
    }

    /** A login or registration on a screen over the map succeeded: that screen closes. */
    public void onEventMainThread(UserAccountEvent event) {
        // The whole back stack is cleared, so every screen over the map closes, not only the one
        // that logged in.
        FragmentNavigator.clearBackStack(getSupportFragmentManager());
    }

    /** The login's "Create an account" opens the web registration; a logout closes the screens over the map and searches again. */
    public void onEventMainThread(UserAccountEvent.UserAccountAction action) {
        if (action == UserAccountEvent.UserAccountAction.REGISTER) {
            FragmentNavigator.showWithTransition(getSupportFragmentManager(),
                    RegistrationWebFragment.Companion.newInstance(AppConfig.getInstance().getString("mraWebUserRegistrationUrl")));
        } else if (action == UserAccountEvent.UserAccountAction.LOGOUT) {
            // After a logout all screens over the map close, the contact line refreshes and the
            // current criteria search again.
            FragmentNavigator.clearBackStack(getSupportFragmentManager());
            getContactMenuView().refresh();
            reloadSearch();
        }
    }

    /** My account's favourites or hidden homes become the map's search, shown in the list; or the saved searches open. */
    public void onEventMainThread(MyAccountDialogFragment.MyAccountEvent event) {
        if (event == MyAccountDialogFragment.MyAccountEvent.SAVED_SEARCH) {
            onMenuButton(NavigationMenuView.MenuButton.SavedSearches);
            return;
        }
        // The criteria are replaced with new ones from SearchCriteriaBuilder, not built from the
        // current criteria, then searched and shown in the list.
        filterCriteria = event == MyAccountDialogFragment.MyAccountEvent.FAVORITES
                ? SearchCriteriaBuilder.createSavedListingsCriteria() : SearchCriteriaBuilder.createHiddenListingsCriteria();
        reloadSearch();
        showList(true);
    }

    /**
     * The search screen's search becomes the map's, its shapes drawn. A place chosen there (a bounded
     * search's shape, an address, the device's location) moves the map, which then searches its
     * region; without one the map keeps the region in view.
     */
    public void onEventMainThread(SearchFragment.SearchEvent event) {
        FilterCriteria criteria = event.getSearchCriteria();
        // A null criteria changes nothing, and the search screen stays open.
        if (criteria != null) {
            // A criteria without a region of its own takes the map's current one, so a search with
            // no place still covers what is in view.
            if (criteria.getLocationSearchRegion() == null) {
                criteria.setLocationSearchRegion(filterCriteria.getLocationSearchRegion());
            }
            filterCriteria = criteria;
            // The map gets its own copy of the criteria's shapes, or an empty list, so earlier
            // shapes disappear when the new search has none.
            mapFragment.setPolygons(criteria.hasMapPolygonRegions() ? new ArrayList<>(criteria.getMapPolygonRegions()) : new ArrayList<>());
            mapFragment.redrawPolygons();
            Coordinate center = criteria.getMapCenterCoordinate();
            // The device location replaces the criteria's centre with a fresh fix; no fix or a
            // denied permission leaves center null.
            if (event.getSearchItem() == HomeOptions.SearchItem.CURRENT_LOCATION) {
                try {
                    Location location = new LocationHelper(this).getLocation();
                    center = location != null ? new Coordinate(location.getLatitude(), location.getLongitude()) : null;
                } catch (PermissionDeniedException e) {
                    center = null;
                }
            }
            // In order: a bounded search with shapes zooms to the shapes; else a centre moves the
            // map to a region of mraMapSearchLatitudeSpan by mraMapSearchLongitudeSpan (0.03 each
            // unless configured); else the map stays put and the criteria search at once.
            if (criteria.isBoundedSearch() && criteria.hasMapPolygonRegions()) {
                mapFragment.zoomToPolygons();
            } else if (center != null) {
                AppConfig config = AppConfig.getInstance();
                mapFragment.moveToRegion(center.getLatitude(), center.getLongitude(), config.getDouble("mraMapSearchLatitudeSpan", 0.03),
                        config.getDouble("mraMapSearchLongitudeSpan", 0.03), false, true);
            } else {
                reloadSearch();
            }
            showSearch(false);
            getNavigationMenuView().setSelectedButton(NavigationMenuView.MenuButton.Map);
        }
    }

    /** An agent's contacts or carts, chosen in the contact menu, open over the map. */
    public void onEventMainThread(ContactMenuOption option) {
        if (option == ContactMenuOption.CONTACTS) {
            FragmentNavigator.showWithTransition(getSupportFragmentManager(), MlsContactsFragment.newInstance(false));
        } else if (option == ContactMenuOption.CARTS) {
            FragmentNavigator.showWithTransition(getSupportFragmentManager(), MlsCartsFragment.newInstance());
        }
    }

    /**
     * A listing picked in the results list or a cluster's list; or a search chosen on a screen over
     * the map (a cart's listings), which becomes the map's, shown in the list.
     */
    public void onEventMainThread(AnnotationEvent event) {
        // A Selected event with an annotation wins; otherwise an event carrying criteria becomes
        // the map's search, and an event with neither does nothing.
        if (event.getType() == AnnotationEvent.Type.Selected && event.getAnnotation() != null) {
            openListingDetails(event.getAnnotation());
        } else if (event.getCriteria() != null) {
            // The back stack is cleared first so the screen that sent the criteria closes and the
            // list on the map screen shows the results.
            FragmentNavigator.clearBackStack(getSupportFragmentManager());
            filterCriteria = event.getCriteria();
            reloadSearch();
            showList(true);
        }
    }

    public void onEventMainThread(SortField sortField) {
        // A sort chosen elsewhere reorders only the list; the markers stay as drawn.
        listFragment.sortBy(sortField);
    }

    public void onEventMainThread(MraMapFragment.MapEvent event) {
        View view = event.getView();
        switch (event.getType()) {
            // The button's selected state decides: selected starts drawing, while unselected or no
            // view stops drawing and clears the shapes from both map and criteria, which searches
            // again.
            case DrawTool:
                if (view != null && view.isSelected()) {
                    mapFragment.startDrawing();
                } else {
                    mapFragment.stopDrawing();
                    mapFragment.clearPolygons();
                    setSearchPolygons(new ArrayList<>());
                }
                break;
            case Info:
                FragmentNavigator.show(getSupportFragmentManager(), MapLegendFragment.newInstance(event.isLongPress()));
                break;
            case MyLocation:
                // The map becomes interactive only while the button is selected; an event without
                // a view turns it off.
                mapFragment.setMapInteractive(view != null && view.isSelected());
                break;
            case CommuteTime:
                if (view != null) {
                    // The selection is toggled here and the new state goes to CommuteTimeManager;
                    // an event without a view changes nothing.
                    view.setSelected(!view.isSelected());
                    CommuteTimeManager.getInstance().setCommuteTimeEnabled(view.isSelected());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A started screen that ends OK with a navigationMenuButton extra hands its choice to
        // onMenuButton; any other return, cancelled included, puts the menu back on List or Map
        // according to listShown.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("navigationMenuButton")) {
            onMenuButton((NavigationMenuView.MenuButton) data.getSerializableExtra("navigationMenuButton"));
        } else {
            getNavigationMenuView().setSelectedButton(listShown ? NavigationMenuView.MenuButton.List : NavigationMenuView.MenuButton.Map);
        }
    }

    private void setSearchPolygons(List<CoordinateRegionPolygon> polygons) {
        filterCriteria.setMapPolygonRegions(polygons);
        // With no shapes the GeoJSON data becomes an empty string, otherwise GeoJsonConverter's
        // text for the shapes; the criteria then search again.
        filterCriteria.setGeoJsonData(polygons.isEmpty() ? "" : GeoJsonConverter.toGeoJson(polygons));
        reloadSearch();
    }

    private View createBalloonContent(HomeAnnotation annotation) {
        // Inflated with a null parent, so the root's layout params from the XML are not applied.
        View view = LayoutInflater.from(this).inflate(R.layout.map_balloon_listing, null);
        ((TextView) view.findViewById(R.id.balloon_price)).setText(annotation.getPriceText());
        ((TextView) view.findViewById(R.id.balloon_address)).setText(annotation.getAddress());
        ((TextView) view.findViewById(R.id.balloon_details)).setText(annotation.getSummary());
        return view;
    }

    // MapListener

    @Override
    public void onMapTouched() {
    }

    @Override
    public void onRegionChanged(CoordinateRegion region, float zoomLevel, boolean suppressPadding) {
        // Each region change is stored in the criteria even during a database update, so the
        // search run when the update ends covers the latest region.
        filterCriteria.setLocationSearchRegion(region);
        if (!updatingDatabase) {
            searchController.search(filterCriteria);
        }
    }

    @Override
    public void onLocationChanged(double latitude, double longitude) {
    }

    /** The map is laid out: it may scroll, and on the first time it shows the criteria's region. */
    @Override
    public void onFragmentAttached(MraMapFragment fragment) {
        fragment.setMapScrollEnabled(true);
        CoordinateRegion region = filterCriteria.getLocationSearchRegion();
        // With no region in the criteria the map stays where it is and mapPlaced stays false, so a
        // later attach with a region still moves it.
        if (!mapPlaced && region != null) {
            mapPlaced = true;
            fragment.moveToRegion(region.getCenterLatitude(), region.getCenterLongitude(), region.getLatitudeSpan(), region.getLongitudeSpan(), false, true);
        }
    }

    @Override
    public void onMarkerSelected(MapMarker<?> marker) {
        if (marker.getData() instanceof HomeAnnotation) {
            HomeAnnotation annotation = (HomeAnnotation) marker.getData();
            // A cluster opens a list of its listings instead of a balloon; a single listing gets a
            // balloon, and the list scrolls to the same listing.
            if (annotation.isCluster()) {
                FragmentNavigator.show(getSupportFragmentManager(), PropertyListDialogFragment.newInstance(annotation));
                return;
            }
            mapFragment.showInfoWindow(marker, createBalloonContent(annotation));
            listFragment.scrollToAnnotation(annotation, false, true);
        }
    }

    @Override
    public void onBalloonClicked(MapMarker<?> marker) {
        // Balloons of markers whose data is not a HomeAnnotation do nothing.
        if (marker.getData() instanceof HomeAnnotation) {
            openListingDetails((HomeAnnotation) marker.getData());
        }
    }

    /** A shape drawn on the map becomes the search's region. */
    @Override
    public void onPolygonAdded(CoordinateRegionPolygon polygon) {
        // The fragment's shapes are copied before drawing stops; the same copy goes back to the
        // map and into the criteria, so both get one new list in place of the one the fragment
        // held.
        List<CoordinateRegionPolygon> polygons = new ArrayList<>(mapFragment.getPolygons());
        mapFragment.stopDrawing();
        mapFragment.setPolygons(polygons);
        mapFragment.redrawPolygons();
        setSearchPolygons(polygons);
    }

    // SearchListener

    @Override
    public void onSearchStarted(FilterCriteria criteria) {
        // -1 makes updateCountLabel show the searching text.
        updateCountLabel(-1, -1);
    }

    @Override
    public List<HomeAnnotation> onProcessResults(FilterCriteria criteria, List<HomeAnnotation> results, int total) {
        // Results pass through unchanged here; a subclass may override this hook.
        return results;
    }

    @Override
    public void onSearchCompleted(FilterCriteria criteria, List<HomeAnnotation> results, int total) {
        // Each completed search removes all markers and draws the results from scratch.
        clearMarkers();
        int markerTextColor = ContextCompat.getColor(this, R.color.map_marker_text);
        int badgeColor = ContextCompat.getColor(this, R.color.map_badge);
        FavoritesManager favorites = FavoritesManager.getInstance();
        for (HomeAnnotation annotation : results) {
            // A background colour of 0 falls back to grey; each marker's favourite state comes
            // from FavoritesManager by listing id.
            int color = annotation.getBackgroundColor(false);
            mapFragment.addPriceMarker(annotation.getCoordinate().getLatitude(), annotation.getCoordinate().getLongitude(), annotation,
                    annotation.getMapMarkerPrice(), color != 0 ? color : Color.GRAY, markerTextColor, badgeColor,
                    favorites.isFavorite(annotation.getListingId()), true, false, false);
        }
        listFragment.loadDefaultSorted(results, false, null);
        // The label compares results.size() with total, so a search returning fewer listings than
        // match shows both numbers.
        updateCountLabel(results.size(), total);
    }

    @Override
    public void onSearchFailed(FilterCriteria criteria, Exception error) {
        // Markers and list from the previous search stay; only the label changes.
        countLabel.setText(R.string.map_search_failed);
    }

    // PropertyDbUpdateListener

    @Override
    public void onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus updateStatus) {
        // The flag is cleared before reloadSearch, which would otherwise drop the call.
        updatingDatabase = false;
        reloadSearch();
    }

    @Override
    public void onPropertyUpdateCancelled() {
        // A cancelled update lets searches run again but starts none; the next region change or
        // reload searches.
        updatingDatabase = false;
    }

    @Override
    public void onPropertyUpdateProgress(String message, double percentComplete) {
        // Progress messages hold the count label until a search sets it again; percentComplete is
        // not shown.
        countLabel.setText(message);
    }

    @Override
    public void onPropertyUpdateFailed(Exception e) {
        updatingDatabase = false;
        // The failure's message shows in a dialog with no title, and a search runs anyway.
        showMessageDialog(e.getMessage(), false);
        reloadSearch();
    }
}
