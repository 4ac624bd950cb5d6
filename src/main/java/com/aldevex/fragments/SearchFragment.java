/*
 * Runs a search filter drawer: a text field that fetches server suggestions, config-driven
 * sections of criteria rows, and search, save and reset controls, all editing one working
 * FilterCriteria held in criteria. Section and field bundles from AppConfig are resolved against
 * their condition lists and turned into ListViews whose generated ids start at 1000. Those
 * ListViews are filled with SearchRow objects kept in sectionRows under the same ids. Most picker
 * results are applied to a copy of the criteria, checked for VOW agreement, then committed and
 * shown in the row. previousCriteria holds a snapshot that supplies fallback values when defaults
 * are reapplied. Searches are posted on the event bus as SearchEvent objects, and VowAccountEvent
 * results are received from the bus between onResume and onPause.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenIds;
import com.aldevex.DrawableIds;
import com.aldevex.FilterCriteria;
import com.aldevex.IdRes;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.adapters.SearchCriteriaAdapter;
import com.aldevex.adapters.SearchSuggestionAdapter;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.client.ApiClient;
import com.aldevex.auth.AuthUtils;
import com.aldevex.branding.GeocodeTask;
import com.aldevex.branding.SearchTask;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MessageEvent;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.models.SearchRow;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.RegionQueryItem;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.search.SearchCriteriaRowType;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SearchResult;
import com.aldevex.search.WidgetType;
import com.aldevex.session.DeviceInfo;
import com.aldevex.agent.AccountUtils;
import com.aldevex.util.DeviceUtils;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ListingSwitcher;
import com.aldevex.util.MlsNumberValidator;
import com.aldevex.util.SearchPolicy;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.ProgressEditText;
import com.aldevex.widgets.TextLinkSpan;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class SearchFragment extends BaseDialogFragment implements SearchCriteriaAdapter.RowListener {
	/**
	 * Also returned as the screen title.
	 */
	public static final String TAG = SearchFragment.class.getSimpleName();
	/**
	 * Bundle key under which the working criteria are saved and restored across recreation.
	 */
	private final static String FILTER_CRITERIA = "com.aldevex.FILTER_CRITERIA";
	private static final String SUGGESTION_LIST_VISIBILITY = "suggestionListVisible";

	protected View rootView;
	protected ProgressEditText searchText;
	/**
	 * While true, text written into searchText does not start a suggestion query;
	 * onSuggestionSelected sets it for the span in which it rewrites the field.
	 */
	protected boolean suppressTextWatch;
	protected ProgressButton searchButton;
	protected Button saveSearchButton;
	/**
	 * Working criteria edited by every row and suggestion; edits that need VOW agreement replace
	 * it wholesale with an approved copy.
	 */
	protected FilterCriteria criteria;
	/**
	 * Snapshot taken before a suggestion is applied and on restore; applyDefaultValue reads
	 * fallback values from it.
	 */
	protected FilterCriteria previousCriteria;
	protected View searchHeader;
	protected AppConfig config;
	/**
	 * Row lists keyed by the generated ListView id of their section, rebuilt by rebuildSearchList
	 * and read by click handlers at click time.
	 */
	protected SparseArray<ArrayList<SearchRow>> sectionRows;
	/**
	 * Lower-cased section name mapped to the ListView id made for it by createSectionViews.
	 */
	protected HashMap<String, Integer> sectionIds;
	protected ListView suggestionList;
	/**
	 * Set in onCreate only when the config has a non-empty searchSuggestionsUrl.
	 */
	protected boolean suggestionsEnabled = false;
	/**
	 * True while a chosen result is displayed in the field; updateSearchState sets it to its
	 * showResults argument. geocodeLocation does nothing while it is set, and clearSearchFocus
	 * keeps the field text.
	 */
	protected boolean centerAtSearch;
	protected SuggestionTask queryTask;
	protected GeocodeTask geocodeTask;
	protected SearchTask boundedTask;

	protected SearchSuggestionAdapter suggestionAdapter;
	/**
	 * Names of every field some condition has referred to; a change to one of them rebuilds all
	 * rows, since other rows' visibility and values may depend on it.
	 */
	protected List<String> conditionFields = new ArrayList<String>();
	/**
	 * Text labels per field name, plus "option"-prefixed entries written by resetFilters.
	 */
	protected Map<String, String> fieldLabels = new HashMap<String, String>();
	/**
	 * Keyboard height last passed to setSuggestionOffset, 0 when no keyboard is assumed.
	 */
	protected int keyboardOffset;
	/**
	 * Height of the suggestion list measured at its first layout, before any keyboard resizing.
	 */
	protected int suggestionListHeight;
	/**
	 * This and the next two fields record the row that opened the current picker, so the picker's
	 * listener can be rebound after recreation.
	 */
	int savedListViewId;
	int savedIndex;
	Bundle savedFieldParams;

	/**
	 * The search field may only take focus while the drawer is open; pendingFocus remembers a
	 * focus request made before that.
	 */
	boolean drawerOpen = false;
	boolean pendingFocus = false;

	/**
	 * Event posted on the bus to request a search; its criteria are null for the fromHome form.
	 */
	public static class SearchEvent {
		private FilterCriteria criteria;
		private boolean clearFilters;
		private boolean refresh;
		private boolean fromHome;
		private HomeOptions.SearchItem searchItem;

		/**
		 * Leaves criteria, item and both flags unset; used for listing items that only need the
		 * host to react.
		 */
		public SearchEvent(boolean fromHome) {
			this.fromHome = fromHome;
		}

		public FilterCriteria getSearchCriteria() {
			return criteria;
		}

		public HomeOptions.SearchItem getSearchItem() { return searchItem; }

		public boolean isFromHome() {
			return fromHome;
		}

		public boolean isRefresh() {
			return refresh;
		}

		public boolean isClearFilters() {
			return clearFilters;
		}

		/**
		 * A search tied to a suggestion type, never a clear or refresh.
		 */
		public SearchEvent(FilterCriteria criteria, HomeOptions.SearchItem searchItem) {
			this(criteria, false, false, searchItem);
		}

		/**
		 * Same as the four-argument form with no search item.
		 */
		public SearchEvent(FilterCriteria criteria, boolean clearFilters, boolean refresh) {
			this(criteria,clearFilters,refresh, null);
		}

		public SearchEvent(FilterCriteria criteria, boolean clearFilters, boolean refresh, HomeOptions.SearchItem searchItem) {
			this.criteria = criteria;
			this.clearFilters = clearFilters;
			this.refresh = refresh;
			this.searchItem = searchItem;
		}
	}

	public SearchFragment() {

		// Set in the constructor so the base class sees it before any lifecycle callback.
		setAlertDialogMode(false);
	}

	public FilterCriteria getCriteria() {
		return criteria;
	}

	/**
	 * Recreates the section views (clearFilters false), then setCriteria with an empty
	 * FilterCriteria rebuilds the rows again with clearFilters true and reruns runInitialSearch on
	 * the new criteria.
	 */
	public void onSearchContextChange2() {
		Timber.d("onSearchContextChange() was called");
		rebuildSearchRows(false);
		FilterCriteria f2 = new FilterCriteria();
		setCriteria(f2);
	}

	public boolean isSearchFocused() {
		return ((searchText != null) && searchText.hasFocus());
	}

	public void clearSearchFocus() {
		if (null != searchText) {
			searchText.clearFocus();

			// The text is kept while a result is being shown, so its title stays visible; it is
			// wiped only in suggestion mode while editing.
			if (suggestionsEnabled && !centerAtSearch) {
				searchText.setText("");
			}
		}
	}

	@Override
	public int getTabId() {
		return StringIds.search_tab_title;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTabletThemeResId() {
		return IdRes.search_criteria;
	}

	@Override
	public int getPhoneThemeResId() {
		return IdRes.search_criteria;
	}

	@Override
	public boolean isCancelable() {
		return false;
	}

	public void clearSuggestions() {
		if (null != suggestionAdapter) {
			suggestionAdapter.clear();
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = false;

		// Back is consumed only to take focus off the search field; otherwise false lets the host
		// handle it.
		if (isSearchFocused()) {
			clearSearchFocus();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = AppConfig.getInstance();
		// An empty or missing URL turns off suggestion fetching, the IME suggestion search and
		// runInitialSearch.
		suggestionsEnabled = !TextUtils.isEmpty(config.getString("searchSuggestionsUrl"));

		// The saved bundle must hold criteria, since createCopy is called on it directly; the
		// snapshot made here is what restoreDialogCallbacks copies back into criteria.
		if (savedInstanceState != null) {
			criteria = savedInstanceState.getParcelable(FILTER_CRITERIA);
			previousCriteria = criteria.createCopy();
		} else {
			loadSavedCriteria();
		}
	}

	public void onEvent(VowAccountEvent e) {
		FilterCriteria criteria = e.getCriteria();

		// Status 0 applies the criteria carried by the event, 1 shows the canceled dialog, and any
		// other status is ignored.
		switch (e.getStatus()) {
		case 0:
			if (null != criteria) {
				setCriteria(criteria);
			}
			break;
		case 1:
			showAlertDialog(getString(StringIds.vow_canceled_title), getString(StringIds.vow_canceled_message), false);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with register in onResume, so VowAccountEvent is only received while the fragment
		// is resumed.
		EventBusManager.unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBusManager.register(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Besides the criteria, the row that opened a picker is saved so restoreDialogCallbacks
		// can reconnect the picker still on screen to that row.
		outState.putParcelable(FILTER_CRITERIA, criteria);
		outState.putInt("listViewId", savedListViewId);
		outState.putInt("index", savedIndex);
		outState.putBundle("searchFieldParams",savedFieldParams);
		outState.putBoolean(SUGGESTION_LIST_VISIBILITY, (suggestionList != null) && (suggestionList.getVisibility() == View.VISIBLE));
		outState.putBoolean("drawerOpen", drawerOpen);
	}

	@Override
	public void onStart() {
		super.onStart();

		// show EULA link
		showEulaLink();
		// Save button visibility is re-evaluated on every start, since SearchPolicy decides it
		// outside this class.
		updateSaveButtonVisibility();
	}

	/**
	 * Folds a later matching condition bundle into the already resolved params: plain keys are
	 * overwritten by fromBundle, but option lists and default value lists become unions and
	 * isHidden becomes the AND of both. Example: target defaults [A, B] hidden true, source
	 * defaults [B, C] hidden false gives [A, B, C] and hidden false; a missing isHidden reads as
	 * false.
	 */
	private void mergeBundles(Bundle fromBundle, Bundle toBundle) {
		if (null == fromBundle) {
			return;
		}
		// All four values are read before putAll, which would otherwise replace the target's
		// option list, defaults and hidden flag with the source's.
		OptionList fromOptions = fromBundle.getParcelable("optionList");
		OptionList toOptions = toBundle.getParcelable("optionList");
		ArrayList<String> fromDefault = fromBundle.getStringArrayList("defaultValueList");
		ArrayList<String> toDefault = toBundle.getStringArrayList("defaultValueList");
		boolean fromIsHidden = fromBundle.getBoolean("isHidden");
		boolean toIsHidden = toBundle.getBoolean("isHidden");

		// process the "final" condition params using union of the condition sets
		toBundle.putAll(fromBundle);

		// union of Options
		if ((null != fromOptions) && (null != toOptions)) {
			OptionList options = new OptionList(toOptions);

			options.merge(fromOptions);
			toBundle.putParcelable("optionList", options);
		}

		// union of default values
		if ((null != fromDefault) && (null != toDefault)) {
			// Keeps the target's order and appends only the source values it lacks.
			ArrayList<String> resultList = new ArrayList<String>(toDefault);

			for (String value : fromDefault) {
				if (!resultList.contains(value)) {
					resultList.add(value);
				}
			}
			toBundle.putStringArrayList("defaultValueList", resultList);
		}

		// "AND" the isHidden attribute so that the result is hidden true only if both sets are hidden.
		toBundle.putBoolean("isHidden", fromIsHidden & toIsHidden);
	}

	/**
	 * Order matters: the search field and suggestion adapter must exist before the clear button,
	 * which dereferences searchText, and before restoreDialogCallbacks replays a suggestion;
	 * runInitialSearch runs last so it sees restored criteria.
	 */
	protected void initViews(Bundle savedInstanceState) {
		// Ids always start at 1000, the same base that rebuildSearchRows uses, so row ids saved
		// before a restore still match.
		int nextViewId = 1000;

		rebuildSearchList(false, nextViewId);
		setupSearchField();

		boolean suggestionsVisible = (savedInstanceState != null) && savedInstanceState.getBoolean(SUGGESTION_LIST_VISIBILITY);

		setupSuggestions(suggestionsVisible);

		// Focus changes normally attach the keyboard listener; a list that was open before
		// recreation needs it attached here because no focus event will arrive.
		if (suggestionsVisible) {
			suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
		}
		setupClearButton();
		setupSearchButton();
        setupSaveButton();
		setupResetRow();
		restoreDialogCallbacks(savedInstanceState);
		runInitialSearch();
	}

	/**
	 * Runs only on recreation. Resets criteria from the onCreate snapshot, replays the selected
	 * suggestion, rebinds the listener of any picker left on screen under the shared
	 * "optionFragmentDialog" tag to the saved row, and reopens the drawer if it was open.
	 */
	private void restoreDialogCallbacks(Bundle bundle) {
		if (bundle != null) {
			criteria = previousCriteria.createCopy();
			MraSearchItem oldSearchItem = criteria.getSearchItem();

			if (null != oldSearchItem) {
				// A null view is accepted because onSuggestionSelected only forwards it; the
				// replay reruns the item's branch, including any search it posts.
				onSuggestionSelected(null, oldSearchItem);
			}
			FragmentManager fm = getFragmentManager();
			Fragment dialogFragment = fm.findFragmentByTag("optionFragmentDialog");

			// Missing keys read as 0 and null, which only matter if a picker dialog is actually
			// found.
			final int listViewId = bundle.getInt("listViewId");
			final int index = bundle.getInt("index");
			final Bundle fieldParams = bundle.getBundle("searchFieldParams");

			if (null != dialogFragment) {
				if (dialogFragment instanceof OptionSelectDialogFragment) {
					OptionSelectDialogFragment f = (OptionSelectDialogFragment)dialogFragment;

					f.setListener(new OptionSelectDialogFragment.OnSelectionListener() {
						public void onSelection(OptionSelectDialogFragment fragment, List<OptionItem> selectedItems) {
							applyOptionValuesAt(fieldParams, selectedItems, listViewId, index);
						}
					});
				} else if (dialogFragment instanceof RangeSpinnerFragment) {
					RangeSpinnerFragment f = (RangeSpinnerFragment)dialogFragment;

					f.setListener(new RangeSpinnerFragment.OnRangeSelectedListener() {
						public void onRangeSelected(RangeSpinnerFragment fragment, RangeValue rangeValue) {
							applyRangeValue(fieldParams, rangeValue, listViewId, index);
						}
					});
				} else if (dialogFragment instanceof DatePickerDialogFragment) {
					DatePickerDialogFragment f = (DatePickerDialogFragment)dialogFragment;

					f.setListener(new DatePickerDialogFragment.DateSetListener() {
						public void onDateSet(DatePickerDialogFragment dialog, Calendar calendar) {
							applyDateValue(fieldParams, calendar, listViewId, index);
						}
					});
				}
			}
			boolean isDrawerOpen = bundle.getBoolean("drawerOpen");

			if(isDrawerOpen) {
				// Post the drawer open at the end of the queue so the rest of our initialization will be done
				Handler handler = new Handler();

				handler.post(new Runnable() {
					@Override
					public void run() {

						setDrawerOpen(true);
					}
				});
			}
		}
	}

	/**
	 * Run the initial search query using the given criteria
	 */
	private void runInitialSearch() {
		// Only suggestion mode decides the field's initial display; without suggestions the field
		// is left as it is.
		if (!suggestionsEnabled) {
			return;
		}
		MraSearchItem selectedItem = criteria.getSearchItem();

		if ((null != selectedItem) && (null != selectedItem.getType())) {
			// Bounded and server-area items are shown as results with input disabled; listing and
			// filter items are shown with the header hidden; other types fall through to the
			// checks below with the item unchanged.
			switch (selectedItem.getType()) {
				case BOUNDED_SEARCH:
				case SERVER_AREA:
					runSearchForItem(true, selectedItem);
					return;
				case LISTING:
				case FILTER:
					updateSearchState(true, false, true, selectedItem);
					return;
				default:
					break;
			}
		} else {
			// With no saved item, a LISTING item carrying the criteria title is built so the field
			// can display that title.
			selectedItem = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.LISTING);
			String title = criteria.getSearchTitle();

			selectedItem.setDisplayString(title);

			// A case-insensitive match with the localized hidden-listings string marks the item as
			// a hidden-listings search.
			if (getString(StringIds.hidden_listings).equalsIgnoreCase(title)) {
				selectedItem.setHiddenListings(true);
			}
		}
		// Without an agent and outside REGION_LIST, the title is shown only for favorites,
		// hidden-listings or saved searches, or for a list search with property ids; other
		// location searches start with an empty field. Agent and region-list searches show the
		// title but keep the input visible.
		if (TextUtils.isEmpty(criteria.getAgent())
				&& (criteria.getLocationSearchType() != HomeOptions.SearchType.REGION_LIST)) {
			if (criteria.isMapSearchMode() || (criteria.getPropertyUids() == null) || criteria.getPropertyUids().isEmpty()) {
			    if (criteria.getBooleanValue(PropertyField.FAVORITE) || criteria.getBooleanValue(PropertyField.HIDDEN_LISTING) || (!TextUtils.isEmpty(criteria.getSavedSearchId()))){
                    updateSearchState(true, false, true, selectedItem);
                }
                else{
                    if (null != searchText) {
                        searchText.setText("");
                    }
                }
			} else {
				updateSearchState(true, false, true, selectedItem);
			}
		} else {
			updateSearchState(true, false, false, selectedItem);
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds.fragment_search, container, false);
		// initViews needs the inflated root, so nothing is wired up if inflation yields null.
		if(rootView != null) {
			initViews(savedInstanceState);
		}
		return rootView;
	}

	protected void setupSearchField() {
		searchText = (ProgressEditText)rootView.findViewById(IdRes.search_text);
		if (searchText != null) {
			updateSearchIcon();
			// Each text change cancels the query in flight and starts a new one; a cancelled
			// AsyncTask skips onPostExecute, so stale results do not reach the adapter.
			searchText.setListener(new ProgressEditText.TextListener() {
				@Override
				public void onClear() {
					cancelQueryTask();
					suggestionAdapter.reload();
				}

				@Override
				public void onTextChanged(String text) {
					if (!suppressTextWatch) {
						cancelQueryTask();
						queryTask = new SuggestionTask();
						queryTask.execute(String.valueOf(text));
					}
				}
			});

			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;

					// In suggestion mode the Search key applies the adapter's selected item, and a
					// null selection still clears the criteria's search item. Without suggestions
					// it acts like the search button.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						if (suggestionsEnabled) {
							KeyboardUtils.hideKeyboard(v);
							// start server search
							if (suggestionAdapter != null) {
								MraSearchItem selItem = suggestionAdapter.getSelectedItem();

								criteria.setSearchItem(selItem);
								if (null != selItem) {
									criteria.resetSearchItemFields();
									onSuggestionSelected(v, selItem);
								}
							}
						} else {
							if (null != searchButton) {
								searchButton.performClick();
							}
						}
						handled = true;
					}
					return handled;
				}
			});

			searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Before the drawer is open a gained focus is only recorded as pendingFocus;
					// setDrawerOpen later requests focus again, which re-enters this listener with
					// drawerOpen true.
					if(drawerOpen) {
						pendingFocus = false;
					} else {
						if(hasFocus) {
							Timber.d("Drawer is not ready");
							pendingFocus = true;
						}
						return;
					}
					// Gaining focus switches to editing: suggestions shown, search button hidden,
					// field reset through runSearchForItem(false, null), and listing-specific
					// fields cleared so typed text starts a fresh search.
					if(hasFocus) {
						suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
						if (null != searchButton) {
							searchButton.setVisibility(View.GONE);
						}
						searchHeader.setVisibility(View.VISIBLE);
						suggestionList.setVisibility(View.VISIBLE);

						if (suggestionAdapter.getCount() == 0) {
							suggestionAdapter.reload();
						}
						criteria.resetSearchItemFields();
						runSearchForItem(false, null);
						criteria.resetSearchItemFields();
						criteria.getPropertyUids().clear();
						criteria.setMlsNumber(null);
						criteria.setMlsId(0);
						KeyboardUtils.showKeyboard(v);
					}
					else {
						// Losing focus undoes the above and stops any suggestion query.
						suggestionList.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
						searchText.clearFocusState();
						if (null != queryTask) {
							queryTask.cancel(true);
						}
						if (null != searchButton) {
							searchButton.setVisibility(View.VISIBLE);
						}
						suggestionList.setVisibility(View.GONE);
					}
				}
			});
			Resources res = getResources();

			if (null != res) {
				// Tablets get their own hint; the hint is parsed as HTML so it may carry markup.
				int hintId = DeviceUtils.isTablet() ? StringIds.search_hint_tablet : StringIds.search_hint;
				String hint = res.getString(hintId);

				if (!TextUtils.isEmpty(hint)) {
					searchText.setHint(Html.fromHtml(hint));
				}
			}
		}
	}

	protected void setupSearchButton() {
		searchButton = (ProgressButton) rootView.findViewById(IdRes.search_button);
		if (searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MraSearchItem selectedItem = criteria.getSearchItem();

					// Listing search items only post a search event.
					if ((selectedItem != null) && (selectedItem.getType() == HomeOptions.SearchItem.LISTING)) {
						postSearchEvent();
						return;
					}
					// Only reached for non-listing items; saveRecentCriteria and
					// applyFeaturedFilter adjust criteria before any search is posted.
					saveRecentCriteria();

					// Set the featured flag if the configuration asks for it while no agent is logged in
					applyFeaturedFilter(criteria);

					FilterCriteria copy = criteria;
					// geocodeLocation returns true only after starting an async geocode, in which
					// case the search is posted later from onGeocodeResult.
					if (!geocodeLocation(copy)) {
						if (null != selectedItem) {
							HomeOptions.SearchItem itemType = selectedItem.getType();

							// A current-location item is consumed by this search: its type travels
							// in the event and the criteria forget the item afterwards.
							if (itemType == HomeOptions.SearchItem.CURRENT_LOCATION) {
								runSearchWithItem(criteria, itemType);
								criteria.setSearchItem(null);
							} else {
								runSearch(criteria);
							}
						} else {

							runSearch(criteria);
						}
					}
					// After a search, a displayed result on a location search is turned back into
					// the editing state.
					if (centerAtSearch && isLocationSearch()) {
						runSearchForItem(false, null);
					}
					HsAnalytics.trackEvent("search", "hit search button", null, "ConductedSearch");
                    HsAnalytics.track(AnalyticsEvent.createFromFilter("Connect Search Run",criteria,"search_type", "filtered"));
                }
			});
		}
	}

	protected void setupClearButton() {
		// searchText must be non-null here; initViews calls this after setupSearchField without
		// checking.
		searchText.setClearButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSearchText();
				searchHeader.setVisibility(View.VISIBLE);

				// In suggestion mode clearing also drops the listing-specific fields and posts a
				// refresh search with the remaining filters.
				if (suggestionsEnabled) {
					criteria.resetSearchItemFields();
					criteria.getPropertyUids().clear();
					criteria.setMlsNumber(null);
					criteria.setMlsId(0);
					dispatchSearch(criteria, null, true);
					KeyboardUtils.hideKeyboard(v);
				} else {
					updateSearchIcon();
				}
				trackClearSearch();
			}
		});
	}

	/**
	 * Adapter callback for rows that pick an option in place; position indexes the field's option
	 * list, not the row list. The single chosen item is applied with no row index, so the row's
	 * text is not rewritten here.
	 */
	@Override
	public void onRowClick(SearchRow row, int position) {
        Bundle params = row.getBundle();
		String fieldName = params.getString("fieldName");
		OptionList options = getOptionList(fieldName, params);
		OptionItem item = options.getItem(position);
		List<OptionItem> selectedItems = new ArrayList<OptionItem>();

        selectedItems.add(item);
		applyOptionValues(params, selectedItems);
	}

	protected void clearSearchText() {
		if (null != searchText) {
			searchText.setText("");
			searchText.clearFocus();
		}
	}

	/**
	 * Estimates the keyboard height as screen height minus the visible window frame minus the
	 * status bar. Example: a 1920 px screen, a 1000 px visible frame and a 60 px status bar give
	 * 860, which is over the 100 px threshold and shrinks the suggestion list.
	 */
	protected ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			rootView.getWindowVisibleDisplayFrame(r);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int heightDiff = metrics.heightPixels - (r.bottom - r.top);
			Resources res = getResources();
			// Looks up the platform status bar dimension; an id of 0 means none was found and
			// nothing is subtracted.
			int id = res.getIdentifier("status_bar_height", "dimen", "android");

			if (id > 0) {
				heightDiff -= res.getDimensionPixelSize(id);
			}
			// Resizing is skipped when the height is unchanged, so the layout pass that
			// setSuggestionOffset triggers does not apply the same height again.
			if ((heightDiff > 100) && (heightDiff != keyboardOffset)) {
				setSuggestionOffset(heightDiff);
			} else if ((heightDiff <= 100) && (keyboardOffset != 0)) {
				setSuggestionOffset(0);
			}
		}
	};

	/**
	 * Fetches suggestions for one query string off the main thread; setLoading toggles the field's
	 * spinner around it.
	 */
	class SuggestionTask extends AsyncTask<String, Void, List<MraSearchItem>> {
		@Override
		protected List<MraSearchItem> doInBackground(String... names) {
			// With VOW enabled, the account's VOW filter narrows the suggestions.
			String filter = AccountUtils.isVowEnabled() ? AccountUtils.getVowFilter() : null;
			
			return ApiClient.getInstance().searchSuggestions(names[0], filter);
		}

		@Override
		protected void onPostExecute(List<MraSearchItem> result) {
			searchText.setLoading(false);
			// A null result is only logged; the adapter keeps its previous suggestions.
			if (null != result) {
				suggestionAdapter.setSuggestions(result);
			} else {
				Timber.e("ERROR DOWNLOADING QUERY RESULTS");
			}
		}

		@Override
		protected void onPreExecute() {
			searchText.setLoading(true);
		}
	}

	/** A suggestion query is under way. */
	protected boolean hasPendingRequest() {
		// queryTask is set back to null only by cancelQueryTask, so this stays true after a task
		// finishes, until the next cancel.
		return null != queryTask;
	}

	protected void cancelPendingRequest() {
		cancelQueryTask();
	}

	private void cancelQueryTask() {
		if (null != queryTask) {
			queryTask.cancel(true);
			queryTask = null;
		}
		// The spinner is turned off here because a cancelled task's onPostExecute never runs.
		searchText.setLoading(false);
	}

	protected void setupSuggestions(boolean showSuggestions) {
		searchHeader = rootView.findViewById(IdRes.search_header);
		suggestionAdapter = new SearchSuggestionAdapter(getActivity());
		suggestionList = (ListView)rootView.findViewById(IdRes.suggestion_list);
		if (suggestionList != null) {
			// The list is made visible first so it gets laid out and measured; the one-shot
			// listener records its height, removes itself and hides the list unless it was open
			// before recreation.
			suggestionList.setVisibility(View.VISIBLE);
			// calculate suggestion list height for resizing without switching visibility
			suggestionList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					suggestionListHeight = suggestionList.getHeight();
					suggestionList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (!showSuggestions) {
						suggestionList.setVisibility(View.GONE);
					}
				}
			});
			suggestionList.setAdapter(suggestionAdapter);
			suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					KeyboardUtils.hideKeyboard(view);
					MraSearchItem item = (MraSearchItem)parent.getAdapter().getItem(position);

					// Picking a suggestion clears fields left from a previous item before applying
					// the new one.
					if (null != item) {
						criteria.resetSearchItemFields();
						onSuggestionSelected(view, item);
						updateSaveButtonEnabled();
					}
				}
			});
		}
	}

	protected void onSuggestionSelected(View view, MraSearchItem item) {
		// Set for the whole method so the field text that updateSearchState writes does not query
		// suggestions; the CENTER_AT geocode branch leaves resetting it to onGeocodeResult.
		suppressTextWatch = true;
		HomeOptions.SearchItem searchType = item.getType();
		// Taken before this item changes anything, so applyDefaultValue can fall back to the
		// values in force before the selection.
		previousCriteria = criteria.createCopy();

		// analytics for search button and search event
		HashMap<String, String> analyticsParams = new HashMap<String, String>();

		// Clear the saved search flag
		criteria.setHomeSpotterSavedSearch(false);

		switch (searchType) {
		// A running bounded task is cancelled, then the item's URL is fetched; on success
		// polygons, GeoJSON, query items (an empty list when none) and title are stored in
		// criteria, and the button spinner stops on every outcome. No search is posted here.
		case BOUNDED_SEARCH:
			if ((null != boundedTask) && boundedTask.isRunning()) {
				boundedTask.cancel(true);
			}
			boundedTask = new SearchTask(new SearchTask.SearchListener() {

				@Override
				public void onError(CharSequence errorText) {
					Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();
					if (null != searchButton) {
						searchButton.setIsLoading(false);
					}
				}

				@Override
				public void onResult(SearchResult result) {
					if ((null != result) && (null != result.getPolygonRegions())) {
						criteria.setGeoJsonData(result.getGeoJsonData());
						criteria.setMapPolygonRegions(result.getPolygonRegions());
						List<RegionQueryItem> queryItems = result.getQueryItems();

						if (null != queryItems) {
							criteria.setQueryItems(queryItems);
						} else {
							criteria.setQueryItems(new ArrayList<RegionQueryItem>());
						}
						criteria.setSearchTitle(item.getSearchTitle());
					}
					if (null != searchButton) {
						searchButton.setIsLoading(false);
					}
				}

				@Override
				public void onCancelled() {
					searchButton.setIsLoading(false);
				}

			});
			if (null != searchButton) {
				searchButton.showLoading(true, "Loading data...");
			}
			criteria.setBoundedSearch(true);
			criteria.setSearchItem(item);
			boundedTask.execute(item.getUrl());
			suggestionAdapter.addRecentItem(item);
			updateSearchState(true, false, false, item);
			break;
		// Filter items with search text become a list search flagged all_with_search, which also
		// stops buildSearchRows from applying field defaults. Status options become the VOW status
		// list or null, and property types are cleared before the search is posted.
		case FILTER:
			String sq = item.getSearchText();

			if (!(TextUtils.isEmpty(sq))) {
                criteria.setLocationSearchAddress(sq);
                criteria.setSearchItem(item);
                criteria.setMlsId(item.getMlsId());
                criteria.setSearchTitle(item.getSearchTitle());
                criteria.setMapSearchMode(false);
				criteria.setLocationSearchType(HomeOptions.SearchType.LIST);

				criteria.setBooleanValue("all_with_search",true);

				ArrayList<OptionItem> statusOptions = AccountUtils.isVowEnabled() ? AccountUtils.getVowStatusList() : null;

				criteria.setOptionValues(PropertyField.PROPERTY_STATUS,statusOptions);
				criteria.setOptionValues(PropertyField.PROPERTY_TYPE,null);

				runSearchWithItem(criteria,searchType);
                updateSearchState(true, false,true, item);
                analyticsParams.put("SearchType", "all_with");
			}
			break;
		// The MLS number is the item's query, or its MLS number when the query is empty; location
		// fields are cleared so only that number filters.
		case LISTING:
			sq = !TextUtils.isEmpty(item.getQuery()) ? item.getQuery() : item.getMlsNumber();

			criteria.setLocationSearchAddress("");
			criteria.setLocationSearchCityOrZipCode("");
			criteria.setSearchCategory("");
			criteria.setMlsNumber(sq);
			criteria.setMlsId(item.getMlsId());
			criteria.setMapSearchMode(false);
			criteria.setSearchTitle(item.getSearchTitle());
			// Inside this case the type is always LISTING, so this resolves to LIST.
			criteria.setLocationSearchType((searchType == HomeOptions.SearchItem.LISTING) ? HomeOptions.SearchType.LIST : HomeOptions.SearchType.REGION_LIST);
			criteria.setSearchItem(item);
			runSearchWithItem(criteria, searchType);
			updateSearchState(true, false, (searchType == HomeOptions.SearchItem.LISTING), item);
			analyticsParams.put("SearchType", item.getDisplayStringNoHtml().contains("MLS#") ? "mls_number" : "street_address");
			break;
		// Same steps as LISTING, but the type resolves to REGION_LIST and the header stays visible
		// because hideInput is false.
		case SERVER_AREA:
			sq = !TextUtils.isEmpty(item.getQuery()) ? item.getQuery() : item.getMlsNumber();

			criteria.setLocationSearchAddress("");
			criteria.setLocationSearchCityOrZipCode("");
			criteria.setSearchCategory("");
			criteria.setMlsNumber(sq);
			criteria.setMlsId(item.getMlsId());
			criteria.setMapSearchMode(false);
			criteria.setSearchTitle(item.getSearchTitle());
			criteria.setLocationSearchType((searchType == HomeOptions.SearchItem.LISTING) ? HomeOptions.SearchType.LIST : HomeOptions.SearchType.REGION_LIST);
			criteria.setSearchItem(item);
			runSearchWithItem(criteria, searchType);
			updateSearchState(true, false, (searchType == HomeOptions.SearchItem.LISTING), item);
			analyticsParams.put("SearchType", item.getDisplayStringNoHtml().contains("MLS#") ? "mls_number" : "street_address");
			break;
		case CENTER_AT:
			// Check if the search item has coordinates
			double latitude = item.getLatitude();
			double longitude = item.getLongitude();

			// Both coordinates must be non-zero; an item at latitude 0 or longitude 0 is geocoded
			// from its text like one without coordinates.
			if ((0 != latitude) && (0 != longitude)) {
				centerAtSearch = true;
				criteria.setLocationSearchType(HomeOptions.SearchType.REGION_MAP);
				criteria.setMapCenterCoordinate(latitude, longitude);
				criteria.setSearchTitle(item.getSearchTitle());
				runSearchWithItem(criteria, searchType);
				runSearchForItem(true, item);

				analyticsParams.put("SearchType", (MlsNumberValidator.isZipCode(item.getDisplayStringNoHtml())) ? "zip" : "city");
			} else {
				// Without coordinates, a copy flagged centerAt is geocoded from the typed text;
				// onGeocodeResult then runs the search, tracks analytics and resets
				// suppressTextWatch, which is why this branch returns early.
				centerAtSearch = false;
				FilterCriteria fc = criteria.createCopy();

				fc.setLocationSearchCityOrZipCode(String.valueOf(searchText.getText()));
				fc.setLocationSearchAddress(item.getDisplayString());
				fc.setLocationSearchType(HomeOptions.SearchType.REGION_MAP);
				fc.setBooleanValue("centerAt",true);
				fc.setSearchItem(item);
				geocodeLocation(fc);
				return;
			}
			break;
		// Current location only records and displays the item; the search itself is posted later
		// when the search button is pressed.
		case CURRENT_LOCATION:
			runSearchForItem(true, item);
			criteria.setSearchItem(item);
			suppressTextWatch = false;
			analyticsParams.put("SearchType", "current_location");
			HsAnalytics.trackEvent("search", "chose autocomplete",
					null, "SearchBarSearchConducted", analyticsParams);
            HsAnalytics.track(AnalyticsEvent.createWithProperty("Connect Autocomplete Option Selected","search_type",searchType.getJsonName()));
			HsAnalytics.trackEvent("search", "select current location", "from autocomplete list");
			return;
		default:
			break;
		}

		if (searchText.hasPendingText() || suppressTextWatch) {
			suggestionAdapter.addRecentItem(item);
		}
		// Re-enables suggestion queries for typing that follows.
		suppressTextWatch = false;
		HsAnalytics.trackEvent("search", "chose autocomplete",
				null, "SearchBarSearchConducted", analyticsParams);
        HsAnalytics.track(AnalyticsEvent.createWithProperty("Connect Autocomplete Option Selected","search_type",searchType.getJsonName()));
	}

	/**
	 * Posts the fromHome form with no criteria; only listing items use it.
	 */
	protected void postSearchEvent() {
		EventBusManager.post(new SearchEvent(true));
	}

	protected void saveRecentCriteria() {
		// MLS-number and agent searches are not stored, so a later load does not restore a search
		// pinned to one listing or agent.
		if ((null != criteria) && TextUtils.isEmpty(criteria.getMlsNumber())
				&& TextUtils.isEmpty(criteria.getAgent())) {
			BaseApplication instance = BaseApplication.getInstance();

			instance.saveLastCriteria(criteria);
		}
	}

	protected void loadSavedCriteria() {
		FilterCriteria lastCriteria = BaseApplication.getInstance().getLastCriteria();

		// With nothing saved, defaults are used; a saved MLS-number category is dropped along with
		// its number and MLS id.
		if (null == lastCriteria) {
			lastCriteria = new FilterCriteria();
			lastCriteria.setDefaultValues();
		} else if ("MLS #".equals(lastCriteria.getSearchCategory())) {
			lastCriteria.setSearchCategory(null);
			lastCriteria.setMlsNumber(null);
			lastCriteria.setMlsId(0);
		}
		// VOW-restricted values are cleared when the user has no agreement.
		if (!AccountUtils.hasVowAgreement()) {
			lastCriteria.clearVowRestrictedFields();
		}
		// list searches keep their search type, all others go to the last map
		if ((lastCriteria.getLocationSearchType() != HomeOptions.SearchType.LIST)
				&& (lastCriteria.getLocationSearchType() != HomeOptions.SearchType.REGION_LIST)) {
			lastCriteria.setLocationSearchType(HomeOptions.SearchType.LAST_MAP);
		}
		// Called from onCreate before any view exists, so applyCriteria skips the row rebuild and
		// updateSearchState returns early; initViews builds the rows later.
		setCriteria(lastCriteria);
	}

	protected void runSearch(FilterCriteria criteria) {
		runSearchWithItem(criteria, null);
	}

	protected void runSearchWithItem(FilterCriteria criteria, HomeOptions.SearchItem searchItem) {
		dispatchSearch(criteria, searchItem, false);
	}

	/**
	 * Cancels any suggestion query and empties the field for location searches before posting.
	 * With a search item the two-argument event is used, so refresh is dropped.
	 */
	protected void dispatchSearch(FilterCriteria criteria, HomeOptions.SearchItem searchItem, boolean refresh) {
		if (hasPendingRequest()) {
			cancelPendingRequest();
		}
		if ((null != searchText) && isLocationSearch()) {
			searchText.setText("");
		}
		if (null != searchItem) {
			EventBusManager.post(new SearchEvent(criteria, searchItem));
		} else {
			EventBusManager.post(new SearchEvent(criteria, false, refresh));
		}
	}

	/**
	 * showResults displays the item as a result with its icon and text and clears focus; false
	 * returns to editing with the search icon. showSearching disables input; hideInput together
	 * with showResults hides the header and the search button.
	 */
	protected void updateSearchState(boolean showResults, boolean showSearching, boolean hideInput, MraSearchItem searchItem) {
		if (null == searchText) {
			return;
		}
		int iconId = 0;

		searchText.setInputEnabled(!showSearching);
		if (showResults && hideInput) {
			// INVISIBLE keeps the header's space in the layout, unlike GONE.
			searchHeader.setVisibility(View.INVISIBLE);
			if (searchButton != null) {
				searchButton.setVisibility(View.GONE);
			}
		}
		if (!showResults) {
			iconId = DrawableIds.ic_search;

			// In editing mode the selected item is forgotten unless a centered result is on show.
			if (!centerAtSearch) {
				criteria.setSearchItem(null);
			}
		} else {
			iconId = (null != searchItem) ? searchItem.getDrawableId() : 0;
			searchText.resetState();
			searchText.clearFocus();
		}
		String resultText = (null != searchItem) ? searchItem.getDisplayString() : "";

		if (null != searchText) {
			// Only the icon change runs with text watching forced off; setText runs under whatever
			// suppressTextWatch the caller set, which onSuggestionSelected sets to true.
			boolean suppressState = suppressTextWatch;

			suppressTextWatch = true;
			searchText.setCompoundDrawables(iconId, 0, 0, 0);
			suppressTextWatch = suppressState;
			searchText.setText(resultText);
		}
		// centerAtSearch ends up true whenever a result is displayed, not only for center-at
		// items. Example: runSearchForItem(true, item) disables input, shows the item's icon and
		// text, and sets it true.
		centerAtSearch = showResults;
	}

	protected boolean isLocationSearch() {
		// A location search has no agent, is not REGION_LIST, is not bounded, and is neither a
		// favorites nor a hidden-listings search.
		return (TextUtils.isEmpty(criteria.getAgent())
				&& (criteria.getLocationSearchType() != HomeOptions.SearchType.REGION_LIST) && !criteria
				.isBoundedSearch())
				&& !criteria.getBooleanValue(PropertyField.FAVORITE)
				&& !criteria.getBooleanValue(PropertyField.HIDDEN_LISTING);
	}

	protected void setupResetRow() {
		View resetView = rootView.findViewById(IdRes.reset_search_row);

		if (null != resetView) {
			// Two layouts are supported: a one-row ListView, or any other view used as a button.
			// Only the button form also posts a clearFilters search event.
			if (resetView instanceof ListView) {
				ListView resetList = (ListView)resetView;
				ArrayList<SearchRow> rowList = new ArrayList<SearchRow>();

				rowList.add(new SearchRow(getString(StringIds.reset_search),
						SearchCriteriaRowType.DefaultRow));
				resetList.setAdapter(new SearchCriteriaAdapter(getActivity(), rowList, this));
				resetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						resetFilters(view);
						trackResetSearch();
					}
				});
			} else {
				resetView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						resetFilters(view);
						trackResetSearch();
						EventBusManager.post(new SearchEvent(criteria,true,false));
					}
				});
			}
		}
	}

	protected void setupSaveButton() {
		saveSearchButton = (Button)rootView.findViewById(IdRes.save_search_button);
		if (null != saveSearchButton) {
			updateSaveButtonVisibility();
			saveSearchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    // A login or a device session is enough to open the save dialog; a successful
                    // save flags the criteria as saved and disables the button until a row change
                    // re-enables it.
                    if (AuthUtils.isLoggedIn() || DeviceInfo.hasSession()) {
                        SaveSearchFragment2 fragment = SaveSearchFragment2.newInstance(criteria, "from filter");

                        fragment.setListener(new SaveSearchFragment2.SaveSearchListener() {
                            @Override
                            public void onSearchSaved(String name) {
                                criteria.setHomeSpotterSavedSearch(true);
                                saveSearchButton.setEnabled(false);
                            }
                        });
                        FragmentNavigator.show(getFragmentManager(), fragment);
                    }
                    else{
                        // not logged in
                        LoginFragment2 fragment = (LoginFragment2)FragmentNavigator.findFragment(getFragmentManager(),LoginFragment2.TAG);


                        // An existing login fragment is reused rather than a second one created.
                        fragment = (fragment == null) ? LoginFragment2.newInstance() : fragment;

                        // open the dialog
                        FragmentNavigator.showWithTransition(getFragmentManager(), fragment);

                        // close the caller
                        Activity activity = getActivity();
                        if (null != activity) {
                            activity.onBackPressed();
                        }
                    }
                }
			});
		}
	}

	private void updateSaveButtonVisibility() {
		if (null != saveSearchButton) {
			// Hidden entirely when policy forbids saving; when visible, enabled only for runnable
			// criteria.
			if (!SearchPolicy.canSaveSearch()) {
				saveSearchButton.setVisibility(View.GONE);
			} else {
				saveSearchButton.setVisibility(View.VISIBLE);
				updateSaveButtonEnabled();
			}
		}
	}

	/**
	 * Returns the OptionList corresponding to the given parameters.
	 * 
	 * @param fieldName the name of the search field
	 * @param fieldParams the set of search field attributes
	 * @return the OptionList for the given field.
	 */
	protected OptionList getOptionList(String fieldName, Bundle fieldParams) {
		OptionList options = null;

		// A per-field option list in the bundle, possibly set by a condition, wins over the global
		// list looked up by field name.
		if (fieldParams.containsKey("optionList")) {
			options = fieldParams.getParcelable("optionList");
		}
		if (null == options) {
			options = HomeOptions.getOptionList(fieldName);
		}
		return options;
	}

	protected void applyFeaturedFilter(FilterCriteria criteria) {
		// A missing agentLoggedIn preference counts as logged out. The featured flag is only ever
		// set here, never cleared.
		if (config.getBoolean("mraFeaturedOnlyIfLoggedOut") && !BaseApplication.getPrefs().getBoolean("agentLoggedIn", false)) {
			criteria.setBooleanValue(PropertyField.FEATURED, true);
		}
		// an MLS number that is not a zip code selects the MLS number search category
		if (!TextUtils.isEmpty(criteria.getMlsNumber()) && MlsNumberValidator.isMlsNumber(criteria.getMlsNumber())
				&& !MlsNumberValidator.isZipCode(criteria.getMlsNumber())) {
			criteria.setSearchCategory(getString(StringIds.mls_number_category));
		}
	}

	protected void removeFieldValue(String fieldName, SearchFieldType fieldType, Object fieldValue) {
		// Only option lists support removal; the value may be one string or a list of strings, and
		// items are matched by value.
		if ((fieldType != SearchFieldType.OPTION_LIST) || (null == fieldValue)) {
			return;
		}
		ArrayList<String> criteriaList = null;

		if (fieldValue instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			ArrayList<String> result = (ArrayList<String>)fieldValue;

			criteriaList = result;
		} else if (fieldValue instanceof String) {
			criteriaList = new ArrayList<String>(1);
			criteriaList.add((String)fieldValue);
		}
		ArrayList<OptionItem> optionValues = criteria.getOptionValues(fieldName);

		if ((null == criteriaList) || (null == optionValues)) {
			return;
		}
		// Removal goes through the iterator so the list is not modified behind the loop.
		for (Iterator<OptionItem> itemIterator = optionValues.iterator(); itemIterator.hasNext();) {
			OptionItem item = itemIterator.next();

			if (criteriaList.contains(item.getValue())) {
				itemIterator.remove();
			}
		}
	}

	protected void resetFilters(View resetView) {
		if (null != searchText) {
			searchText.setText("");
		}
		fieldLabels.clear();
		// The snapshot is reset too because applyDefaultValue prefers snapshot values for
		// checkbox, date and range fields and would otherwise restore the old values.
		if (null != previousCriteria) {
			previousCriteria.setDefaultValues();
		}
		criteria.setDefaultValues();
		// Each field's default is recorded as text under an "option"-prefixed key, for example
		// "true" or "false" for booleans.
		for (String field : criteria.getBooleanFieldNames()) {
			fieldLabels.put("option" + field, criteria.getBooleanValue(field) ? "true" : "false");
		}
		for (String field : criteria.getDateFieldNames()) {
			// A date or range field without a value gives null here, which is stored as "null".
			fieldLabels.put("option" + field, String.valueOf(criteria.getDateValue(field)));
		}
		for (String field : criteria.getRangeFieldNames()) {
			fieldLabels.put("option" + field, String.valueOf(criteria.getRangeValue(field)));
		}
		for (String field : criteria.getOptionFieldNames()) {
			fieldLabels.put("option" + field, String.valueOf(criteria.getOptionValues(field)));
		}
		// clearFilters true keeps the existing section views and replaces only their adapters.
		rebuildSearchRows(true);
		setSaveButtonEnabled(false);
	}

	protected void updateSectionVisibility(ArrayList<Bundle> sectionList) {
		Iterator<Bundle> sectionIterator = sectionList.iterator();

		while (sectionIterator.hasNext()) {
			Bundle sectionParams = sectionIterator.next();
			String sectionName = sectionParams.getString("name");

			// Sections without a name, or without a ListView in sectionIds, are skipped; the rest
			// are resolved against their conditions and shown or hidden by isHidden.
			if (null == sectionName) {
				continue;
			}
			Integer sectionId = sectionIds.get(sectionName.toLowerCase());

			if (null == sectionId) {
				continue;
			}
			sectionParams = resolveConditions(sectionParams);
			int visibility = sectionParams.getBoolean("isHidden") ? View.GONE : View.VISIBLE;

			setSectionVisibility(sectionId, visibility);
		}
	}

	protected void setSuggestionOffset(int keyboardHeight) {
		if (suggestionsEnabled) {
			// With a keyboard, the list's height becomes its measured height minus the keyboard;
			// without one it is -1, the value of MATCH_PARENT. Example: a measured 1200 px with an
			// 860 px keyboard gives 340 px.
			int keyboardDelta = (keyboardHeight > 0) ? suggestionListHeight - keyboardHeight : -1;

			keyboardOffset = Math.max(0, keyboardHeight);
			ViewGroup.LayoutParams lp = suggestionList.getLayoutParams();

			lp.height = keyboardDelta;
			suggestionList.setLayoutParams(lp);
		}
	}

	public void setDrawerOpen(boolean drawerOpen) {
		this.drawerOpen = drawerOpen;

		// Opening the drawer replays a focus request that arrived too early; posting lets the
		// current pass finish first, and the focus listener then clears pendingFocus.
		if(drawerOpen && pendingFocus) {
			this.searchText.post(new Runnable() {
				@Override
				public void run() {
					searchText.requestFocus();
				}
			});
		}
	}


	public void setCriteria(FilterCriteria criteria) {
		// Used for incoming criteria, so rows are rebuilt with clearFilters true.
		applyCriteria(criteria, true);
	}

	public void applyCriteria(FilterCriteria criteria, boolean clearFilters) {

		if (null != criteria) {
			// The incoming object is not kept; criteria holds the result of createCopy. Rows are
			// rebuilt only when a view exists, while runInitialSearch runs either way.
			this.criteria = criteria.createCopy();
			if (null != getView()) {
				rebuildSearchRows(clearFilters);
			}
            runInitialSearch();
			updateSaveButtonEnabled();
		}
	}

	protected void retainOptionsIn(ArrayList<OptionItem> optList, OptionList options) {
		// A null option list removes every selected item; otherwise only items whose value the
		// list lacks are removed, in place.
		if (null != optList) {
			if (null == options) {
				optList.clear();
			} else {
                Iterator<OptionItem> optIt = optList.iterator();

				while (optIt.hasNext()) {
					if (!options.containsValue(optIt.next().getValue())) {
						optIt.remove();
					}
				}
			}
		}
	}

	protected String formatRange(RangeValue rangeValue) {
		// Integer.MIN_VALUE and Integer.MAX_VALUE mark open ends. Example: an open minimum with a
		// max labelled 500 gives "Less than 500"; equal ends give the single min label.
		if ((rangeValue.getMinValue() == Integer.MIN_VALUE) && (rangeValue.getMaxValue() == Integer.MAX_VALUE)) {
			return "Any";
		}
		if (rangeValue.getMinValue() == Integer.MIN_VALUE) {
			return "Less than " + rangeValue.getMaxLabel();
		}
		if (rangeValue.getMaxValue() == Integer.MAX_VALUE) {
			return "At least " + rangeValue.getMinLabel();
		}
		if (rangeValue.getMinValue() == rangeValue.getMaxValue()) {
			return rangeValue.getMinLabel();
		}
		return rangeValue.getMinLabel() + " - " + rangeValue.getMaxLabel();
	}

	protected void rebuildSearchRows(boolean clearFilters) {
		// Same base as initViews, so ids are stable across rebuilds and a saved listViewId still
		// names the right list.
		final int firstListViewId = 1000;

		rebuildSearchList(clearFilters, firstListViewId);
	}

	protected void rebuildSearchList(boolean clearFilters, int firstListViewId) {
		ArrayList<Bundle> sectionList = getSearchSections();

		// Without clearFilters all section views are torn down and recreated; with it the existing
		// views and sectionIds are reused and a displayed location result is reset.
		if (!clearFilters) {
			sectionIds = createSectionViews(sectionList, firstListViewId);
		}
		if (clearFilters) {
			if (isLocationSearch()) {
				runSearchForItem(false, null);
			}
			if (searchHeader != null) {
				searchHeader.setVisibility(View.VISIBLE);
			}
			if (searchButton != null) {
				searchButton.setVisibility(View.VISIBLE);
			}
		}
		ArrayList<Bundle> searchFieldList = config.getBundleList("mraSearchFieldList");

		// When clearFilters is true, sectionIds must already exist from an earlier non-clearing
		// pass.
		sectionRows = buildSearchRows(searchFieldList, sectionIds, clearFilters);

		Resources res = getResources();
		int rowHeight = res.getDimensionPixelSize(DimenIds.search_row_height);
		int numSections = sectionRows.size();

		for (int i = 0; i < numSections; i++) {
			int sectionId = sectionRows.keyAt(i);
			ArrayList<SearchRow> rows = sectionRows.get(sectionId);
			ListView rowView = (ListView)rootView.findViewById(sectionId);
			SearchCriteriaAdapter adapter = new SearchCriteriaAdapter(getActivity(), rows, this);

			rowView.setAdapter(adapter);
			rowView.invalidate();

			ViewGroup.LayoutParams lp = rowView.getLayoutParams();

			// Each list is sized to show all its rows, so rows never scroll inside it. Example: 4
			// rows of 48 px with 1 px dividers gives 4*48 + 3*1 = 195 px.
			lp.height = (rows.size() * rowHeight) + (rowView.getDividerHeight() * (rows.size() - 1));
			// The listener is attached once per ListView and looks up sectionRows when clicked, so
			// it always sees the rows of the latest rebuild.
			if (null == rowView.getOnItemClickListener()) {
				rowView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						int listViewId = parent.getId();
						ArrayList<SearchRow> rows = sectionRows.get(listViewId);
						SearchRow row = rows.get(position);
						Bundle fieldParams = row.getBundle();

						if (null != fieldParams) {
							onRowSelected(listViewId, view, position, fieldParams);
						}
					}
				});
			}
		}
		// Visibility is applied after the rows are in place because hiding a section resets the
		// fields of its rows.
		updateSectionVisibility(sectionList);
	}

	/**
	 * Returns a list of Bundles. Each bundle represents a search criteria section.
	 * 
	 * @return a list of section bundles
	 */
	protected ArrayList<Bundle> getSearchSections() {
		ArrayList<Bundle> sectionList = config.getBundleList("mraSearchFieldSectionList");

		// Without a configured list a single "Default" section is used; buildSearchRows sends
		// fields with no section to "default", and lower-casing makes the two match.
		if (null == sectionList) {
			sectionList = new ArrayList<Bundle>(1);

			Bundle defaultSection = new Bundle();

			defaultSection.putString("name", "Default");
			defaultSection.putString("label", "Search Options:");
			sectionList.add(defaultSection);
		}
		return sectionList;
	}

	/**
	 * Orchestrates the process of creating a UI section representing a group of related rows in the filter drawer.
	 * 
	 * @param sectionList a list of objects describing the individual section to create.
	 * @param firstViewId the starting ID to use for generated views.
	 * @return a map from section name to listView ID
	 */
	protected HashMap<String, Integer> createSectionViews(ArrayList<Bundle> sectionList, int firstViewId) {
		int nextViewId = firstViewId;
		HashMap<String, Integer> sectionIds = new HashMap<String, Integer>();
		ViewGroup searchOptions = (ViewGroup)rootView.findViewById(IdRes.search_options);

		// Without the search_options container no sections are built and every field is later
		// skipped.
		if (null == searchOptions) {
			return sectionIds;
		}

		// clear any existing search rows
		searchOptions.removeAllViews();

		Resources res = getResources();
		int darkColor = ContextCompat.getColor(getContext(), ColorRes.section_label_text);
		int lightColor = ContextCompat.getColor(getContext(), ColorRes.section_label_background);
		int viewPadding = (int)res.getDimension(DimenIds.section_label_padding);
		float labelHeight = res.getDimension(DimenIds.section_label_text_size);
		int sectionSpace = (int)res.getDimension(DimenIds.section_spacing);
		int dividerHeight = (int)res.getDimension(DimenIds.section_divider_height);
		Drawable divider = ContextCompat.getDrawable(getContext(), DrawableIds.section_divider);
		Iterator<Bundle> sectionIterator = sectionList.iterator();

		while (sectionIterator.hasNext()) {
			Bundle sectionParams = sectionIterator.next();
			String sectionName = sectionParams.getString("name");

			if (null == sectionName) {
				continue;
			}
			RelativeLayout sectionLayout = new RelativeLayout(getActivity());
			ViewGroup.MarginLayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			rp.setMargins(0, sectionSpace, 0, 0);
			sectionLayout.setLayoutParams(rp);
			// Each section uses two ids, or three with a label: container, optional label, list.
			// Example from 1000: a labelled section takes 1000 to 1002 and maps to 1002; an
			// unlabelled one after it takes 1003 and 1004 and maps to 1004. The same config
			// therefore yields the same ids every time.
			sectionLayout.setId(nextViewId);
			nextViewId++;
			searchOptions.addView(sectionLayout);

			// if there is a section label, then create a text view
			String sectionLabel = sectionParams.getString("label");
			TextView labelView = null;

			if ((sectionLabel != null) && (sectionLabel.length() > 0)) {
				labelView = new TextView(getActivity());

				labelView.setId(nextViewId++);

				labelView.setText(sectionLabel);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				labelView.setTextColor(darkColor);
				labelView.setBackgroundColor(lightColor);
				labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelHeight);
				labelView.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
				labelView.setLayoutParams(lp);
				// Views built in code are not inflated, so the Calligraphy font is applied by
				// hand.
				CalligraphyUtils.applyFontToTextView(getActivity(), labelView, BaseApplication.getInstance()
						.getCalligraphyConfig(), null);
				sectionLayout.addView(labelView);
			}

			// create the list view for the section
			ListView listView = new ListView(getActivity());

			listView.setId(nextViewId++);
			listView.setVerticalScrollBarEnabled(false);
			listView.setHorizontalScrollBarEnabled(false);
			listView.setDivider(divider);
			listView.setDividerHeight(dividerHeight);
			listView.setFooterDividersEnabled(false);
			listView.setBackgroundResource(DrawableIds.section_background);
			listView.setCacheColorHint(0x0);

			RelativeLayout.LayoutParams listLP;

			listLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The list sits under the label when there is one, otherwise at the container's top.
			if (labelView != null) {
				listLP.addRule(RelativeLayout.BELOW, labelView.getId());
			}
			listView.setLayoutParams(listLP);
			sectionLayout.addView(listView);

			// save the section :: listViewId mapping
			sectionIds.put(sectionName.toLowerCase(), listView.getId());
		}
		return sectionIds;
	}

	/**
	 * Returns a collection of data rows organized by list view ID.
	 * 
	 * @param fields an array of data objects defining the contents of the collection.
	 * @param sectionIds a map from section name to section ID
	 * @return a list of row data for each listView
	 */
	protected SparseArray<ArrayList<SearchRow>> buildSearchRows(ArrayList<Bundle> fields, HashMap<String, Integer> sectionIds,
			boolean depopulate) {
		SparseArray<ArrayList<SearchRow>> masterRows = new SparseArray<ArrayList<SearchRow>>(sectionIds.size());

		if (null == fields) {
            Timber.e("No property search options found in configuration file!");
			return masterRows;
		}
		// Config field values and defaults are applied only outside favorites, hidden-listings and
		// all-with query searches, so those searches keep their criteria as they are.
		boolean applyDefaults = !criteria.getBooleanValue(PropertyField.FAVORITE) && // no favorites
				!criteria.getBooleanValue(PropertyField.HIDDEN_LISTING) && // and no hidden listings
				!criteria.getBooleanValue("all_with_search"); // and not query only

		Iterator<Bundle> fieldIterator = fields.iterator();

		while (fieldIterator.hasNext()) {
			Bundle fieldParams = fieldIterator.next();
			String sectionName = fieldParams.getString("section");

			if (null == sectionName) {
				sectionName = "default";
			}
			// Find the section ID
			Integer sectionId = sectionIds.get(sectionName.toLowerCase());

			if (null == sectionId) {
				continue;
			}
			// A field whose section has no ListView produces no row. The row list is created
			// before the field's own checks, so a section whose fields are all skipped still gets
			// an empty list.
			ArrayList<SearchRow> sectionRows = masterRows.get(sectionId);

			if (null == sectionRows) {
				sectionRows = new ArrayList<SearchRow>();
				masterRows.put(sectionId, sectionRows);
			}
			SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
			WidgetType widgetType = WidgetType.getFieldWidgetType(fieldParams.getString("widgetType"), fieldType);
			String fieldName = fieldParams.getString("fieldName");

			if (null == fieldName) {
				continue;
			}
			// Apply the condition logic to modify the search field params
			fieldParams = resolveConditions(fieldParams);

			// Conditions are resolved first, so a condition's fieldValue, defaults or isHidden
			// take effect here.
			if (applyDefaults) {
				applyFieldValues(fieldName, fieldType, fieldParams);
			}

			// Skip if the field is hidden
			if (fieldParams.getBoolean("isHidden")) {
				// A hidden field in a location search is put back to its default, so a filter the
				// user can no longer see does not keep narrowing results.
				if (applyDefaults && isLocationSearch()) {
					criteria.resetField(fieldName, fieldType);
					applyDefaultValue(fieldName, fieldType, fieldParams);
				}
				continue;
			}
			String tableText = fieldParams.getString("tableText");
			// Gives the full weekday, short month name and day of month with no year, in the
			// device locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
			SearchRow searchRow = null;

			if (widgetType == WidgetType.UNKNOWN) {
				continue;
			}
			String defaultText = getString(StringIds.default_option);

			switch (widgetType) {
			case CHECKBOX:
				// A checkbox widget serves both boolean fields and date fields; a date row is on
				// when its date is set and after the epoch.
				if (fieldType == SearchFieldType.CHECKBOX) {
					searchRow = new SearchRow(tableText, null,
							SearchCriteriaRowType.ToggleRow);
					searchRow.setChecked(criteria.getBooleanValue(fieldName));
					break;
				} else if (fieldType == SearchFieldType.DATE) {
					searchRow = new SearchRow(tableText, null,
							SearchCriteriaRowType.ToggleRow);
					Date date = criteria.getDateValue(fieldName);

					searchRow.setChecked((date != null) && (date.getTime() > 0));
					break;
				}
				break;
			case OPTION_PICKER:
				if (fieldType == SearchFieldType.OPTION_LIST) {
					OptionList options = getOptionList(fieldName, fieldParams);
					ArrayList<OptionItem> items = criteria.getOptionValues(fieldName);

					// An empty selection is filled from defaults before unsupported values are
					// stripped; MLS_ID values are left as they are.
					if (applyDefaults && ((null == items) || items.isEmpty())) {
						applyDefaultValue(fieldName, fieldType, fieldParams);
						items = criteria.getOptionValues(fieldName);
					}
					if (!PropertyField.MLS_ID.getName().equalsIgnoreCase(fieldName)) {
						retainOptionsIn(items, options); // remove non supported values
					}
					boolean alwaysShowSelectedCount = fieldParams.getBoolean("alwaysShowSelectedCount");
					String optionSummary = summarizeOptions(criteria.getOptionValues(fieldName), options, alwaysShowSelectedCount);

					searchRow = new SearchRow(tableText, optionSummary,
							SearchCriteriaRowType.SpinnerRow);
				}
				break;
			case DATE_PICKER:
				if (fieldType == SearchFieldType.DATE) {
					String dateString = defaultText;
					Date date = criteria.getDateValue(fieldName);

					// A zero timestamp is treated as unset and shows the default text.
					if ((null != date) && (date.getTime() != 0)) {
						dateString = dateFormat.format(date);
					}
					searchRow = new SearchRow(tableText, dateString,
							SearchCriteriaRowType.DateRow);
				}
				break;
			case RANGE_PICKER:
				if ((fieldType == SearchFieldType.MIN_RANGE) || (fieldType == SearchFieldType.MAX_RANGE)
						|| (fieldType == SearchFieldType.MIN_MAX_RANGE)) {
					String rangeLabel = defaultText;
					RangeValue rangeValue = criteria.getRangeValue(fieldName);

					if (null != rangeValue) {
						rangeLabel = formatRange(rangeValue);
					}
					searchRow = new SearchRow(tableText, rangeLabel,
							SearchCriteriaRowType.SpinnerRow);
				}
				break;
			case TOGGLE_SWITCH:
				if (fieldType == SearchFieldType.OPTION_LIST) {
					OptionList options = getOptionList(fieldName, fieldParams);
					ArrayList<OptionItem> items = criteria.getOptionValues(fieldName);
					int defaultIndex = 0;

					if (applyDefaults && ((items == null) || items.isEmpty())) {
						applyDefaultValue(fieldName, fieldType, fieldParams);
						items = criteria.getOptionValues(fieldName);
					}
					for (OptionItem item : (items != null) ? items : new ArrayList<OptionItem>()) {
						if (item == null) {
							continue;
						}
						// Only the first non-null selected item decides the switch position. A
						// null selection leaves the switch at index 0.
						defaultIndex = options.indexOfValue(item.getValue());
						break;
					}
					// The switch needs at least two options; its labels are option 0 and option 1,
					// and defaultIndex picks the side.
					searchRow = new SearchRow(options.getItem(0).getDisplayText(),
							options.getItem(1).getDisplayText(), defaultIndex, SearchCriteriaRowType.ToggleSwitch);
				}
				break;
			case SLIDER:
				if ((fieldType == SearchFieldType.MIN_RANGE) || (fieldType == SearchFieldType.MAX_RANGE)) {
					String rangeLabel = defaultText;
					RangeValue rangeValue = criteria.getRangeValue(fieldName);

					if (null != rangeValue) {
						rangeLabel = formatRange(rangeValue);
					}
					searchRow = new SearchRow(tableText, rangeLabel,
							SearchCriteriaRowType.SliderRow);
					OptionList options = getOptionList(fieldName, fieldParams);

					if (null != options) {
						String prompt = getString(StringIds.default_option);

						// Labels start with the prompt, so option i sits at slider position i+1.
						// Example: a minimum matching option 2 selects position 3, and no match
						// selects 0; onRangeSelected undoes the shift.
						searchRow.setItems(options.getLabels(prompt));
						int index = -1;

						if (null != rangeValue) {
							if (fieldType == SearchFieldType.MIN_RANGE) {
								index = options.indexOf(rangeValue.getMinValue());
							} else {
								index = options.indexOf(rangeValue.getMaxValue());
							}
						}
						if (index >= 0) {
							index += 1; // add prompt position to index
						} else {
							index = 0; // reset to prompt
						}
						searchRow.setSelectedIndex(index);
					}
				}
				break;
			default:
				break;
			}
			if (null != searchRow) {
				// The resolved bundle goes with the row, so clicks and pickers see the
				// condition-applied params.
				searchRow.setBundle(fieldParams);
				sectionRows.add(searchRow);
			}
		}
		return masterRows;
	}

	protected void setSectionVisibility(int listViewId, int visibility) {
		View listView = rootView.findViewById(listViewId);
		ViewGroup parentView = (ViewGroup)listView.getParent();

		// No change when the container already has this visibility, so repeated rebuilds do not
		// reset fields each time.
		if ((null == parentView) || (parentView.getVisibility() == visibility)) {
			return;
		}
		parentView.setVisibility(visibility);
		// Hiding a section resets each of its fields to the default, using the params stored on
		// its rows.
		if (visibility == View.GONE) {
			ArrayList<SearchRow> rowList = sectionRows.get(listViewId);

			if (null != rowList) {
				Iterator<SearchRow> rowIterator = rowList.iterator();

				while (rowIterator.hasNext()) {
					SearchRow row = rowIterator.next();
					Bundle fieldParams = row.getBundle();
					String fieldName = fieldParams.getString("fieldName");
					String fieldTypeName = fieldParams.getString("fieldType");

					if ((null == fieldName) || (null == fieldTypeName)) {
						continue;
					}
					SearchFieldType fieldType = SearchFieldType.fromString(fieldTypeName);

					criteria.resetField(fieldName, fieldType);
					applyDefaultValue(fieldName, fieldType, fieldParams);
				}
			}
		}
	}

	protected void applyFieldValues(String fieldName, SearchFieldType fieldType, Bundle fieldParams) {
		if (fieldName == null) {
			return;
		}
		// Only the first of fieldValue, fieldValueList, addFieldValue and addFieldValueList
		// present is used; the add forms append to the current selection instead of replacing it.
		// Removal is applied afterwards and independently.
		if (fieldParams.containsKey("fieldValue")) {
			applyFieldValue(fieldName, fieldType, fieldParams.get("fieldValue"), false, fieldParams);
		} else if (fieldParams.containsKey("fieldValueList")) {
			applyFieldValue(fieldName, fieldType, fieldParams.get("fieldValueList"), false, fieldParams);
		} else if (fieldParams.containsKey("addFieldValue")) {
			applyFieldValue(fieldName, fieldType, fieldParams.get("addFieldValue"), true, fieldParams);
		} else if (fieldParams.containsKey("addFieldValueList")) {
			applyFieldValue(fieldName, fieldType, fieldParams.get("addFieldValueList"), true, fieldParams);
		}
		if (fieldParams.containsKey("removeFieldValue")) {
			removeFieldValue(fieldName, fieldType, fieldParams.get("removeFieldValue"));
		} else if (fieldParams.containsKey("removeFieldValueList")) {
			removeFieldValue(fieldName, fieldType, fieldParams.get("removeFieldValueList"));
		}
		List<OptionItem> itemList = criteria.getOptionValues(fieldName);

		if ((fieldType != SearchFieldType.OPTION_LIST) || (itemList == null)) {
			return;
		}
		// Same singleton the config field holds.
		AppConfig config = AppConfig.getInstance();
		OptionList supportedOptions = SearchCriteriaBuilder.getOptionList(config, fieldName, fieldParams);

		// With no option list, a hidden field drops its selection and a visible one keeps it as
		// is.
		if ((null == supportedOptions) && fieldParams.getBoolean("isHidden")) {
			itemList.clear();
		} else if (null != supportedOptions) {
			ArrayList<OptionItem> anyItems = new ArrayList<OptionItem>();

			for (OptionItem item : supportedOptions.getItems(null)) {
				if (item.getValue().equalsIgnoreCase("any")) {
					anyItems.add(item);
				}
			}
			// When the options hold exactly one Any item and the selection, lacking it, has as
			// many items as all other options together, it is replaced by Any. Example: options
			// Any, A, B, C with selection A, B, C become Any.
			if ((anyItems.size() == 1) && (itemList.size() == (supportedOptions.getCount() - 1))) {
				if (!itemList.contains(anyItems.get(0))) {
					itemList.clear();
					itemList.add(anyItems.get(0));
					criteria.setOptionValues(fieldName, anyItems);
				}
			}
			// Keep only those items that are supported by the UI definition
			itemList.removeIf(item -> !supportedOptions.containsValue(item.getValue()));
		}
	}

	protected boolean matchesUserRole(Bundle params) {
		boolean matches = true;
		String role = params.getString("userRole");

		// A condition without userRole always matches; otherwise the stored role must equal it
		// ignoring case, and "public" also matches when no role is stored.
		if (null != role) {
			SharedPreferences prefs = BaseApplication.getPrefs();
			String foundRole = prefs.getString("role", "");

			matches = role.equalsIgnoreCase(foundRole)
					|| ("public".equalsIgnoreCase(role) && foundRole.equals(""));
		}
		return matches;
	}

	protected boolean matchesSearchCategory(Bundle params) {
		String searchCategory = params.getString("searchCategory");

		// A condition naming a category fails when the criteria have none, since equalsIgnoreCase
		// returns false for null.
		if (null != searchCategory) {
			String filterCategory = criteria.getSearchCategory();

			return searchCategory.equalsIgnoreCase(filterCategory);
		}
		return true;
	}

	protected boolean evaluateCondition(Bundle params) {
		boolean result = false;
		String conditionField = params.getString("conditionField");

		// A bundle without conditionField counts as met.
		if (null == conditionField) {
			return true;
		}
		// Recording the field lets later edits to it rebuild all rows.
		if (!conditionFields.contains(conditionField)) {
			conditionFields.add(conditionField);
		}
		SearchFieldType fieldType = config.getFieldType(conditionField);

		switch (fieldType) {
		case CHECKBOX:
			// A checkbox condition without conditionValue never matches.
			if (params.containsKey("conditionValue")) {
				result = (params.getBoolean("conditionValue") == criteria.getBooleanValue(conditionField));
			} else {
				result = false;
			}
			break;
		case OPTION_LIST:
			ArrayList<String> valueList = params.getStringArrayList("conditionValueList");
			String value = params.getString("conditionValue");

			// A single conditionValue is treated as a one-item list; with both present only the
			// list is used.
			if ((null != value) && (null == valueList)) {
				valueList = new ArrayList<String>(1);
				valueList.add(value);
			}
			if (null != valueList) {
				ArrayList<OptionItem> optList = criteria.getOptionValues(conditionField);

				// An empty selection matches only a list containing Any or any; otherwise one
				// shared value is enough. Example: list [Sold, Pending] matches a selection
				// [Active, Sold].
				if ((null == optList) || (optList.size() <= 0)) {
					result = (valueList.contains("Any") || valueList.contains("any"));
				} else {
					result = false;

					for (OptionItem item : optList) {
						if (valueList.contains(item.getValue())) {
							result = true;
							break;
						}
					}
				}
			}
			break;
		// Other field types never match.
		default:
			result = false;
			break;
		}
		return result;
	}

	protected Bundle resolveConditions(Bundle fieldParams) {
		// Works on a new Bundle built from fieldParams, so the config's bundle keeps its original
		// keys.
		Bundle resolvedParams = new Bundle(fieldParams);
		ArrayList<Bundle> conditions = fieldParams.getParcelableArrayList("conditionList");

		if (null != conditions) {
			boolean firstIfEqual = true; // build eagerly with first match

			for (Bundle conditionParams : conditions) {
				boolean condResult = evaluateCondition(conditionParams);

				// Role and category can only turn a met condition into an unmet one.
				condResult = condResult && matchesUserRole(conditionParams) && matchesSearchCategory(conditionParams);
				Bundle ifParams = null;

				if (condResult) {
					// A met condition without ifEqual applies its own keys, conditionField
					// included, to the result.
					ifParams = conditionParams.getBundle("ifEqual");
					if (null == ifParams) {
						ifParams = conditionParams;
					}
				} else if (conditionParams.containsKey("ifNotEqual")) {
					ifParams = conditionParams.getBundle("ifNotEqual");
				}
				// The first applicable bundle overwrites keys outright; later ones go through
				// mergeBundles, which unions option and default lists and ANDs isHidden. Example:
				// a first isHidden true and a later isHidden false resolve to false.
				if (null != ifParams) {
					if (firstIfEqual) {
						firstIfEqual = false;
						// first replace all attributes
						resolvedParams.putAll(ifParams);
					} else {
						mergeBundles(ifParams, resolvedParams);
					}
				}
			}
		}
		return resolvedParams;
	}

	protected void applyFieldValue(String fieldName, SearchFieldType fieldType, Object fieldValue, boolean addValue,
			Bundle fieldParams) {
		// Values of the wrong type for the field are ignored rather than converted.
		if (fieldValue == null) {
			return;
		}
		switch (fieldType) {
		case CHECKBOX:
			if (fieldValue instanceof Boolean) {
				criteria.setBooleanValue(fieldName, (Boolean)fieldValue);
			}
			break;
		case DATE:
			// Dates arrive as epoch milliseconds.
			if (fieldValue instanceof Long) {
				Date date = new Date((Long)fieldValue);

				criteria.setDateValue(fieldName, date);
			}
			break;
		case MIN_RANGE:
		case MAX_RANGE:
		case MIN_MAX_RANGE:
			if (fieldValue instanceof RangeValue) {
				criteria.setRangeValue(fieldName, (RangeValue)fieldValue);
			}
			break;
		case OPTION_LIST:
			ArrayList<String> resultList = null;

			if (fieldValue instanceof ArrayList<?>) {
				@SuppressWarnings("unchecked")
				ArrayList<String> result = (ArrayList<String>)fieldValue;

				resultList = result;
			} else if (fieldValue instanceof String) {
				resultList = new ArrayList<String>(1);
				resultList.add((String)fieldValue);
			}
			if (null == resultList) {
				return;
			}
			OptionList options = getOptionList(fieldName, fieldParams);

			if (null == options) {
				return;
			}
			ArrayList<OptionItem> optList = null;

			if (addValue) {
				optList = criteria.getOptionValues(fieldName);
			} else {
				optList = new ArrayList<OptionItem>(resultList.size());
			}
			// Unknown strings are dropped and duplicates skipped; with addValue the items are
			// appended to the current selection.
			for (String optVal : resultList) {
				OptionItem item = options.findItem(optVal);

				if ((null != item) && !optList.contains(item)) {
					optList.add(item);
				}
			}
			// If no string matched an option, the current selection is left unchanged.
			if (optList.size() > 0) {
				criteria.setOptionValues(fieldName, optList);
			}
			break;
		default:
			break;
		}
	}

	protected String summarizeOptions(List<OptionItem> optList, OptionList options, boolean alwaysShowSelectedCount) {
		String result;
		int optCount = 0;

		// Any items do not count as selections.
		if (optList != null) {
			for (OptionItem item : optList) {
				if (!item.isAny()) {
					optCount++;
				}
			}
		}
		// With nothing selected, the text of the option whose value is empty is used when one
		// exists, else "Any".
		if (optCount == 0) {
			OptionItem item = null;

			result = "Any";
			if (null != options) {
				item = options.findItem("");
				if (null != item) {
					result = item.getDisplayText();
				}
			}
		} else {
			// Example: three selected items give "3 Selected " with its trailing space; one item
			// gives its own text unless alwaysShowSelectedCount is set.
			if (optCount == 1 && !alwaysShowSelectedCount) {
				result = optList.get(0).getDisplayText();
			} else {
				result = String.valueOf(optCount) + " Selected ";
			}
		}
		return result;
	}

	protected void updateSaveButtonEnabled() {
		// Saving is possible exactly when SearchPolicy would let the criteria run.
		setSaveButtonEnabled(SearchPolicy.canRunSearch(criteria));
	}

	protected void updateSearchIcon() {
		if (null != searchText) {
			int drawableId = DrawableIds.ic_search;

			if (searchText.hasFocus()) {
				drawableId = DrawableIds.ic_search_focused;
			}
			searchText.setCompoundDrawables(drawableId, 0, 0, 0);
		}
	}

	protected void showEulaLink() {
		if (null == getContext()) {
			return;
		}
		String pkgName = getContext().getPackageName();
		Resources res = getResources();
		// The view is found by resource name at runtime, so the layout need not declare it.
		int linkId = res.getIdentifier("terms_conditions_text_and_link", "id", pkgName);
		TextView linkView = (TextView)rootView.findViewById(linkId);
		String eulaUrl = config.getString("EULA");

		if (null != linkView) {
			if (null != eulaUrl) {
				// The {EULA_LINK} placeholder is replaced by the configured URL; clicking the link
				// posts a MessageEvent with the EULA title instead of opening it here.
				String eulaString = getString(StringIds.eula_text).replace("{EULA_LINK}",
						eulaUrl);
				CharSequence eulaText = ViewUtils.createLinkedText(eulaString, new TextLinkSpan.LinkClickListener() {

					@Override
					public void onLinkClick(String linkUrl) {
						EventBusManager.post(new MessageEvent(linkUrl,
								StringIds.eula_title));
					}

				});

				linkView.setText(eulaText);
				linkView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				// Without a configured EULA URL the view is hidden.
				linkView.setVisibility(View.GONE);
			}
		}
	}

	protected boolean checkVowAgreement(FilterCriteria fc) {
		// Returns false after showing the agreement dialog, and callers then drop their pending
		// copy; onEvent(VowAccountEvent) handles the dialog's outcome.
		if (fc.requiresVowAgreement(null) && !AccountUtils.hasVowAgreement()) {
			AccountUtils.showVowAgreementDialog(getFragmentManager(), fc);
			return false;
		}
		return true;
	}

	protected boolean geocodeLocation(final FilterCriteria fc) {
		// Geocodes only when no result is displayed, the search is not bounded, the city or zip
		// text is not empty and the type is a region map or list. Otherwise the map center is
		// cleared, unless a result is shown or the search is bounded, and false is returned.
		if (!centerAtSearch && !fc.isBoundedSearch()) {
			String locationText = fc.getLocationSearchCityOrZipCode();
			if (!TextUtils.isEmpty(locationText)) {
				HomeOptions.SearchType searchType = fc.getLocationSearchType();

				if ((searchType == HomeOptions.SearchType.REGION_MAP)
						|| (searchType == HomeOptions.SearchType.REGION_LIST)) {
					boolean useMlsId = false;
					// Zip codes never use MLS id mode; other text does when it looks like an MLS
					// number.
					if (!MlsNumberValidator.isZipCode(locationText)) {
						useMlsId = MlsNumberValidator.isMlsNumber(locationText);
					}
					geocodeTask = new GeocodeTask(getActivity(), useMlsId);
					geocodeTask.setListener(new GeocodeTask.GeocodeListener() {
						@Override
						public void onGeocoded(List<Address> results) {
							// Only the first address is used; no results become null, which
							// onGeocodeResult reports as not found.
							Address address = ((null != results) && (results.size() > 0)) ? results.get(0) : null;

							onGeocodeResult(address, fc);
						}
					});
					geocodeTask.execute(locationText);
					return true;
				}
			}
			fc.setMapCenterCoordinate(null);
		}
		return false;
	}

	protected void onGeocodeResult(Address address, FilterCriteria fc) {
		// Without an address only a dialog is shown, and only while attached.
		if (null == address) {
			if (getActivity() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(StringIds.location_not_found_title);
				builder.setMessage(StringIds.location_not_found_message);
				builder.setNeutralButton(StringIds.dialog_ok, null);
				builder.show();
			}
		} else {
			MraSearchItem selectedItem = fc.getSearchItem();
			// analytics for search button and search event
			HashMap<String, String> analyticsParams = new HashMap<String, String>();

			// The centerAt flag marks the copy made for a center-at suggestion: the item gets the
			// coordinates and joins the recents, and the working criteria are centered and
			// searched. A search-button geocode centers and searches the geocoded object itself.
			if (fc.getBooleanValue("centerAt") && (null != selectedItem)) {
				if (null != suggestionAdapter) {
					selectedItem.setLatitude(address.getLatitude());
					selectedItem.setLongitude(address.getLongitude());
					suggestionAdapter.addRecentItem(selectedItem);
				}
				criteria.setSearchTitle(selectedItem.getSearchTitle());
				criteria.setMapCenterCoordinate(address.getLatitude(), address.getLongitude());

				runSearchForItem(true, selectedItem);
				runSearch(criteria);
				analyticsParams.put("SearchType", "google_list");
			} else {
				fc.setMapCenterCoordinate(address.getLatitude(), address.getLongitude());

				runSearch(fc);
				analyticsParams.put("SearchType", "google_search");
			}
			HsAnalytics.trackEvent("search", "chose autocomplete", null,
					"SearchBarSearchConducted", analyticsParams);

            if (selectedItem != null) {
                HomeOptions.SearchItem searchItem = selectedItem.getType();
                if (searchItem != null) {
                    HsAnalytics.track(AnalyticsEvent.createWithProperty("Connect Autocomplete Option Selected","search_type", searchItem.getJsonName()));
                }
            }
		}
		// Always re-enables suggestion queries, ending the span onSuggestionSelected started
		// before geocoding.
		suppressTextWatch = false;
	}

	protected void runSearchForItem(boolean searchMode, MraSearchItem searchItem) {
		// True shows the item as a result with input disabled; false returns to editing. The
		// header is never hidden here.
		updateSearchState(searchMode, searchMode, false, searchItem);
	}

	protected void applyDefaultValue(String fieldName, SearchFieldType fieldType, Bundle fieldParams) {
		// For checkbox, date and range fields the snapshot's value wins over the config default;
		// for option lists config defaults win over the snapshot, and with neither the selection
		// is cleared.
		switch (fieldType) {
		case CHECKBOX:
			if ((null != previousCriteria) && previousCriteria.hasBooleanValue(fieldName)) {
				criteria.setBooleanValue(fieldName, previousCriteria.getBooleanValue(fieldName));
			} else if (fieldParams.containsKey("defaultValue")) {
                applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValue"), false, fieldParams);
			}
			break;
		case DATE:
			if ((null != previousCriteria) && previousCriteria.hasDateValue(fieldName)) {
				criteria.setDateValue(fieldName, previousCriteria.getDateValue(fieldName));
			} else if (fieldParams.containsKey("defaultValue")) {
                applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValue"), false, fieldParams);
			}
			break;
		case MAX_RANGE:
		case MIN_MAX_RANGE:
		case MIN_RANGE:
			if ((null != previousCriteria) && previousCriteria.hasRangeValue(fieldName)) {
				criteria.setRangeValue(fieldName, previousCriteria.getRangeValue(fieldName));
			} else if (fieldParams.containsKey("defaultValue")) {
                applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValue"), false, fieldParams);
			}
			break;
		case OPTION_LIST:
			if (fieldParams.containsKey("defaultValueList")) {
                applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValueList"), false, fieldParams);
			} else if (fieldParams.containsKey("defaultValue")) {
                applyFieldValue(fieldName, fieldType, fieldParams.get("defaultValue"), false, fieldParams);
			} else if ((null != previousCriteria) && previousCriteria.hasOptionValues(fieldName)) {
				criteria.setOptionValues(fieldName, previousCriteria.getOptionValues(fieldName));
			} else {
				criteria.setOptionValues(fieldName, null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the visual presentation of a row in the search criteria.
	 * 
	 * @param fieldParams the attributes of the row
	 * @param displayValue the text describing the field value
	 * @param listViewId the list containing the row
	 * @param index the position of the row within the list.
	 */
	protected void updateRowValue(Bundle fieldParams, String displayValue, int listViewId, int index) {
		ListView listView = (ListView)rootView.findViewById(listViewId);
		ArrayList<SearchRow> rowList = sectionRows.get(listViewId);

		// Nothing happens for an unknown list or an index beyond its rows.
		if ((null == rowList) || (index >= rowList.size())) {
			return;
		}

		// get the table cell in the indicated row
		SearchRow row = rowList.get(index);

		switch (row.getRowType()) {
		case DateRow:
		case MultiSelectRow:
		case SpinnerRow:
			// getChildAt counts laid-out children; each list is sized to show all rows, so the
			// child index matches the row index.
			TextView rowValueText = (TextView)listView.getChildAt(index).findViewById(IdRes.row_value);

			rowValueText.setText(displayValue);
			break;
		default:
			break;
		}

		// If a condition was changed then refresh the entire search
		String fieldName = fieldParams.getString("fieldName");

		// A changed condition field can change other rows, so all rows are rebuilt.
		if (conditionFields.contains(fieldName)) {
			rebuildSearchRows(true);
		}
		// Any change clears the saved-search flag.
		criteria.setHomeSpotterSavedSearch(false);
		updateSaveButtonEnabled();
	}

	protected void setSaveButtonEnabled(boolean enabled) {
		if (null != saveSearchButton) {
			saveSearchButton.setEnabled(enabled);
		}
	}

	protected void applyOptionValues(Bundle fieldParams, List<OptionItem> selectedItems) {
		// -1 for list and index means no row text is updated.
		applyOptionValuesAt(fieldParams, selectedItems, -1, -1);
	}

	protected void applyOptionValuesAt(Bundle fieldParams, List<OptionItem> selectedItems, int listViewId, int index) {
		SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));

		if (fieldType != SearchFieldType.OPTION_LIST) {
            return;
        }
		String fieldName = fieldParams.getString("fieldName");
		boolean alwaysShowSelectedCount = fieldParams.getBoolean("alwaysShowSelectedCount");

		// An empty selection falls back to defaults.
		if ((null == selectedItems) || selectedItems.isEmpty()) {
			applyDefaultValue(fieldName, fieldType, fieldParams);
			selectedItems = criteria.getOptionValues(fieldName);
		}
		// Changes go to a copy and are committed only if checkVowAgreement passes; otherwise the
		// copy is dropped and the row is left alone.
		FilterCriteria fc = criteria.createCopy();

		fc.setOptionValues(fieldName, (ArrayList)selectedItems);
		selectedItems = fc.getOptionValues(fieldName);

		if (checkVowAgreement(fc)) {
			criteria = fc;

			// prevent nested "Any" values
			ArrayList<OptionItem> anyItems = new ArrayList<OptionItem>();

			if (selectedItems != null) {
				for (OptionItem item : selectedItems) {
					if (item.getValue().equalsIgnoreCase("any")) {
						anyItems.add(item);
					}
				}
			}
			// If any Any item was chosen, the selection becomes the Any items alone. Example:
			// [Any, Condo] becomes [Any].
			if (!anyItems.isEmpty()) {
				selectedItems.removeAll(anyItems);
				criteria.setOptionValues(fieldName, anyItems);
				selectedItems = anyItems;
			}

			String rowLabel = summarizeOptions(selectedItems, getOptionList(fieldName, fieldParams),
					alwaysShowSelectedCount);
            fieldLabels.put(fieldName, rowLabel);

			if ((null != selectedItems) && !selectedItems.isEmpty()) {
				OptionItem firstItem = (selectedItems.size() == 0) ? null : selectedItems.get(0);

				// The first item keeps the field unless the field is EXTRA_FIELD or MLS_ID and
				// that item's value is empty; then the field is reset instead.
				if ((null != firstItem)
						&& (((PropertyField.EXTRA_FIELD != PropertyField.fromString(fieldName))
							&& !PropertyField.MLS_ID.getName().equalsIgnoreCase(fieldName))
							|| !TextUtils.isEmpty(firstItem.getValue()))) {
					// This replaces the summary label stored above with the item list's text.
					fieldLabels.put(fieldName, selectedItems.toString());
				} else {
					criteria.resetField(fieldName, SearchFieldType.OPTION_LIST);
				}
			} else {
				fieldLabels.remove(fieldName);
			}
			if ((listViewId != -1) && (index != -1)) {
				updateRowValue(fieldParams, rowLabel, listViewId, index);
			}
		}
	}

	protected void applyRangeValue(Bundle fieldParams, RangeValue selectedValue, int listViewId, int index) {
		SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));

		if ((fieldType != SearchFieldType.MIN_RANGE) && (fieldType != SearchFieldType.MAX_RANGE)
				&& (fieldType != SearchFieldType.MIN_MAX_RANGE)) {
            return;
        }
		String fieldName = fieldParams.getString("fieldName");
		String newValue = "Any";

		// An unset range clears the value without an agreement check.
		if (selectedValue.isUnset()) {
			criteria.setRangeValue(fieldName, null);
			fieldLabels.remove(fieldName);
		} else {
			FilterCriteria fc = criteria.createCopy();

			fc.setRangeValue(fieldName, selectedValue);
			if (checkVowAgreement(fc)) {
				criteria = fc;
				newValue = formatRange(selectedValue);
				fieldLabels.put(fieldName, newValue);
			}
		}
		updateRowValue(fieldParams, newValue, listViewId, index);
	}

	protected void applyDateValue(Bundle fieldParams, Calendar date, int listViewId, int index) {
		SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));

		if (fieldType != SearchFieldType.DATE) {
            return;
        }
		String fieldName = fieldParams.getString("fieldName");
		FilterCriteria fc = criteria.createCopy();

		// Calendar millis become a Date for the criteria.
		fc.setDateValue(fieldName, new Date(date.getTimeInMillis()));

		String newValue = "";

		if (checkVowAgreement(fc)) {
			criteria = fc;
			// Same pattern as date rows in buildSearchRows.
			newValue = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(date.getTimeInMillis());
			fieldLabels.put(fieldName, newValue);
		} else {
			fieldLabels.remove(fieldName);
		}
		updateRowValue(fieldParams, newValue, listViewId, index);
	}

	protected void trackClearSearch() {
		HsAnalytics.trackEvent("search", "clear search",
				"from search criteria");
	}

	protected void trackResetSearch() {
		HsAnalytics.trackEvent("search", "reset search",
				"from search criteria");
	}

	@Override
	public void onRangeSelected(SearchRow row, int rangeIndex) {
		Bundle fieldParams = row.getBundle();
		SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
		String fieldName = fieldParams.getString("fieldName");
		RangeValue newValue = new RangeValue();

		// Slider callback: position 0 is the prompt and clears the range; position i picks option
		// i-1 as the minimum for MIN_RANGE fields and as the maximum otherwise, leaving the other
		// end null.
		if (rangeIndex > 0) {
			OptionItem selectedOption = getOptionList(fieldName, fieldParams).getItem(rangeIndex
					- 1);

			if (null != selectedOption) {
				if (fieldType == SearchFieldType.MIN_RANGE) {
					newValue = new RangeValue(selectedOption, null);
				} else {
					newValue = new RangeValue(null, selectedOption);
				}
			}
		}
		if (newValue.isUnset() || (null == fieldName)) {
			fieldLabels.remove(fieldName);
			criteria.setRangeValue(fieldName, null);
		} else {
			fieldLabels.put(fieldName, newValue.toString());
			criteria.setRangeValue(fieldName, newValue);
		}
		// No agreement check runs and no row text is rewritten here; only the saved-search flag
		// and save button are updated.
		criteria.setHomeSpotterSavedSearch(false);
		updateSaveButtonEnabled();
	}

	protected void onRowSelected(int listViewId, View view, int index, Bundle fieldParams) {
		String fieldTypeName = fieldParams.getString("fieldType");
		SearchFieldType fieldType = SearchFieldType.fromString(fieldTypeName);

		if (fieldType == SearchFieldType.UNKNOWN) {
			return;
		}
		// Saved so onSaveInstanceState can store the row behind an open picker.
		savedListViewId = listViewId;
		savedIndex = index;
		savedFieldParams = fieldParams;
		WidgetType widgetType = WidgetType.getFieldWidgetType(fieldParams.getString("widgetType"), fieldType);

		// Toggle switch and slider widgets do nothing here.
		switch (widgetType) {
		case CHECKBOX:
			toggleCheckboxRow(listViewId, view, index, fieldParams);
			break;
		case DATE_PICKER:
			openDatePicker(listViewId, view, index, fieldParams);
			break;
		case OPTION_PICKER:
			openOptionPicker(listViewId, view, index, fieldParams);
			break;
		case RANGE_PICKER:
			openRangePicker(listViewId, view, index, fieldParams);
			break;
		default:
			break;
		}
	}

	protected void openRangePicker(int listViewId, View view, int index, final Bundle fieldParams) {
		String dialogTitle = fieldParams.getString("pickerText");
		final String fieldName = fieldParams.getString("fieldName");
		SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
		OptionList options = (OptionList)fieldParams.getParcelable("optionList");

		if (null == options) {
			options = HomeOptions.getOptionList(fieldName);
		}
		final RangeSpinnerFragment fragment = new RangeSpinnerFragment();

		if (null != dialogTitle) {
			fragment.setDialogTitle(dialogTitle);
		}
		fragment.setTitle(fieldName);
		// MIN_MAX_RANGE fields get both lists.
		if ((fieldType == SearchFieldType.MIN_RANGE) || (fieldType == SearchFieldType.MIN_MAX_RANGE)) {
			fragment.setMinValues(options);
		}
		if ((fieldType == SearchFieldType.MAX_RANGE) || (fieldType == SearchFieldType.MIN_MAX_RANGE)) {
			fragment.setMaxValues(options);
		}
		RangeValue rangeValue = criteria.getRangeValue(fieldName);

		if (null != rangeValue) {
			fragment.setSelectedRange(rangeValue);
		}
		fragment.setListener(new RangeSpinnerFragment.OnRangeSelectedListener() {
			@Override
			public void onRangeSelected(RangeSpinnerFragment fragment, RangeValue rangeValue) {
				applyRangeValue(fieldParams, rangeValue, listViewId, index);
			}
		});
		// All pickers share this tag, which restoreDialogCallbacks uses to find them.
		fragment.show(getFragmentManager(), "optionFragmentDialog");
	}

	protected void toggleCheckboxRow(int listViewId, View view, int index, Bundle fieldParams) {
		// Get the toggle switch and its current state
		String fieldName = fieldParams.getString("fieldName");
		SearchFieldType fieldType = SearchFieldType.fromString(fieldParams.getString("fieldType"));
		SwitchCompat toggleSwitch = (SwitchCompat)view.findViewById(IdRes.row_switch);
		// The new state is computed from the current switch; the switch is flipped only once the
		// change is approved.
		boolean isChecked = !toggleSwitch.isChecked();
		FilterCriteria fc = criteria.createCopy();

		if (fieldType == SearchFieldType.CHECKBOX) {
			fc.setBooleanValue(fieldName, isChecked);
			// Clear the Home Spotter Saved Search flag because something is different in the search
			fc.setHomeSpotterSavedSearch(false);
		} else if (fieldType == SearchFieldType.DATE) {
			// A checked date toggle takes the configured valueIfChecked; an unparsable value
			// leaves the date as it was.
			if (isChecked) {
				// determine the date value
				Date date = AppConfig.parseDate(fieldParams.getString("valueIfChecked"));

				if (null != date) {
					fc.setDateValue(fieldName, date);
					// Clear the Home Spotter Saved Search flag because something is different in the search
					fc.setHomeSpotterSavedSearch(false);
				}
			} else {
				fc.setDateValue(fieldName, null);
				// Clear the Home Spotter Saved Search flag because something is different in the search
				fc.setHomeSpotterSavedSearch(false);
			}
		}
		if (checkVowAgreement(fc)) {
			// toggle the switch
			toggleSwitch.toggle();
			criteria = fc;

			// If a condition was changed then refresh the entire search
			if (conditionFields.contains(fieldName)) {
				rebuildSearchRows(true);
			}
		}
		// Special logic for property status toggles
		if ((null != fieldName) && fieldName.contains("PropertyStatusToggle")) {
			boolean hasResult = false;

			for (String name : criteria.getBooleanFieldNames()) {
				if ((null != name) && name.contains("PropertyStatusToggle") && criteria.getBooleanValue(name)) {
					hasResult = true;
					break;
				}
			}
			if (!hasResult) {
				FilterCriteria tempCriteria = new FilterCriteria();

				for (String name : tempCriteria.getBooleanFieldNames()) {
					if ((null != name) && name.contains("PropertyStatusToggle")) {
						if (tempCriteria.getBooleanValue(name)) {
							criteria.setBooleanValue(name, true);
							// Clear the Home Spotter Saved Search flag because something is different in the search
							fc.setHomeSpotterSavedSearch(false);
						}
					}
				}
				// reset the rows
				rebuildSearchRows(true);
			}
		}
		updateSaveButtonEnabled();
	}

	protected void openOptionPicker(int listViewId, View view, int index, final Bundle fieldParams) {
		String dialogTitle = fieldParams.getString("pickerText");
		final String fieldName = fieldParams.getString("fieldName");
		boolean multiSelect = fieldParams.getBoolean("multipleSelections");

		OptionList options = (OptionList)fieldParams.getParcelable("optionList");

		if (null == options) {
			// With MLS switching enabled, the MlsId field lists MLS options from ListingSwitcher
			// instead of the global list.
			if(config.getBoolean("mraMlsSwitchingEnabled") && "MlsId".equals(fieldName)) {
				options = ListingSwitcher.getInstance().getMlsOptionList(false, true);
			} else {
				options = HomeOptions.getOptionList(fieldName);
			}
		}
		OptionSelectDialogFragment fragment = new OptionSelectDialogFragment();

		if (null != dialogTitle) {
			fragment.setDialogTitle(dialogTitle);
		}
        fragment.setTitle(fieldName);
		fragment.setMultiSelect(multiSelect);
		fragment.setOptionList(options);
		List<OptionItem> selectedItems = criteria.getOptionValues(fieldName);

		// With no selection in criteria, the option list's defaults are preselected.
		if (null == selectedItems) {
			selectedItems = options.getDefaultItems();
		}
        if ((null != selectedItems) && !selectedItems.isEmpty()) {
			fragment.setSelectedItems(selectedItems);
		}
		fragment.setListener(new OptionSelectDialogFragment.OnSelectionListener() {
			@Override
			public void onSelection(OptionSelectDialogFragment fragment, List<OptionItem> selection) {
				applyOptionValuesAt(fieldParams, selection, listViewId, index);
			}

		});
		fragment.show(getFragmentManager(), "optionFragmentDialog");
	}

	protected void openDatePicker(final int listViewId, View view, final int index, final Bundle fieldParams) {
		String dialogTitle = fieldParams.getString("pickerText");
		final String fieldName = fieldParams.getString("fieldName");
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();

		if (null != dialogTitle) {
			fragment.setDialogTitle(dialogTitle);
		}
        fragment.setTitle(fieldName);
		Date date = criteria.getDateValue(fieldName);

		// An existing date is preselected.
		if (null != date) {
			fragment.setSelectedDate(date);
		}
		fragment.setListener(new DatePickerDialogFragment.DateSetListener() {
			@Override
			public void onDateSet(DatePickerDialogFragment dialog, Calendar date) {
				applyDateValue(fieldParams, date, listViewId, index);
			}
		});
		fragment.show(getFragmentManager(), "optionFragmentDialog");
	}
}
