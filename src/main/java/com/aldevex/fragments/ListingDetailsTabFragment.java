/*
 * Shows one listing-details tab as a scrolling stack of widget views, each followed by a divider.
 * The tab model arrives in the arguments and is saved again under the same key, together with the
 * scroll offset that the NestedScrollView listener keeps current. After each view creation, a
 * posted runnable reapplies that offset unless setScrollToTop asked once for the top.
 * attachCommuteTime binds the commute widget to its view once the view exists.
 */
package com.aldevex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.aldevex.BaseApplication;
import com.aldevex.DimenIds;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.CommuteTimeWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

public class ListingDetailsTabFragment extends BaseDialogFragment {
	public static final String TAG = ListingDetailsTabFragment.class.getSimpleName();

	ListingDetailsTab tab;
	/**
	 * One-shot request: the next posted restore scrolls to 0 and then clears it, so set it before
	 * that runnable runs.
	 */
	boolean scrollToTop;
	/**
	 * Last vertical scroll offset in pixels; scrolling to 840 stores 840, which is saved and
	 * reapplied after recreation.
	 */
	int scrollPosition;

	public static ListingDetailsTabFragment newInstance(ListingDetailsTab tab) {
		ListingDetailsTabFragment fragment = new ListingDetailsTabFragment();

		Bundle args = new Bundle();
		args.putParcelable("tab_widget", tab);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns the first non-null widget of the type, or null when there is no tab or no match.
	 */
	private ListingDetailsWidget findWidget(WidgetType type) {
		ListingDetailsWidget widget = null;
		if (tab != null) {
			for (ListingDetailsWidget candidate : tab.getWidgets()) {
				if (candidate != null && candidate.getType() == type) {
					widget = candidate;
					break;
				}
			}
		}
		return widget;
	}

	private View createDivider() {
		View view = new View(getActivity());
		// The divider spans the full width of the container.
		view.setBackgroundColor(Color.parseColor("#FFF7F7F7"));

		int height = (int) BaseApplication.getAppResources().getDimension(DimenIds.dividerHeight);
		LinearLayout.LayoutParams
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		view.setLayoutParams(layoutParams);

		return view;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTabId() {
		return 0;
	}

	public void setScrollToTop(boolean scrollToTop) {
		this.scrollToTop = scrollToTop;
	}

	/**
	 * Does nothing before the view exists, when the widget found is not a CommuteTimeWidget, or
	 * when the layout has no commute_time view.
	 */
	public void attachCommuteTime(WidgetType type) {
		if (getView() != null) {
			ListingDetailsWidget widget = findWidget(type);
			if (widget != null && widget instanceof CommuteTimeWidget) {
				View viewTravelTime = getView().findViewById(IdRes.commute_time);
				if (viewTravelTime != null) {
					((CommuteTimeWidget) widget).bind(viewTravelTime);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over the arguments so a recreated screen keeps its offset; a
		// fresh screen starts at 0.
		if (savedInstanceState != null) {
			tab = savedInstanceState.getParcelable("tab_widget");
			scrollPosition = savedInstanceState.getInt("scroll_position");
		} else if (getArguments() != null){
			tab = getArguments().getParcelable("tab_widget");
			scrollPosition = 0;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("tab_widget", tab);
		outState.putInt("scroll_position", scrollPosition);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
		final View root = inflater.inflate(ResourceIds.listingDetailsTabLayout, container, false);
		if (root != null) {
			ViewGroup listContainer = root.findViewById(IdRes.listing_details_widgets);

			if (listContainer != null && tab != null) {
				for (ListingDetailsWidget widget : tab.getWidgets()) {
					// Widgets that return no view are skipped together with their divider; every
					// other view, including the last, is followed by one.
					View view = widget.createView(inflater);
					if (view != null) {
						listContainer.addView(view);
						listContainer.addView(createDivider());
					}
				}
			}

			if (root instanceof NestedScrollView) {
				// Posted so the scroll runs after layout, when the content height that limits
				// scrollTo is known.
				root.post(new Runnable() {
					public void run() {
						root.scrollTo(0, scrollToTop ? 0 : scrollPosition);
						scrollToTop = false;
					}
				});
				((NestedScrollView) root).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
					@Override
					public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                                  int oldScrollX, int oldScrollY) {
						scrollPosition = scrollY;
					}
				});
			}
		}
		return root;
	}
}
