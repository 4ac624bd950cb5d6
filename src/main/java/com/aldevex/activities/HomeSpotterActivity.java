/*
 * Hosts the augmented-reality camera fragment when the device has a rear camera and reports
 * navigation choices back to whoever started this activity. onCreate decides whether the fragment
 * exists: it adds a new one on a fresh start or finds the restored one by tag. Callbacks that use
 * the fragment check it for null first. A navigation choice, whether it arrives as a child
 * activity's result or as a navigation button event, is returned as a "navigationMenuButton" extra
 * with RESULT_OK, and the activity then finishes. Without a rear camera, onStart shows an error
 * dialog instead.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.aldevex.FilterCriteria;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds2;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.NavigationButtonEvent;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.HomeSpotterFragment;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.util.LocationHelper;
import com.aldevex.views.NavigationMenuView;

/**
 * Hosts the {@link HomeSpotterFragment}
 */
public class HomeSpotterActivity extends BaseActivity implements HomeSpotterFragment.HomeSpotterFragmentListener {
	/**
	 * Null when the activity is created without a rear camera, since no fragment is added then.
	 */
	private HomeSpotterFragment homeSpotterFragment;
	/**
	 * Set once in onCreate and read by onStart to decide whether the camera error dialog is shown.
	 */
	private boolean hasRearCamera;

	@Override
	public void onDismissRequested() {
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for request code 7 that carries data is relayed. Anything else
		// leaves this activity open.
		if ((resultCode != RESULT_OK) || (requestCode != 7) || (data == null)) {
			return;
		}

		NavigationMenuView.MenuButton menuButton = (NavigationMenuView.MenuButton) data.getSerializableExtra("navigationMenuButton");

		if (menuButton == null) {
			return;
		}

		// Uses the same extra key as onEvent(NavigationButtonEvent), so the caller receives both
		// kinds of navigation the same way.
		Intent resultData = new Intent();
		resultData.putExtra("navigationMenuButton", menuButton);
		setResult(RESULT_OK, resultData);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the fragment's overlay is not ready. With no fragment, back
		// behaves normally.
		if (homeSpotterFragment == null || homeSpotterFragment.isOverlayReady()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// Landscape keeps 0 and portrait gives 90. Any other orientation returns without touching
		// the fragment. The loop body always returns on its first pass.
		int infoPanelRotation = 0;

		while (true) {
			switch (orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					infoPanelRotation = 90;
					break;
				default:
					return;
			}

			if (homeSpotterFragment != null) {
				homeSpotterFragment.refreshNavigationMenu();
				homeSpotterFragment.setDeviceOrientation(infoPanelRotation);
			}

			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasRearCamera = HomeSpotterPreview.hasBackCamera();

		// The break makes this loop run at most once, so it acts as an if.
		while (hasRearCamera) {
			// On recreation the fragment manager has already re-added the fragment, so it is
			// looked up by TAG rather than added a second time.
			if (savedInstanceState == null) {
				homeSpotterFragment = new HomeSpotterFragment();

				// @formatter:off
				getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, homeSpotterFragment, HomeSpotterFragment.TAG)
					.commit();
				// @formatter:on
			} else {
				homeSpotterFragment = (HomeSpotterFragment) FragmentNavigator.findFragment(getSupportFragmentManager(), HomeSpotterFragment.TAG);
			}

			HsAnalytics.trackScreen(this, "augmented reality");
			break;
		}

		// The listener removes itself on its first call, so the bottom inset is applied once and
		// later inset changes are ignored. It returns the insets unchanged.
		if (Build.VERSION.SDK_INT >= 21) {
			// To get padding for navigation menu
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content),
				new OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
						int bottomInset = insets.getSystemWindowInsetBottom();
						NavigationMenuView navigationMenuView = (NavigationMenuView) findViewById(IdRes.navigationMenu);

						if (navigationMenuView != null) {
							navigationMenuView.setBottomInset(bottomInset);
						}

						// Update navigation menu only once
						ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);
						return insets;
					}
				});
		}
	}

	public void onEvent(VowAccountEvent event) {
		FilterCriteria filterCriteria = event.getCriteria();

		// Status 0 forwards non-null criteria to the fragment, status 1 shows an error dialog, and
		// any other status is ignored.
		switch (event.getStatus()) {
			case 0: {
				if (filterCriteria != null) {
					if (homeSpotterFragment != null) {
						homeSpotterFragment.setFilterCriteria(filterCriteria);
					}
				}
				return;
			}
			case 1: {
				showErrorDialog(getString(ResourceIds2.vowAccountErrorTitle),
					getString(ResourceIds2.vowAccountErrorMessage),
					false
				);
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		while (true) {
			// The first granted entry decides the outcome. Request code 0 hands the current
			// location to the fragment, and 4 restarts the preview. Both return, so they skip the
			// finish below.
			for (int grantResult : grantResults) {
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					if (requestCode == 0) {
						try {
							if (homeSpotterFragment != null) {
								Location location = new LocationHelper(this).getLocation();

								if (location != null) {
									homeSpotterFragment.onEvent(new LocationHelper.LocationEvent(location));
								}
							}
						} catch (PermissionDeniedException ignored) {
						}
						return;
					} else if (requestCode == 4) {
						if (homeSpotterFragment != null) {
							homeSpotterFragment.restartPreview();
						}
						return;
					}
				}
			}

			break;
		}

		// Reached with code 0 only when no entry was granted, including an empty grantResults
		// array, so the screen closes.
		if (requestCode == 0) {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Acts as an if because of the break.
		while (!hasRearCamera) {
			showErrorDialog("Camera Error",
				"We were unable to detect a rear-facing camera on your device. Unfortunately, the "
					+ getString(ResourceIds2.homeSpotterName)
					+ " feature requires a rear-facing camera.",
				true
			);
			break;
		}
	}

	public void onEvent(NavigationButtonEvent event) {
		// Pressing the HomeSpotter button leaves this activity open. Any other button is returned
		// to the caller.
		if (event.getMenuButton() != NavigationMenuView.MenuButton.HomeSpotter) {
			Intent resultData = new Intent();
			resultData.putExtra("navigationMenuButton", event.getMenuButton());
			setResult(RESULT_OK, resultData);
			finish();
		}
	}
}
