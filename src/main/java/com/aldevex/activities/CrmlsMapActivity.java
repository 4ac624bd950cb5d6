/*
 * Adds handling of the chat-ready event to the map screen: when chat is ready it refreshes the
 * contact menu, navigation menu and search fragment, stores a role for users who are not agents,
 * then clears the map and list and runs the search again. The event is removed from the sticky
 * store whether or not it was ready.
 */
package com.aldevex.activities;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.agent.AccountUtils;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.ChatReadyEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.SearchFragment;
import com.aldevex.views.NavigationMenuView;

public class CrmlsMapActivity extends MapActivity
{
	public void onEventMainThread( ChatReadyEvent event )
	{
		if ( event.isReady() )
		{
			if ( getContactMenuView() != null )
				getContactMenuView().refresh();

			NavigationMenuView navigationMenuView = (NavigationMenuView)findViewById( R.id.navigation_menu );
			if ( navigationMenuView != null )
				navigationMenuView.refresh();

			SearchFragment searchFragment = (SearchFragment)FragmentNavigator.findFragment( getSupportFragmentManager(), SearchFragment.TAG );
			if ( searchFragment != null ) searchFragment.onSearchContextChange2();

			if ( ! AccountUtils.isAgent() )
			{
				// Example: search id search0 stores listHubMember; any other id, null included,
				// stores idxMember.
				String role = "search0".equals( event.getSearchId() ) ? "listHubMember" : "idxMember";

				SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
				editor.putString( "role", role );
				editor.apply();

				// Both analytics refreshes run after the role has been written to preferences.
				HsAnalytics.refreshUserProperties();
				HsAnalytics.refreshRoleProperty();
			}

			// reset the map and list, then search again

			if ( getMapFragment() != null )
			{
				clearMarkers();
				getMapFragment().reloadMap();
				getMapFragment().clearPolygons();
				getMapFragment().setSelectedMarker( null );
			}

			if ( getListFragment() != null )
				getListFragment().setAnnotations( null, false );

			updateCountLabel( -1, - 1 );
			reloadSearch();
		}

		EventBusManager.removeStickyEvent( event );
	}
}
