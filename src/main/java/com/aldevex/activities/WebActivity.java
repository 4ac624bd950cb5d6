/*
 * Hosts one WebFragment in the layout's fragment container and registers itself as that fragment's
 * page listener, so each loaded page sets the screen title. Back presses go to the fragment first
 * and reach the activity only when the fragment does not handle them.
 */
package com.aldevex.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.fragments.WebFragment;

/** A web page (extra "com.aldevex.URL") in the app's web view, titled by the page. */
public class WebActivity extends BaseActivity implements WebFragment.PageListener {
	private WebFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.activityListingDetailsAction);
		setSupportActionBar((Toolbar) findViewById(IdRes.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// After a re-creation the fragment manager has already re-added the earlier fragment, so
		// it is looked up first; making a new one each time would stack a second page.
		fragment = (WebFragment) getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
		if (fragment == null) {
			fragment = WebFragment.newInstance(getIntent().getStringExtra("com.aldevex.URL"));
			getSupportFragmentManager().beginTransaction().add(IdRes.fragmentContainer, fragment).commit();
		}
		// Set on the found and the new fragment alike, so a re-created activity also gets the page
		// callbacks.
		fragment.setPageListener(this);
	}

	@Override
	public void onPageLoaded(String title, String url) {
		setTitle(title);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		// A false result from the fragment lets the default back handling close the activity.
		if (!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
