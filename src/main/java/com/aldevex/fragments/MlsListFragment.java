/*
 * Lists MLS entries grouped under headings, narrows them with a search field and reports the entry
 * the user taps. On the first activity creation it looks up the device location, asking for
 * permission if needed. LoadMlsTask then fetches grouped lists for that position, or for 0,0 when
 * no position is known. The groups are flattened into MlsListAdapter, with the nearby group first,
 * and copied into allItems. Every text change runs applyFilter, which starts FilterMlsTask over
 * allItems and shows its result. The instance is retained across configuration changes, so its
 * fields, loaded data and task references are kept.
 */
package com.aldevex.fragments;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.apis.client.ApiClient;
import com.aldevex.branding.TaskUtils;
import com.aldevex.IdRes;
import com.aldevex.DimenIds;
import com.aldevex.DrawableIds;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.models.MLS;
import com.aldevex.util.LocationHelper;
import com.aldevex.util.PermissionUtil;
import com.aldevex.util.ViewHolderUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MlsListFragment extends BaseDialogFragment {
	public static final String TAG = MlsListFragment.class.getSimpleName();

	/**
	 * Set when the location-based load begins, so a retained instance does not load again when its
	 * activity is recreated.
	 */
	private boolean locationRequested;
	View progressView;
	View retryView;
	EditText searchField;
	MlsListAdapter resultAdapter;
	/**
	 * Full unfiltered list that every filter pass reads. Replaced by a copy of the adapter's items
	 * after each successful load.
	 */
	ArrayList<MLS> allItems;

	OnMlsSelectedListener selectionListener;
	private LocationHelper locationHelper;

	/**
	 * Cleared when a load completes; the retry button starts a load only while it is null.
	 */
	LoadMlsTask loadTask;
	FilterMlsTask filterTask;

	public interface OnMlsSelectedListener {
		public void onMlsSelected(MLS mlsInfo);
	}

	class LoadMlsTask extends AsyncTask<Double, Void, Map<String, ArrayList<MLS>>> {

		/**
		 * Expects latitude then longitude. With fewer than two values it returns null, which
		 * onPostExecute reports as a load error.
		 */
		@Override
		protected Map<String, ArrayList<MLS>> doInBackground(Double... params) {
			Map<String, ArrayList<MLS>> mlsList = null;

			if (params.length >= 2) {
				mlsList = ApiClient.getInstance().getMlsList(params[0], params[1]);
			}

			return mlsList;
		}

		/**
		 * Each group gets a heading entry at its start, built from its key, or "Nearby" for the
		 * "_nearby" key. The nearby group goes to the front of the adapter and the other groups
		 * are appended. Clearing the group lists afterwards leaves the adapter unaffected, because
		 * addAll copied the entries. allItems then snapshots the adapter, and applyFilter runs
		 * last so a keyword typed during the load still applies.
		 */
		@Override
		protected void onPostExecute(Map<String, ArrayList<MLS>> result) {
			if (progressView != null) {
				progressView.setVisibility(View.GONE);
			}

			if (result != null) {
				for (Map.Entry<String, ArrayList<MLS>> entry : result.entrySet()) {
					ArrayList<MLS> list = entry.getValue();
					if ("_nearby".equalsIgnoreCase(entry.getKey())) {
						list.add(0, new MLS("Nearby"));
						resultAdapter.addItems(list, true);
					} else {
						list.add(0, new MLS(entry.getKey()));
						resultAdapter.addItems(list, false);
					}

					list.clear();
				}

				allItems = new ArrayList<MLS>(resultAdapter.getItems());
				applyFilter();
			} else {
				showAlertDialog("We spotted an error", "There was a problem loading in the MLS list data. Reload the data to retry loading the MLS list data.", false);

				if (retryView != null) {
					retryView.setVisibility(View.VISIBLE);
				}
			}

			// Cleared on success and on failure, so the retry button can start another load.
			loadTask = null;
		}

		@Override
		protected void onPreExecute() {
			if (progressView != null) {
				progressView.setVisibility(View.VISIBLE);
			}

			if (retryView != null) {
				retryView.setVisibility(View.GONE);
			}
		}
	}

	class FilterMlsTask extends AsyncTask<String, Void, List<MLS>> {
		/**
		 * List captured at creation; the background pass reads only this list.
		 */
		private List<MLS> sourceItems;

		public FilterMlsTask(List<MLS> mls) {
			sourceItems = mls;
		}

		/**
		 * Expects the keyword already lower-cased, as applyFilter passes it. Entries with a null
		 * name and flagged items never match, and a null source gives an empty list. For example,
		 * keyword "bay" over heading A, "East Bay", heading B, "Metro" yields heading A and "East
		 * Bay". Heading B is dropped because no kept item has its group.
		 */
		@Override
		protected List<MLS> doInBackground(String... params) {
			List<MLS> results = new LinkedList<MLS>();
			Set<String> addedSections = new HashSet<String>();
			if (sourceItems != null) {
				for (MLS mls : sourceItems) {
					String name = mls.getName();
					int sectionId = mls.getId();
					// Headings are always kept; items only when unflagged and matching the keyword
					if (sectionId == -1 || (!mls.isFlagged() && name != null && name.toLowerCase().contains(params[0]))) {
						results.add(mls);
						if (sectionId != -1) {
							addedSections.add(mls.getGroup());
						}
					}
				}

				// Drop headings whose group has no matching items
				List<MLS> foo = new LinkedList<MLS>(results);
				for (MLS mls : results) {
					int sectionId = mls.getId();
					if (sectionId == -1 && !addedSections.contains(mls.getGroup())) {
						// remove deletes the first equal element from the copy, so the list being
						// iterated is never modified.
						foo.remove(mls);
					}
				}
				return foo;
			}

			return results;
		}

		@Override
		protected void onPostExecute(List<MLS> results) {
			showResults(results);
			filterTask = null;
		}

		/**
		 * After a cancel, onPostExecute does not run, so a superseded filter never overwrites
		 * newer results.
		 */
		@Override
		protected void onCancelled() {
			filterTask = null;
		}
	}

	/**
	 * The keyword must be non-empty and contain a word character. Input such as "  " or "--" shows
	 * the full list at once. Otherwise any running filter is cancelled before a new one starts on
	 * allItems with the lower-cased keyword.
	 */
	protected void applyFilter() {
		String keyword = searchField != null ? searchField.getText().toString() : "";

		if (!TextUtils.isEmpty(keyword) && String.valueOf(keyword).matches(".*\\w.*")) {
			if (filterTask != null) {
				filterTask.cancel(true);
			}
			filterTask = new FilterMlsTask(allItems);
			filterTask.execute(keyword.toLowerCase());
		} else {
			resultAdapter.setItems(allItems);
		}
	}

	public void setOnMlsSelectedListener(OnMlsSelectedListener listener) {
		selectionListener = listener;
	}

	public void hideProgress() {
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	}

	protected void showResults(List<MLS> results) {
		resultAdapter.setItems(results);
	}

	/**
	 * Runs the location lookup once per retained instance, and only if onCreate built a
	 * LocationHelper. The flag is set before getLocation, so a failure is not retried here. A
	 * PermissionDeniedException requests the missing permissions with request code 0, and the load
	 * then waits for onRequestPermissionsResult.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (locationHelper != null && !locationRequested) {
			// Rebuilt for the current activity, replacing the helper made in onCreate.
			locationHelper = new LocationHelper(getActivity());
			try {
				locationRequested = true;
				loadMlsList(locationHelper.getLocation());
			} catch (PermissionDeniedException pde) {
				String rationale = getString(ResourceIds2.locationPermissionMessage);
				PermissionUtil.requestPermissions(this, rationale, 0, pde.getNeededPermissions());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the loaded lists and task references outlive activity recreation.
		setRetainInstance(true);

		if (getActivity() != null) {
			locationHelper = new LocationHelper(getActivity());
		}
	}

	/**
	 * Cancels any running load before starting a new one; a null location sends 0,0.
	 */
	private void loadMlsList(Location location) {
		TaskUtils.cancelTask(loadTask, true);

		double latitude = 0;
		double longitude = 0;
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		loadTask = new LoadMlsTask();
		loadTask.execute(latitude, longitude);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0) {
			// If request is cancelled, the result arrays are empty.
			Location location = null;
			for (int grantResult : grantResults) {
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					try {
						if (locationHelper != null) {
							location = locationHelper.getLocation();
						}
					} catch (PermissionDeniedException pde) {
						;
					}
				}
			}

			loadMlsList(location);
		}

	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(ResourceIds.fragmentMlsList, container, false);

		if (v != null) {
			allItems = new ArrayList<MLS>();

			progressView = v.findViewById(IdRes.mlsListProgress);
			retryView = v.findViewById(IdRes.mlsListRetry);
			if (retryView != null) {
				retryView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retries with 0,0 without looking up the position again, and only when no
						// load is under way.
						if (loadTask == null) {
							loadTask = new LoadMlsTask();
							loadTask.execute(0d, 0d);
						}
					}
				});
			}

			ListView list = (ListView) v.findViewById(android.R.id.list);
			if (list != null) {
				resultAdapter = new MlsListAdapter(inflater);
				list.setAdapter(resultAdapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Only TYPE_ITEM rows reach the listener; taps on heading rows are
						// ignored.
						if (selectionListener != null) {
							int type = resultAdapter.getItemViewType(position);
							if (type == MlsListAdapter.TYPE_ITEM) {
								MLS mlsInfo = (MLS) resultAdapter.getItem(position);
								selectionListener.onMlsSelected(mlsInfo);
							}
						}
					}
				});
			}

			searchField = (EditText) v.findViewById(IdRes.mlsSearchField);
			if (searchField != null) {
				searchField.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						applyFilter();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}

			TextView headingText = (TextView) v.findViewById(IdRes.mlsListTitle);
			// The title shows only when the arguments hold "showTitle" set to true; a missing
			// bundle or key hides it.
			if (getArguments() != null && getArguments().containsKey("showTitle")) {
				if (getArguments().getBoolean("showTitle")) {
					headingText.setVisibility(View.VISIBLE);
				} else {
					headingText.setVisibility(View.GONE);
				}
			} else {
				headingText.setVisibility(View.GONE);
			}
		}

		return v;
	}

	/**
	 * getItemViewType assigns one of three row types. Entries with id -1 are headings: section
	 * headings when flagged, MLS headings otherwise. All other entries are items. getViewTypeCount
	 * returns 3 to match, so ListView only recycles a row into a position of the same type.
	 */
	class MlsListAdapter extends BaseAdapter {
		public static final int TYPE_MLS_HEADING = 0;
		public static final int TYPE_SECTION_HEADING = 1;
		public static final int TYPE_ITEM = 2;

		private int itemPadding;
		/**
		 * getItems exposes this list directly, while setItems replaces it with a copy of what it
		 * is given.
		 */
		private ArrayList<MLS> items;
		private LayoutInflater inflater;

		public MlsListAdapter(LayoutInflater inflaterParam) {
			inflater = inflaterParam;
			items = new ArrayList<MLS>();
			itemPadding = getResources().getDimensionPixelSize(DimenIds.mlsItemDrawablePadding);
		}

		/**
		 * With inFront the batch is inserted at index 0 in its own order, which is how the nearby
		 * group ends up first.
		 */
		public void addItems(List<MLS> results, boolean inFront) {
			if (inFront) {
				items.addAll(0, results);
			} else {
				items.addAll(results);
			}

			notifyDataSetChanged();
		}

		public List<MLS> getItems() {
			return items;
		}

		public void setItems(List<MLS> results) {
			items = new ArrayList<MLS>(results);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Every row reports id 0; taps are resolved by position instead.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			int viewType = TYPE_ITEM;
			MLS mlsItem = items.get(position);
			// A null entry falls back to the item type.
			if (mlsItem != null) {
				if (mlsItem.getId() == -1) {
					viewType = mlsItem.isFlagged() ? TYPE_SECTION_HEADING : TYPE_MLS_HEADING;
				}
			}

			return viewType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MLS mlsItem = items.get(position);
			int type = getItemViewType(position);

			// Inflates only when no view is recycled; because recycling matches types, a reused
			// view already has this type's layout.
			if (v == null) {
				switch (type) {
				case TYPE_MLS_HEADING:
					v = inflater.inflate(ResourceIds.listItemMlsHeading, parent, false);
					break;
				case TYPE_SECTION_HEADING:
					v = inflater.inflate(ResourceIds.listItemMlsSection, parent, false);
					break;
				case TYPE_ITEM:
					v = inflater.inflate(ResourceIds.listItemMls, parent, false);
				}
			}

			TextView text = (TextView) ViewHolderUtils.findView(v, android.R.id.text1);
			if (text != null) {
				// Headings show the group name. Items show their name with a flag icon when
				// flagged, and a drawable id of 0 clears any icon left on a recycled row.
				switch (type) {
				case TYPE_MLS_HEADING:
					text.setText(mlsItem.getGroup());
					break;
				case TYPE_SECTION_HEADING:
					text.setText(mlsItem.getGroup());
					break;
				case TYPE_ITEM:
					text.setCompoundDrawablesWithIntrinsicBounds(mlsItem.isFlagged() ? DrawableIds.icMlsFlag : 0, 0, 0, 0);
					text.setCompoundDrawablePadding(itemPadding);
					text.setText(mlsItem.getName());
					break;
				}
			}

			return v;
		}
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTabId() {
		return 0;
	}

}
