/*
 * Runs the search stored in the filter criteria while a dialog is shown; on success it copies the
 * results into the criteria, hands it to the target fragment and closes. A failed search switches
 * the dialog to an error message with an OK button, and that flag is saved so a recreated dialog
 * shows the error again instead of searching. The search lives between onStart and onStop:
 * stopping cancels and drops the task, so the next start begins a fresh search.
 */
package com.aldevex.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.search.SearchResult;
import com.aldevex.branding.SearchTask;

public class FilterDialogFragment extends DialogFragment
		implements DialogInterface.OnCancelListener {
	private SearchTask searchTask;
	private FilterCriteria criteria;
	private boolean showingError;
	private AlertDialog dialog;

	/**
	 * Implemented by the target fragment to receive the updated criteria.
	 */
	interface FilterListener {
		void onFilterApplied(FilterCriteria filterCriteria);
	}

	static FilterDialogFragment newInstance(FilterCriteria criteria) {
		FilterDialogFragment fragment = new FilterDialogFragment();
		Bundle args = new Bundle(1);
		args.putParcelable("filterCriteria", criteria);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Hides the progress view and cancel button and shows the OK button; any view or button the
	 * dialog lacks is skipped.
	 */
	private void showError() {		
		showingError = true;
		
		View loadingView = dialog.findViewById(R.id.filter_progress);
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		
		TextView messageView = (TextView) dialog.findViewById(R.id.filter_message);
		if (messageView != null) {
			messageView.setText(R.string.filter_search_error);
		}
		
		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (okButton != null) {
			okButton.setVisibility(View.VISIBLE);
			okButton.setText(R.string.filter_ok);
		}		
		
		Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (cancelButton != null) {
			cancelButton.setVisibility(View.GONE);
		}
	}

	private void startSearch() {
		MraSearchItem searchItem = criteria != null 
			? criteria.getSearchItem() : null;

		// With no criteria or no URL, no task is created and no result or error is ever delivered.
		if (searchItem != null && !TextUtils.isEmpty(searchItem.getUrl())) {
			searchTask = new SearchTask(new SearchTask.SearchListener() {
				@Override
				public void onCancelled() {}

				@Override
				public void onResult(SearchResult searchResult) {
					// Query items are replaced, not merged, and only when the result carries
					// polygon regions; otherwise the criteria is passed on unchanged.
					if (searchResult != null && searchResult.getPolygonRegions() != null) {
						criteria.getQueryItems().clear();
						if (searchResult.getQueryItems() != null) {
							criteria.getQueryItems().addAll(searchResult.getQueryItems());
						}

						criteria.setGeoJsonData(searchResult.getGeoJsonData());
						criteria.setMapPolygonRegions(searchResult.getPolygonRegions());
					}

					Fragment fragment = getTargetFragment();
					if (fragment instanceof FilterListener) {
						((FilterListener)fragment).onFilterApplied(criteria);
					}

					dismiss();
				}

				@Override
				public void onError(CharSequence errorMessage) {
					showError();
				}
			});
			searchTask.execute(new String[] { searchItem.getUrl() });
		}
	}
	
	private void cancelSearch() {
		if (searchTask != null && searchTask.isRunning()) {
			searchTask.cancel(true);
		}
		// Cleared even when the task had already finished, so onStart treats the next start as a
		// fresh search.
		searchTask = null;
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View contentView = inflater.inflate(R.layout.dialog_filter_search, null, false);

		dialog = new AlertDialog.Builder(getContext())
				.setView(contentView)
				.setNegativeButton(R.string.filter_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the cancel button through the same path as back-press
						// cancellation, stopping the search.
						FilterDialogFragment.this.onCancel(FilterDialogFragment.this.dialog);
					}})
				.create();
		dialog.setOnCancelListener(this);
		
		if (savedInstanceState != null) {
			// Only the error flag is restored here; the criteria comes back from the arguments in
			// onCreate.
			showingError = savedInstanceState.getBoolean("showError");
		}

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelSearch();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			criteria = args.getParcelable("filterCriteria");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("showError", showingError);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		//Resume error state or start searching
		if (showingError) {
			showError();
		} else if (searchTask == null) {
			startSearch();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelSearch();
	}
}
