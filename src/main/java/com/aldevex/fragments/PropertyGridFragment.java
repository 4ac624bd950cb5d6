/*
 * Shows listing annotations in a RecyclerView grid whose column count moves between one, a compact
 * two and a maximum of three in portrait or four in landscape. Column changes go through
 * applyColumnCount, which updates the layout manager, adapter and toggle icon, then scrolls back
 * to the selection. Sorting runs in a background SortTask. startSort cancels any earlier task, and
 * the result is applied through setAnnotations, which keeps the selection and optionally the
 * scroll position. The layout manager, adapter and views exist only after onCreateView, so methods
 * that use them without a null check, such as setColumnCount and addAnnotation, need it to have
 * run first.
 */
package com.aldevex.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableIds;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.adapters.HsGridLayoutManager;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.adapters.animation.GridItemAnimator;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;
import com.aldevex.branding.TaskUtils;
import com.aldevex.util.ListingSorter;
import com.aldevex.util.ListingSwitcher;
import com.aldevex.util.SortUtil;

import java.util.List;

public class PropertyGridFragment extends BaseFragment {
	public static final String TAG = PropertyGridFragment.class.getSimpleName();
	
	/**
	 * Static, so shared by all instances. maxColumnCount is overwritten with 3 or 4 each time a
	 * view is created, and the column toggle alternates between it and compactColumnCount.
	 */
	protected static int compactColumnCount = 2;
	protected static int maxColumnCount = 4; //will get updated in oncreateview
	
	private RecyclerView recyclerView;
	protected HsGridLayoutManager layoutManager;
	protected PropertyRecyclerAdapter adapter;
	private ImageView columnToggleView;
	private Button sortButton;
	
	/**
	 * Helper to generate new instance
	 * 
	 * @param multiColumn true to use grid view, false for single column
	 * @return new instance
	 */
	public static PropertyGridFragment newInstance(boolean multiColumn) {
		// A single-column request stores columnCount 1. A grid request stores nothing, so
		// onCreateView falls back to the orientation's maximum.
		PropertyGridFragment fragment = new PropertyGridFragment();
        Bundle args = new Bundle();
		if (!multiColumn) {
			args.putInt("columnCount", 1);
		}
        fragment.setArguments(args);
        return fragment;
	}
	
	/**
	 * Inform adapter to refresh itself with new data
	 */
	public void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

    @Override
    public int getTabletThemeResId() {
        return IdRes.tabletTheme;
    }

    @Override
    public int getPhoneThemeResId() {
        return IdRes.phoneTheme;
    }

    /**
     * Does nothing when the count already matches the current span. The toggle is hidden in
     * single-column mode.
     */
    public void setColumnCount(int columnCount) {
		if (columnCount != layoutManager.getSpanCount()) {
			if (recyclerView != null) {
				// Stop any scroll currently in progress
				recyclerView.stopScroll();
			}

			setColumnToggleVisible(columnCount > 1);
			applyColumnCount(columnCount);
		}
	}

	/**
	 * Toggle between one and multi-column, depending on the parameter
	 * 
	 * @param multiColumn true for grid view, false for single column
	 */
	public void toggleColumnCount(boolean multiColumn) {
		setColumnCount(multiColumn ? maxColumnCount : 1);
	}

	public void clearSelection() {
		if (adapter != null) {
			adapter.setSelectedPosition(-1);
		}
	}
	
