/*
 * Shows the homes grouped under one clustered map annotation as a non-cancelable dialog list.
 * newInstance stores the HomeAnnotation as a parcelable argument. loadAnnotations reads it back
 * and expands its clustered annotations into a fresh list for PropertyRecyclerAdapter, and
 * refreshList repeats that. addAnnotation and removeAnnotation edit the adapter directly, so they
 * and refreshList need createContentView to have built the adapter first.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.adapters.WrapLinearLayoutManager;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class PropertyListDialogFragment extends BaseDialogFragment {
	public static final String TAG = PropertyListDialogFragment.class.getSimpleName();

	private PropertyRecyclerAdapter adapter;

	/**
	 * Returns an empty list when there are no arguments or no stored annotation.
	 */
	private List<HomeAnnotation> loadAnnotations() {
		List<HomeAnnotation> searchResults = new ArrayList<>();
		if (this.getArguments() != null) {
			HomeAnnotation clusteredAnnotation = this.getArguments().getParcelable("annotation");
			if (clusteredAnnotation != null) {
				searchResults.addAll(clusteredAnnotation.getClusteredAnnotations());
			}
		}

		return searchResults;
	}

	public static PropertyListDialogFragment newInstance(HomeAnnotation clusteredAnnotation) {
		PropertyListDialogFragment f = new PropertyListDialogFragment();
		// A freshly constructed fragment has no arguments yet, so a new Bundle is created here.
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
		}

		args.putParcelable("annotation", clusteredAnnotation);
		f.setArguments(args);
		return f;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTabId() {
		return ResourceIds2.propertyListTab;
	}

	public void refreshList() {
		adapter.setAnnotations(loadAnnotations());
	}

	public void addAnnotation(HomeAnnotation home) {
		adapter.addAnnotation(home);
	}

	public void removeAnnotation(HomeAnnotation home) {
		adapter.removeAnnotation(home);
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	/**
	 * On phones the width is 92.5% of the screen, for example 1080 px becomes 999 px. On tablets
	 * it is a fixed 324 dp, for example 648 px at density 2.0. The height wraps the content.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (getDialog() != null && getDialog().getWindow() != null) {
			double percent = 0.925;

			int width = getResources().getDisplayMetrics().widthPixels;
			width = (int) (width * percent);

			float dimension = 324.0f;
			float density = getResources().getDisplayMetrics().density;
			dimension = dimension * density;

			width = (int) (!BaseApplication.isTablet() ? width : dimension);
			getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(ResourceIds.propertyListLayout, container, false);
		// The adapter is built only when an activity is attached; otherwise it stays null.
		if (rootView != null && getActivity() != null) {
			adapter = new PropertyRecyclerAdapter(getActivity(), false, true);
			adapter.setAnnotations(loadAnnotations());

			RecyclerView recyclerView = (RecyclerView) rootView.findViewById(IdRes.propertyList);
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
			recyclerView.setHasFixedSize(true);
		}

		return rootView;
	}
}
