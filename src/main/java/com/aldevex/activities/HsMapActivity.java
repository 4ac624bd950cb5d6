/*
 * Map screen that runs first-launch handling once and, when a ready ChatReadyEvent arrives,
 * refreshes the menus and search fragment, records the user role, clears the map and list, and
 * reloads the search.
 */
package com.aldevex.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.aldevex.BaseApplication;
import com.aldevex.IdRes;
import com.aldevex.agent.AgentSettings;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.ChatReadyEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.SearchFragment;
import com.aldevex.startup.LaunchState;
import com.aldevex.views.NavigationMenuView;

public class HsMapActivity extends MapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onFirstLaunch runs only while LaunchState reports the first launch as not yet handled.
		if (!LaunchState.isFirstLaunchHandled()) {
			onFirstLaunch();
		}
	}

	public void onEventMainThread(ChatReadyEvent event) {
		// The break makes this run at most once. A not-ready event skips the refresh but is still
		// removed below.
		while (event.isReady()) {
			if (getContactMenuView() != null) {
				getContactMenuView().refresh();
			}

			NavigationMenuView navigationMenuView = (NavigationMenuView) findViewById(IdRes.navigationMenu);

			if (navigationMenuView != null) {
				navigationMenuView.refresh();
			}

			SearchFragment searchFragment =
				(SearchFragment) FragmentNavigator.findFragment(
					getSupportFragmentManager(),
					SearchFragment.TAG);

			if (searchFragment != null) {
				searchFragment.onSearchContextChange2();
			}

			if (!AgentSettings.isAgentApp()) {
				// The search id "search0" gives the role "listHubMember", and any other id,
				// including null, gives "idxMember".
				String role = "search0".equals(event.getSearchId()) ? "listHubMember" : "idxMember";
				SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
				editor.putString("role", role);
				editor.apply();

				HsAnalytics.refreshUserProperties();
				HsAnalytics.refreshRoleProperty();
			}

			if (getMapFragment() != null) {
				clearMarkers();
				getMapFragment().reloadMap();
				getMapFragment().clearPolygons();
				getMapFragment().setSelectedMarker(null);
			}

			if (getListFragment() != null) {
				getListFragment().setAnnotations(null, false);
			}

			updateCountLabel(-1, -1);
			reloadSearch();
			break;
		}

		// The sticky event is removed whether or not it was ready, so it is not delivered again to
		// a later subscriber.
		EventBusManager.removeStickyEvent(event);
	}
}
