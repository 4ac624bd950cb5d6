/*
 * Shows a listing on a normal map, a hybrid map or in street view, chosen by three tabs, and draws
 * amenity markers for the categories the user toggles on. onCreate either restores the map
 * fragment, selected categories, cached amenities and street view flags from saved state, or
 * builds new map and street view fragments from the annotation in the intent extras. onResume
 * starts an AmenitiesLoader while nothing is cached, and its result fills cachedAmenities.
 * updateAmenityMarkers reads that cache together with selectedAmenities and pushes markers into
 * the MapFragment. Street view callbacks set flags that setMapMode turns into an overlay or a
 * message only while street view is showing.
 */
package com.aldevex.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.aldevex.ColorRes;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.fragments.MapFragment;
import com.aldevex.fragments.StreetViewFragment;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.listingdetails.tasks.AmenitiesLoader;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.branding.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Receives onFarFromHome and onStreetViewUnavailable from the StreetViewFragment it adds in
 * onCreate.
 */
public class ListingDetailsMapActivity extends BaseActivity implements StreetViewFragment.StreetViewListener {

   private static final String TAG = ListingDetailsMapActivity.class.getSimpleName();

   private MapFragment mapFragment;
   private String amenitiesUrl;
   /**
    * Category indices 0 to 4 (coffee, food, fun, schools, shopping, in the button order of
    * setupAmenityFilters); saved and restored across recreation.
    */
   private ArrayList<Integer> selectedAmenities;

   private AmenitiesLoader amenitiesLoader;
   /**
    * Amenity lists keyed by category index; null means nothing is loaded, which makes
    * loadAmenities start a fetch and makes updateAmenityMarkers return without drawing.
    */
   private SparseArray<ArrayList<AmenityData>> cachedAmenities;

   // last selected tab, so selecting the same tab again does nothing
   private int lastTabPosition = -1;

   // street view state
   private boolean showStreetView;
   /**
    * Set by onFarFromHome and not cleared in this class, so the overlay can still be shown when
    * the user switches to street view later.
    */
   private boolean streetViewInaccurate;
   /**
    * Set by onStreetViewUnavailable and kept for the same reason, so the message can appear on a
    * later switch to street view.
    */
   private boolean noStreetViewAvailable;

   /**
    * A missing key leaves that category unset, so onCreate can tell from the size whether anything
    * was restored.
    */
   private void restoreAmenities(Bundle savedInstanceState, String key, int category) {
      ArrayList<AmenityData> amenities = savedInstanceState.getParcelableArrayList(key);
      if (amenities != null) {
         cachedAmenities.put(category, amenities);
      }
   }

   /**
    * Called from onSaveInstanceState only when cachedAmenities is non-null; the list is copied
    * into a new ArrayList before being stored.
    */
   private void saveAmenities(Bundle outState, String key, int category) {
      outState.putParcelableArrayList(key, new ArrayList<>(cachedAmenities.get(category)));
   }

