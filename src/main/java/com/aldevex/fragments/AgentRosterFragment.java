/*
 * Searches the agent roster and lists the results in a RecyclerView. Each query runs
 * MraClient.searchRosterAgents on a SearchTask, and its onPostExecute fills the adapter, toggles
 * the empty-text view and clears the search field's spinner. searchTask holds the current task,
 * and createDivider cancels it before a typed search starts. initialListLoaded, seeded from the
 * mraEmptyInitialAgentList flag, decides whether startSearch runs the unfiltered query. A
 * RosterAgent posted on the event bus while the fragment is resumed opens its detail screen. Saved
 * state keeps the query, the result count and whether a search was running, so a recreated view
 * can rerun it.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.adapters.RosterAgentAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.TaskUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.MraClient;
import com.aldevex.models.RosterAgent;
import com.aldevex.widgets.ProgressEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AgentRosterFragment extends BaseDialogFragment {
	public static final String TAG = AgentRosterFragment.class.getSimpleName();

	protected RosterAgentAdapter adapter;

	protected SearchTask searchTask;
	protected ProgressEditText searchField;
	protected String lastSearch;

	protected TextView emptyView;
	/**
	 * When the flag is on, startSearch skips the unfiltered query and the list stays empty until
	 * the user searches. Any successful search also sets this to true.
	 */
	protected boolean initialListLoaded = AppConfig.getInstance().isEnabled("mraEmptyInitialAgentList");

	/**
	 * Cancels and forgets any running task and hides the spinner. It needs searchField, which is
	 * assigned in createContentView.
	 */
	private void createDivider() {
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}

		searchField.showProgress(false);
	}

	/**
	 * Runs with no parameters, which SearchTask turns into the empty query, meaning the whole
	 * roster.
	 */
	private void startSearch() {
		if (!initialListLoaded) {
			TaskUtils.isRunning(searchTask, true);

			searchTask = new SearchTask();
			searchTask.execute();
		}
	}

	public static AgentRosterFragment newInstance() {
		AgentRosterFragment f = new AgentRosterFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getPhoneThemeResId() {
		return IdRes.agentRoster;
	}

	@Override
	public int getTabId() {
		return ResourceIds2.agentRosterTab;
	}

	/**
	 * Called after clearing a non-empty search. It empties the list, forgets lastSearch and
	 * re-reads the flag, so the whole roster reloads only when the flag is off.
	 */
	protected void resetSearch() {
		adapter.clearAgents();
		lastSearch = null;
		setEmptyVisible(false);
		initialListLoaded = AppConfig.getInstance().isEnabled("mraEmptyInitialAgentList");

		startSearch();
	}

	protected void setEmptyVisible(boolean isVisible) {
		if (emptyView != null) {
			emptyView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new RosterAgentAdapter(getActivity());
		if (savedInstanceState != null) {
			lastSearch = savedInstanceState.getString("lastSearch");
		}
	}

	/**
	 * Reached only between onResume and onPause, while this fragment is registered on the bus.
	 */
	public void onEvent(RosterAgent agent) {
		AgentDetailFragment agentDetailFragment = AgentDetailFragment.newInstance(agent);
		FragmentNavigator.showWithTransition(getFragmentManager(), agentDetailFragment);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusManager.unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBusManager.register(this);
	}

	/**
	 * lastSearch is saved from the field's current text and restored in onCreate. The count and
	 * running state let createContentView decide whether to search again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		if (adapter != null) {
			outBundle.putInt("agentCount", adapter.getAgents().size());
		}

		if (searchField != null) {
			outBundle.putString("lastSearch", searchField.getText().toString());
		}

		outBundle.putBoolean("isSearching", TaskUtils.isRunning(searchTask, false));
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}

	/**
	 * Restores ADJUST_PAN, undoing the ADJUST_RESIZE set in onStart, so the window resizes for the
	 * keyboard only while this screen is started.
	 */
	@Override
	public void onStop() {
		super.onStop();

		TaskUtils.isRunning(searchTask, true);

		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(ResourceIds.agentRosterLayout, container, false);
		if (rootView != null) {
			emptyView = (TextView) rootView.findViewById(IdRes.emptyText);

			searchField = (ProgressEditText) rootView.findViewById(IdRes.searchField);
			searchField.setSearchListener(new ProgressEditText.SearchListener() {
				@Override
				public void onClear() {
					createDivider();
					// The list is reset only if a real search had run; clearing a field that is
					// already empty just cancels the running task.
					if (!TextUtils.isEmpty(lastSearch)) {
						resetSearch();
					}
				}

				@Override
				public void onSearch(String searchValue) {
					// Empty input and repeats are ignored; for example, submitting "smith" twice
					// starts only one task.
					if (!TextUtils.isEmpty(searchValue) && !searchValue.equals(lastSearch)) {
						lastSearch = searchValue;
						createDivider();

						searchTask = new SearchTask();
						searchTask.execute(searchValue);
					}
				}
			});

			RecyclerView dataList = (RecyclerView) rootView.findViewById(IdRes.agentList);
			dataList.setLayoutManager(new LinearLayoutManager(getActivity()));
			dataList.setAdapter(adapter);

			// Trigger initial search OR repopulate adapter with last set of search results
			if (savedInstanceState == null) {
				startSearch();
			}
			else if (savedInstanceState.getBoolean("isSearching", false) ||
					savedInstanceState.getInt("agentCount") > 0) {
				searchTask = new SearchTask();
				searchTask.execute(lastSearch);
			}
		}

		return rootView;
	}

	class SearchTask extends AsyncTask<String, Void, Exception> {
		/**
		 * Starts as an empty list, so a cancelled or failed task never leaves results null.
		 */
		List<RosterAgent> results = new ArrayList<RosterAgent>();

		@Override
		protected Exception doInBackground(String... params) {
			try {
				MraClient client = new MraClient();
				// With no argument the query is empty, which is how startSearch asks for the full
				// roster.
				String query = params.length > 0 ? params[0] : "";
				results = client.searchRosterAgents(query);
			}
			catch (AldeVexException | IOException ex) {
				return ex;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception ex) {
			if (searchField != null) {
				searchField.showProgress(false);
			}

			if (ex == null) {
				if (adapter != null) {
					adapter.setAgents(results);
				}

				// The empty view appears for a null or empty result, and initialListLoaded then
				// stops startSearch from running the unfiltered query.
				setEmptyVisible(results == null || results.size() == 0);
				initialListLoaded = true;

				HsAnalytics.trackEvent("agent roster", "search agent roster");
			}
			else {
				showErrorMessage(ex.getMessage(), false);
			}
		}

		@Override
		protected void onPreExecute() {
			if (searchField != null) {
				searchField.showProgress(true);
			}
		}
	}
}