	/**
	 * A larger grid used in landscape, a smaller one otherwise
	 * 
	 * @return column count to show
	 */
	protected int getColumnCountForOrientation() {
		return ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 4 : 3); 
	}

	/**
	 * Determines if the annotation at a given position in the adapter is selected
	 * 
	 * @param position position in the list
	 * @return true if this item is currently selected
	 */
	public boolean isPositionSelected(int position) {
		return  ((adapter != null) && (adapter.isSelected(position)));

	}

	/**
	 * Scroll the list to the given annotation, and optionally make the item selected
	 * 
	 * @param annotation the annotation list should scroll to
	 * @param smoothScroll whether scroll should be animated
	 * @param shouldSelect true if item will be selected
	 */
	public void scrollToAnnotation(HomeAnnotation annotation, boolean smoothScroll, boolean shouldSelect) {
		// A position of -1 or one at or past the item count leaves the list untouched.
		final int pos = adapter.getPosition(annotation);
		if ((pos != -1) && (pos < adapter.getItemCount())) {
			if (smoothScroll) {
				recyclerView.smoothScrollToPosition(pos);	
			} else {
				recyclerView.scrollToPosition(pos);
			}
			
			if (shouldSelect && adapter != null) {
				adapter.setSelectedPosition(pos);
			}
		}
	}
	
	/**
	 * Applies a new set of annotations to the adapter, or clears it when the list is null.
	 * Retains current selection whenever possible
	 * @param annotations the list of annotations to show
	 * @param keepPosition whether scroll position should be retained
	 */
	public void setAnnotations(List<HomeAnnotation> annotations, boolean keepPosition) {
		if ((adapter != null) && (layoutManager != null)) {
			// Scroll position and selection are captured before the data is replaced so they can
			// be restored afterwards.
			final int scrollPos = layoutManager.findFirstVisibleItemPosition();
			final HomeAnnotation selected = adapter.getSelectedAnnotation();
			
			if (annotations == null) {
				adapter.clear();
			} else {
				adapter.setAnnotations(annotations);
			}
			
			// The selection is looked up by annotation rather than index, so it follows the item
			// to its new place after a sort; if the item is gone, no selection is set here.
			if (selected != null) {
				// if selected item is still in list, select it
				final int pos = adapter.getPosition(selected);
				if (pos >= 0) {
					adapter.setSelectedPosition(pos);
				}
			}
			
			// The restored index is the old first visible index, so after a re-sort a different
			// item may sit there.
			if (keepPosition) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sorter = ListingSorter.getInstance();
		// Retaining the instance keeps fields such as sorter and sortTask across configuration
		// changes, while onCreateView rebuilds the adapter and views.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceIds.propertyGrid, container, false);
		if (view != null) {
			// Example: in landscape maxColumnCount becomes 4. Arguments from newInstance(false)
			// then give 1 column, and arguments without columnCount give 4.
			int columnCount = getColumnCountForOrientation();
			maxColumnCount = columnCount;
			
			if (getArguments() != null) {
				columnCount = getArguments().getInt("columnCount", maxColumnCount);
			}
			
			layoutManager = new HsGridLayoutManager(getActivity(), columnCount);
			adapter = new PropertyRecyclerAdapter(getActivity());
			// Stable ids let RecyclerView match items across the notifyDataSetChanged calls that
			// applyColumnCount issues on each change.
			adapter.setHasStableIds(true);
			adapter.setMultiColumn((columnCount > 1));
			
			recyclerView = (RecyclerView) view.findViewById(IdRes.propertyRecyclerView);
			recyclerView.setHasFixedSize(true);
			recyclerView.setItemViewCacheSize(20);
			recyclerView.setDrawingCacheEnabled(true);
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setItemAnimator(new GridItemAnimator());
			
			RecyclerView.ItemAnimator anim = recyclerView.getItemAnimator();
			if (anim instanceof GridItemAnimator) {
				((GridItemAnimator) anim).setChangeAnimationsEnabled(false);
			}
			
			columnToggleView = (ImageView) view.findViewById(IdRes.columnToggle);
			if (columnToggleView != null) {
				columnToggleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Alternates between maximum and compact: in portrait, 3 goes to 2, and
						// any other count goes to 3. applyColumnCount is called directly, so the
						// toggle's visibility is unchanged.
						boolean showMaximum = (layoutManager.getSpanCount() == maxColumnCount);
						int columnCount = (showMaximum) ? compactColumnCount : maxColumnCount;
						applyColumnCount(columnCount);
					}
				});
			}
			
			sortButton = (Button) view.findViewById(IdRes.sortButton);
			if (sortButton != null) {
				sortButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Activity activity = getActivity();
						if (activity != null) {
							SortUtil.showSortMenu(activity, v);
						}
					}
				});
			}
			
			// On phones a recreated view is always single-column. On tablets the saved count is
			// used, unless it was the maximum, in which case the current maximum wins; for
			// example, a saved 3 in portrait restores as 4 after rotating to landscape.
			if (savedInstanceState != null) {
				int restoredColumnCount = 1;
				if (BaseApplication.isTablet()) {
					restoredColumnCount = savedInstanceState.getInt("columnCount");
					boolean isUsingMaximumColumnCount = savedInstanceState.getBoolean("isUsingMaximumColumnCount");
					if (isUsingMaximumColumnCount) {
						restoredColumnCount = maxColumnCount;
					}
				}
				
				applyColumnCount(restoredColumnCount);
				setColumnToggleVisible(restoredColumnCount != 1);
			}
			
			ViewGroup vg = (ViewGroup) view.findViewById(IdRes.propertyListContainer);
			if (vg != null) {
				// Shortens the change-disappearing animation of the list container to 50 ms.
				vg.getLayoutTransition().setDuration(LayoutTransition.CHANGE_DISAPPEARING, 50);
			}
			
			View v = view.findViewById(IdRes.mapLegend);
			if (v != null) {
    			// Long press and tap both post an Info map event. Only the long press passes the
    			// extra true flag, and only the tap is tracked in analytics.
    			v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						EventBusManager.post(new MraMapFragment.MapEvent(view, MraMapFragment.EventType.Info, true));
						return true;
					}
				});
    			
    			v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						EventBusManager.post(new MraMapFragment.MapEvent(view, MraMapFragment.EventType.Info));
						HsAnalytics.trackEvent("list", "open map legend");
					}
				});
			}
		}
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle toSave) {
		super.onSaveInstanceState(toSave);
		// Saving both the span and whether it equalled the maximum lets onCreateView map a saved
		// maximum to the new orientation's maximum.
		toSave.putInt("columnCount", layoutManager.getSpanCount());
		toSave.putBoolean("isUsingMaximumColumnCount", (maxColumnCount == layoutManager.getSpanCount()));		
	}
	
	public interface SortCallback {
		public void onSortComplete();
	}
	
	/**
	 * Sorts the given list off the main thread with the fragment's ListingSorter. The result is
	 * applied on the main thread, and only while the fragment is still added to an activity.
	 */
	class SortTask extends AsyncTask<SortField, Void, List<HomeAnnotation> > {
		private List<HomeAnnotation> annotations;
		private boolean keepScrollPosition;
		private SortCallback callback;
		
		public SortTask(List<HomeAnnotation> annotations, boolean keepScrollPosition, SortCallback callback) {
			this.annotations = annotations;
			this.keepScrollPosition = keepScrollPosition;
			this.callback = callback;
		}
		
		@Override
		protected List<HomeAnnotation>  doInBackground(SortField... params) {
			return sorter.sort(this.annotations, params[0]);
		}
		
		@Override
		protected void onPostExecute(List<HomeAnnotation>  result) {
			if ((getActivity() == null) || !isAdded()) {
				return;
			}
			
			setAnnotations(result, this.keepScrollPosition);
			// The label reads the current sort field, which startSort already recorded when the
			// task began.
			updateSortLabel(SortUtil.getCurrentSortField());
			
			if (this.callback != null) {
				this.callback.onSortComplete();
			}
		}
	}
	
	public void loadSorted(List<HomeAnnotation> annotations, SortField sortField, boolean keepScrollPosition, SortCallback callback) {
		startSort(annotations, sortField, keepScrollPosition, callback);
	}
	
	public void loadDefaultSorted(List<HomeAnnotation> annotations, boolean keepScrollPosition, SortCallback callback) {
		startSort(annotations, SortUtil.getCurrentSortField(), keepScrollPosition, callback);
	}
	
	protected void applyColumnCount(int columnCount) {
		// Clamps to the maximum: asking for 4 in portrait, where the maximum is 3, applies 3.
		// Animations are re-enabled only at 2 or the maximum; any other count leaves them as they
		// were.
		columnCount = (columnCount > maxColumnCount) ? maxColumnCount : columnCount;
		if ((columnCount == 2) || (columnCount == maxColumnCount)) {
			// Re-enable item animations once a known column count is reached
			setItemAnimationEnabled(true);
		}
		
		layoutManager.setSpanCount(columnCount);
		adapter.setColumnCount(columnCount, maxColumnCount);
		// A full refresh makes every visible item rebind after the adapter receives the new column
		// count.
		adapter.notifyDataSetChanged();
		updateColumnToggleIcon(columnCount);
		
		final HomeAnnotation selected = adapter.getSelectedAnnotation();
		if (selected != null) {
			// The scroll back to the selection is delayed 250 ms rather than run at once, and it
			// only scrolls, without changing the selection.
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollToAnnotation(selected, true, false);
				}
			}, 250);
		}
	}
	
	public void addAnnotation(HomeAnnotation annotation) {
		adapter.addAnnotation(annotation);
	}
	
	protected void setItemAnimationEnabled(boolean enabled) {
		RecyclerView.ItemAnimator anim = recyclerView.getItemAnimator();
		if ((anim != null) && (anim instanceof GridItemAnimator)) {
        	((GridItemAnimator) anim).setAnimationsEnabled(enabled);
		}
	}
	
	public void removeAnnotation(HomeAnnotation annotation) {
		adapter.removeAnnotation(annotation);
	}
	
	public void sortBy(SortField sortField) {
		List<HomeAnnotation> results;
		// With MLS switching on, all annotations are filtered by the switcher; otherwise the
		// adapter's current annotations are re-sorted. The scroll position is not kept.
		if (AppConfig.getInstance().getBoolean("mraMlsSwitchingEnabled")) {
			ListingSwitcher switcher = ListingSwitcher.getInstance();
			results = switcher.filterByMls(adapter.getAllAnnotations());
		} else {
			results = adapter.getAnnotations();
		}
		
		loadSorted(results, sortField, false, null);
	}

	protected void setColumnToggleVisible(boolean visible) {
		if (columnToggleView != null) {
			columnToggleView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	protected void updateColumnToggleIcon(int columnCount) {
		if (columnToggleView != null) {
			// Counts up to compactColumnCount, that is 1 or 2, show the compact icon, and larger
			// ones show the expanded icon.
			if (columnCount <= compactColumnCount) {
				columnToggleView.setImageResource(DrawableIds.columnToggleCompact);
			} else {
				columnToggleView.setImageResource(DrawableIds.columnToggleExpanded);
			}
		}
	}
	
	protected void updateSortLabel(SortField sortField) {
		if (sortButton != null) {
			String text = SortUtil.getSortLabel(getActivity(), sortField, true);
			sortButton.setText(text);
		} else {
			// Without a sort button in this layout, the adapter is asked to update its own label.
			adapter.updateSortLabel();
		}
	}
	
	protected SortTask sortTask;
	protected ListingSorter sorter;
	
	protected void startSort(List<HomeAnnotation> annotations, SortField sortField, boolean keepScrollPosition, SortCallback callback) {
		// A null field starts nothing and leaves any running task alone. Otherwise the earlier
		// task is cancelled so its result is not applied after the new one starts. The new field
		// is recorded as current right away, before the sort finishes.
		if (sortField == null) {
			return;
		} else {
			TaskUtils.cancelTask(sortTask, true);
		}
		
		this.sortTask = new SortTask(annotations, keepScrollPosition, callback);
		this.sortTask.execute(sortField);
		SortUtil.setCurrentSortField(sortField);
	}
}