   /**
    * Shows or hides the inaccurate street view overlay and fades the toolbar background between
    * transparent and the overlay colour over 450 ms.
    */
   private void setStreetViewOverlayVisible(boolean visible) {

      final View background = findViewById(IdRes.toolbarBackground);
      final View overlay = findViewById(IdRes.inaccurateStreetViewOverlay);
      if (overlay != null && background != null) {

         int oldVisibility = overlay.getVisibility();
         overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
         // Animates only on a real change (GONE to shown, or VISIBLE to hidden), so repeated calls
         // with the same value do not replay the fade.
         if ( visible && oldVisibility == View.GONE || !visible && oldVisibility == View.VISIBLE) {
            int from = ContextCompat.getColor(this, visible ? android.R.color.transparent : ColorRes.overlayBackground);
            int to = ContextCompat.getColor(this, visible ? ColorRes.overlayBackground : android.R.color.transparent);
            ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            colorAnim.setDuration(450L);
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
               @Override
               public void onAnimationUpdate(ValueAnimator animator) {
                  background.setBackgroundColor((int) animator.getAnimatedValue());
               }
            });
            colorAnim.start();
         }
      }
   }

   /**
    * While street view is active, markers are redrawn on the map without being cleared first.
    */
   private void setMapType(int type) {
      mapFragment.setMapType(type);
      if (showStreetView) {
         updateAmenityMarkers(mapFragment, false);
      }
   }

   private void setNoStreetViewVisible(boolean visible) {
      View streetViewMessage = findViewById(IdRes.noStreetViewMessage);
      if (streetViewMessage != null) {
         streetViewMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * The street view container is hidden as INVISIBLE rather than GONE, so it keeps its layout
    * space while the map is shown.
    */
   private void setMapMode(boolean streetView) {
      findViewById(IdRes.mapContainer).setVisibility(streetView ? View.GONE : View.VISIBLE);
      findViewById(IdRes.streetViewContainer).setVisibility(streetView ? View.VISIBLE : View.INVISIBLE);

      // decide what else to show and hide based on if we are showing street view or not
      if (!streetView) {
         if (findViewById(IdRes.inaccurateStreetViewOverlay).getVisibility() == View.VISIBLE) {
            setStreetViewOverlayVisible(false);
         }
         setNoStreetViewVisible(false);
      }
      else if (streetViewInaccurate) {
         setStreetViewOverlayVisible(true);
      }
      else if (noStreetViewAvailable) {
         setNoStreetViewVisible(true);
      }

      showStreetView = streetView;
   }

   private void setupAmenityFilters() {

      // The second argument is the category index; it has to match the keys used by
      // cachedAmenities and the save and restore code in onCreate and onSaveInstanceState.
      setupAmenityToggle(findViewById(IdRes.amenityCoffeeButton), 0);
      setupAmenityToggle(findViewById(IdRes.amenityFoodButton), 1);
      setupAmenityToggle(findViewById(IdRes.amenityFunButton), 2);
      setupAmenityToggle(findViewById(IdRes.amenitySchoolsButton), 3);
      setupAmenityToggle(findViewById(IdRes.amenityShoppingButton), 4);
   }

   /**
    * The button's selected state starts from selectedAmenities, and its tag holds the category
    * index for the click handler.
    */
   private void setupAmenityToggle(final View button, int type) {

      button.setSelected(selectedAmenities.contains(type));
      button.setTag(type);

      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            boolean selected = !button.isSelected();
            button.setSelected(selected);
            if (selected) {
               selectedAmenities.add((int) button.getTag());
            }
            else {
               // getTag() returns an Object, so this calls remove(Object) and removes the Integer
               // value, not the element at that index; tag 3 removes the value 3 wherever it sits
               // in the list.
               selectedAmenities.remove(button.getTag());
            }
            // Toggling any category redraws the full marker set with old markers cleared.
            refreshAmenities(true);
         }
      });
   }

   /**
    * Gathers the amenities of every selected category into one list and hands it to the map
    * fragment, which is looked up by tag when f is null.
    */
   private void updateAmenityMarkers(Fragment f, boolean removePrevious) {
      if (cachedAmenities == null) {
         return;
      }

      List<AmenityData> amenities = new ArrayList<>();
      for (int type : selectedAmenities) {

         ArrayList<AmenityData> category = cachedAmenities.get(type);
         amenities.addAll(category);
         // Any selected category forces the old markers to be cleared, so a false removePrevious
         // only reaches showAmenities when nothing is selected; selected [0] with false still
         // clears.
         removePrevious = true;
      }

      if (f == null) {
         f = getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
      }
      // The instanceof check also skips the update when no fragment is registered under that tag.
      if (f instanceof MapFragment) {
         ((MapFragment)f).showAmenities(amenities, removePrevious);
      }
   }

   private void refreshAmenities(boolean removePrevious) {
      updateAmenityMarkers(null, removePrevious);
   }

   private void showAmenitiesError() {
      // The snackbar stays until acted on; Retry nulls the cache so loadAmenities will start a new
      // fetch.
      Snackbar.make(findViewById(IdRes.snackbarContainer), "Amenities Failed to Load", Snackbar.LENGTH_INDEFINITE)
         .setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               cachedAmenities = null;
               loadAmenities();
            }
         })
         .show();
   }

   /**
    * Fetches only while nothing is cached, so a resume after a successful or restored load does
    * not refetch. Success replaces the cache and draws markers; failure logs and shows the retry
    * snackbar.
    */
   private void loadAmenities() {
      if (cachedAmenities == null) {

         amenitiesLoader = new AmenitiesLoader(amenitiesUrl, new AmenitiesLoader.AmenitiesListener() {

            @Override
            public void onAmenitiesLoaded(SparseArray<ArrayList<AmenityData>> result) {
               cachedAmenities = result;
               refreshAmenities(false);
            }

            @Override
            public void onAmenitiesLoadFailed(Exception e) {
               Timber.e(e, "Unable to load amenities");
               showAmenitiesError();
            }
         });
         amenitiesLoader.execute();
      }
   }

   @Override
   public void onFarFromHome() {
      // The flag is kept even while the map is showing, so setMapMode can show the overlay on the
      // next switch to street view.
      streetViewInaccurate = true;
      if (showStreetView) {
         setStreetViewOverlayVisible(true);
      }
   }

   @Override
   public void onStreetViewUnavailable() {
      // Same pattern as onFarFromHome: remember now, show only while street view is active.
      noStreetViewAvailable = true;
      if (showStreetView) {
         setNoStreetViewVisible(true);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      P(true);
      super.onCreate(savedInstanceState);
      setContentView(ResourceIds.activityListingDetailsMap);

      Bundle args = getIntent().getExtras();
      HomeAnnotation annotation = args != null ? args.<HomeAnnotation> getParcelable("com.aldevex.ANNOTATION") : null;
      // Without the annotation extra, the activity shows an error and returns before any views or
      // fragments are set up.
      if (args == null || annotation == null) {
         showError("There was a problem with loading the property data. Please try again.", true);
         return;
      }

      boolean noStreetViewVisible = false;
      amenitiesUrl = args.getString("amenitiesUrl");

      // The caller's map type; on recreation it is replaced by the live fragment's type.
      int mapType = args.getInt("mapType");

      // On recreation the fragment manager has already restored both fragments, so the map
      // fragment is looked up by tag rather than added again.
      if (savedInstanceState != null) {

         selectedAmenities = savedInstanceState.getIntegerArrayList("stateSelectedAmenities");
         showStreetView = savedInstanceState.getBoolean("showStreetView");

         cachedAmenities = new SparseArray<>();
         restoreAmenities(savedInstanceState, "stateAmenityCoffee", 0);
         restoreAmenities(savedInstanceState, "stateAmenityFood", 1);
         restoreAmenities(savedInstanceState, "stateAmenityFun", 2);
         restoreAmenities(savedInstanceState, "stateAmenitySchools", 3);
         restoreAmenities(savedInstanceState, "stateAmenityShopping", 4);

         // An empty restore means amenities had not loaded before; setting the cache back to null
         // lets onResume's loadAmenities fetch them.
         if (cachedAmenities.size() == 0) {
            cachedAmenities = null;
         }

         mapFragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
         if (mapFragment != null) {
            mapType = mapFragment.getMapType();
         }
         // This saved visibility is applied at the end of onCreate, after the starting tab has
         // been chosen.
         noStreetViewVisible = savedInstanceState.getBoolean("stateNoStreetViewVisible", false);
         streetViewInaccurate = savedInstanceState.getBoolean("stateStreetViewInaccurate", false);
         noStreetViewAvailable = savedInstanceState.getBoolean("stateNoStreetViewAvailable", false);
      }
      else {
         showStreetView = args.getBoolean("showStreetView");
         selectedAmenities = new ArrayList<>();
         // New start: category 0 (coffee) is preselected when the caller asks for default
         // amenities.
         if (args.getBoolean("showDefaultAmenities")) {
            selectedAmenities.add(0);
         }

         mapFragment = MapFragment.newInstance(annotation);
         StreetViewFragment streetFragment = StreetViewFragment.newInstance(annotation);

         // Both fragments are added under their tags, which is how updateAmenityMarkers and the
         // restore path find the map fragment later.
         getSupportFragmentManager().beginTransaction()
            .add(IdRes.mapFragmentContainer, mapFragment, MapFragment.TAG)
            .add(IdRes.streetViewContainer, streetFragment, StreetViewFragment.TAG)
            .setPrimaryNavigationFragment(mapFragment)
            .commit();
      }

      // Boundaries from the extras are applied on both new and restored creation.
      final ArrayList boundaries = args.getParcelableArrayList("propertyBoundaries");
      if (boundaries != null) {
         mapFragment.setRegionPolygons(boundaries);
      }

      final Toolbar toolbar = (Toolbar)findViewById(IdRes.toolbar);
      setSupportActionBar(toolbar);
      if (getSupportActionBar() != null) {
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
      setTitle("");

      // Tapping the overlay only hides it; streetViewInaccurate stays true, so the next switch
      // into street view shows it again.
      findViewById(IdRes.inaccurateStreetViewOverlay).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View view) {
            setStreetViewOverlayVisible(false);
         }
      });

      setupAmenityFilters();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

         View content = findViewById(android.R.id.content);
         // Moves the toolbar below the status bar by adding the top inset to its margin and, in
         // landscape, also pads the map container. The listener removes itself after the first
         // call, so the inset is added only once.
         ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

               int height = insets.getSystemWindowInsetTop();

               LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)toolbar.getLayoutParams();
               params.topMargin += height;
               toolbar.setLayoutParams(params);

               if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                  View mapContainer = findViewById(IdRes.mapContainer);
                  int newTop = mapContainer.getPaddingTop() + height;
                  mapContainer.setPadding(mapContainer.getPaddingLeft(), newTop, mapContainer.getPaddingRight(), mapContainer.getPaddingBottom());
               }

               ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);
               return insets;
            }
         });
      }

      // Tab positions: 0 is the normal map, 1 is hybrid, 2 is street view. lastTabPosition makes
      // selecting the position already active do nothing.
      TabLayout tabs = (TabLayout)findViewById(IdRes.mapTabs);
      tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
         @Override
         public void onTabReselected(TabLayout.Tab g) {}

         @Override
         public void onTabSelected(TabLayout.Tab g) {
            switch (g.getPosition()) {

               case 0:
                  if (lastTabPosition != 0) {
                     setMapType(GoogleMap.MAP_TYPE_NORMAL);
                     setMapMode(false);
                     // After setMapMode(false), showStreetView is always false here, so markers
                     // are refreshed; when coming from street view, setMapType has already redrawn
                     // them once.
                     if (!showStreetView) {
                        refreshAmenities(false);
                     }
                  }
                  break;

               case 1:
                  if (lastTabPosition != 1) {
                     setMapType(GoogleMap.MAP_TYPE_HYBRID);
                     setMapMode(false);
                     if (!showStreetView) {
                        refreshAmenities(false);
                     }
                  }
                  break;

               case 2:
                  if (lastTabPosition != 2) {
                     setMapMode(true);
                  }
                  break;
            }

            // Recorded after the switch so the next selection compares against the previous tab.
            lastTabPosition = g.getPosition();
         }

         @Override
         public void onTabUnselected(TabLayout.Tab g) {}
      });

      // Picks the starting tab: street view if it was showing, otherwise the tab for mapType, with
      // any unknown type falling back to the normal map tab.
      TabLayout.Tab tab = null;
      if (showStreetView) {
         tab = tabs.getTabAt(2);
      }
      else {
         switch (mapType) {

            case GoogleMap.MAP_TYPE_NORMAL:
            default:
               tab = tabs.getTabAt(0);
               break;

            case GoogleMap.MAP_TYPE_HYBRID:
               tab = tabs.getTabAt(1);
               break;
         }
      }

      if (tab != null) {
         tab.select();
      }

      setNoStreetViewVisible(noStreetViewVisible);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Cancels the loader when the activity leaves the foreground; onResume starts another one if
      // the cache is still null.
      TaskUtils.cancelTask(amenitiesLoader, true);
   }

   @Override
   protected void onResume() {
      super.onResume();
      loadAmenities();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean("showStreetView", showStreetView);
      // Saves the message's actual visibility rather than the flag, because setMapMode(false)
      // hides the message while noStreetViewAvailable stays true.
      outState.putBoolean("stateNoStreetViewVisible", findViewById(IdRes.noStreetViewMessage).getVisibility() == View.VISIBLE);
      outState.putBoolean("stateNoStreetViewAvailable", noStreetViewAvailable);
      outState.putBoolean("stateStreetViewInaccurate", streetViewInaccurate);
      outState.putIntegerArrayList("stateSelectedAmenities", selectedAmenities);
      if (cachedAmenities != null) {
         saveAmenities(outState, "stateAmenityCoffee", 0);
         saveAmenities(outState, "stateAmenityFood", 1);
         saveAmenities(outState, "stateAmenityFun", 2);
         saveAmenities(outState, "stateAmenitySchools", 3);
         saveAmenities(outState, "stateAmenityShopping", 4);
      }
   }
}
