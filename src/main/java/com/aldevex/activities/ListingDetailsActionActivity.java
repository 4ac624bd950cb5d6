/*
 * Shows one listing-detail action, taken from the WidgetActionEvent in the intent's "widgetAction"
 * extra. It either shows a fragment inside this activity or hands off to another activity or a
 * Custom Tab and finishes. onCreate picks the theme, restores the saved title and fragment or
 * builds a new fragment through createFragment, and adds only newly built fragments. The current
 * fragment then supplies extra menu items and handles back and menu clicks. onSaveInstanceState
 * writes the "title" and "fragment" keys that onCreate reads back.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aldevex.BaseApplication;
import com.aldevex.ColorIds;
import com.aldevex.DimenIds;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.Styles;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.MortgageRequestFragment;
import com.aldevex.fragments.PdfViewerFragment;
import com.aldevex.fragments.WebFragment;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;

import timber.log.Timber;

public class ListingDetailsActionActivity extends BaseActivity implements WebFragment.PageListener {
	private BaseDialogFragment currentFragment;
	/**
	 * Set only for web pages opened in-app. While it is null, onPageLoaded skips tracking, and it
	 * is not restored after recreation.
	 */
	private String analyticsSource;

	/**
	 * Returns null after handing off to an activity or Custom Tab, for action types not handled
	 * here, and for widget types other than CommuteTime and MortgageCalc. In those cases onCreate
	 * adds no fragment.
	 */
	private BaseDialogFragment createFragment(WidgetActionEvent event) {
		while (true) {
			Action action = event.getAction();

			if (action != null) {
				if (action.getType() == 2) {
					Intent intent = new Intent(this, EditListingPhotosActivity.class);
					Bundle extras = new Bundle();
					extras.putString("editPhotoUrlConstant", action.getUrl().replace("photoupload://", ""));
					intent.putExtras(extras);
					startActivity(intent);
					finish();
				} else if (action.getType() == 4) {
					PdfViewerFragment fragment = PdfViewerFragment.newInstance(event.getUrl(), action.getTitle(), event.getListing());
					setTitle(action.getTitle());
					return fragment;
				} else if (action.getType() == 3) {
					// URLs containing the host domain load in WebFragment. Others open in a Custom
					// Tab, and this activity finishes whether the launch succeeds or throws.
					if (event.getUrl().contains(BaseApplication.getHostDomain())) {
						WebFragment fragment = WebFragment.newInstance(event.getUrl());
						String title = action.getTitle();

						if (TextUtils.isEmpty(title)) {
							setTitle(ResourceIds2.defaultWebTitle);
						} else {
							setTitle(title);
						}

						fragment.setPageListener(this);
						// A title that is a URL is reported as source "Other"
						analyticsSource = action.getTitle();
						if (analyticsSource != null && analyticsSource.matches("http://.*|https://.*"))
							analyticsSource = "Other";
						return fragment;
					} else {
						CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
						builder.setToolbarColor(ContextCompat.getColor(this, ColorIds.toolbarColor));
						builder.setShowTitle(true);

						try {
							CustomTabsIntent customTabsIntent = builder.build();
							customTabsIntent.launchUrl(this, Uri.parse(event.getUrl()));
							finish();
						} catch (Exception e) {
							Timber.w(e);
							finish();
						}
					}
				} else if (action.getType() == 7) {
					MortgageRequestFragment fragment = MortgageRequestFragment.newInstance(event.getListing());
					setTitle(fragment.getTitle());
					HsAnalytics.trackEvent("mortgage calculator", "open lead form", null, null, null, event.getListing());
					currentFragment = fragment;
					return currentFragment;
				}
			} else {
				switch (event.getWidgetType()) {
					case CommuteTime: {
						CommuteTimeFragment fragment = CommuteTimeFragment.createWithOptions(true, new CommuteTimeFragment.FragmentCallback() {
							@Override
							public void onDone(BaseDialogFragment fragment) {
								// Finishing the commute fragment goes through the normal back
								// handling.
								onBackPressed();
							}
						});
						setTitle(fragment.getTitle());
						return fragment;
					}
					case MortgageCalc: {
						MortgageCalculatorFragment fragment = MortgageCalculatorFragment.newInstance(event.getListing(), true);
						setTitle(fragment.getTitle());
						return fragment;
					}
					default:
						break;
				}
			}

			return null;
		}
	}

	/**
	 * Returns null when nothing was saved under "fragment". The page listener is not part of saved
	 * state, so it is re-attached to a restored WebFragment.
	 */
	private BaseDialogFragment restoreFragment(Bundle savedInstanceState) {
		Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState, "fragment");

		if (fragment == null) {
			return null;
		}

		BaseDialogFragment result = (BaseDialogFragment) fragment;

		while (true) {
			if (!(result instanceof WebFragment)) {
				return result;
			}

			((WebFragment) result).setPageListener(this);
			return result;
		}
	}

	/**
	 * The dialog theme is used only on tablets. There it applies when the intent requests it or
	 * the widget is MortgageCalc or CommuteTime.
	 */
	private boolean shouldUseDialogTheme(WidgetActionEvent actionEvent, boolean isDialogTheme) {
		return BaseApplication.isTablet()
			&& (isDialogTheme
				|| (actionEvent.getWidgetType() == WidgetType.MortgageCalc)
				|| (actionEvent.getWidgetType() == WidgetType.CommuteTime));
	}

	@Override
	public void onPageLoaded(String title, String url) {
		setTitle(title);

		if (analyticsSource != null)
			HsAnalytics.trackEvent("web integration", analyticsSource, url);
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance, and a true result means it consumed the back press.
		if ((currentFragment == null) || !currentFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		WidgetActionEvent actionEvent = getIntent().getParcelableExtra("widgetAction");
		boolean useDialogTheme = shouldUseDialogTheme(actionEvent, getIntent().getBooleanExtra("useDialogTheme", false));

		// The theme must be set before super.onCreate for it to apply to the window.
		if (!useDialogTheme) {
			setTheme(Styles.fullScreenTheme);
			if (Build.VERSION.SDK_INT >= 26) {
				setLightNavigationBar(true);
			}
		}

		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.activityListingDetailsAction);

		if (useDialogTheme) {
			// For example, with a 600px max width on an 800px screen, b is 760 and the minimum is
			// 600. A negative layout constant such as MATCH_PARENT loses to it, so the width
			// becomes 600px.
			int a = getResources().getDimensionPixelSize(DimenIds.dialogMaxWidth);
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			int b = (int) (screenWidth * 0.95);
			WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
			windowLayoutParams.width = Math.max(windowLayoutParams.width, Math.min(a, b));
			getWindow().setAttributes(windowLayoutParams);
		} else if (Build.VERSION.SDK_INT >= 21) {
			setStatusBarColor(getWindow().getStatusBarColor());
		}

		Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);

			while (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				break;
			}
		}

		boolean addFragment = false;

		if (savedInstanceState != null) {
			String title = savedInstanceState.getString("title");

			if (!TextUtils.isEmpty(title)) {
				setTitle(title);
			}

			currentFragment = restoreFragment(savedInstanceState);
		}

		// A new fragment is built only when none was restored. addFragment keeps restored
		// fragments from being added twice.
		if (currentFragment == null) {
			currentFragment = createFragment(actionEvent);
			addFragment = true;
		}

		while (currentFragment != null) {
			// Rebuilds the options menu so that onCreateOptionsMenu runs again with
			// currentFragment set and inflates its extra items.
			if (currentFragment.getExtraMenuResId() != 0) {
				// Create the toolbar menu items that the fragment added
				invalidateOptionsMenu();
			}

			if (addFragment) {
				// @formatter:off
				getSupportFragmentManager().beginTransaction()
					.add(IdRes.fragmentContainer, currentFragment, currentFragment.getScreenTitle())
					.commit();
				// @formatter:on
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		while (currentFragment != null) {
			if (currentFragment.getExtraMenuResId() != 0) {
				getMenuInflater().inflate(currentFragment.getExtraMenuResId(), menu);
			}
			break;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// popBackStackImmediate returns false when nothing was popped, and only then does Up
			// finish the activity. The loop runs once.
			while (!getSupportFragmentManager().popBackStackImmediate()) {
				finish();
				break;
			}
			return true;
		}

		// Other items go to the current fragment, and without one they are reported as unhandled.
		return (currentFragment != null) && currentFragment.onMenuItemClicked(item);
	}

	@Override
	public void onSaveInstanceState(Bundle output) {
		super.onSaveInstanceState(output);

		output.putString("title", (String) getTitle());

		if (currentFragment != null) {
			getSupportFragmentManager().putFragment(output, "fragment", currentFragment);
		}
	}
}
