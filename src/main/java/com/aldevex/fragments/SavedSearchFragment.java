/*
 * Shows the user's saved searches in a filterable list and turns a tapped search into an
 * AnnotationEvent posted on the event bus. LoadSearchesTask fetches searches in the background
 * from the MLS API, an XML query or both, then hands them to SearchAdapter, which keeps a full
 * list and a filtered visible list. Edit mode, toggled from a layout button or a phone menu item,
 * switches rows from running a search to editing or deleting it. A delete removes the row at once,
 * and DeleteSearchTask puts it back if the server call fails. The background tasks reach the
 * fragment through weak references, and onStop cancels the load and MLS tasks.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.branding.TaskUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.SavedSearchHttpApi;
import com.aldevex.mappers.SavedSearchMapper;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.util.DeviceUtils;
import com.aldevex.util.FilterDescriptionsKt;
import com.aldevex.util.SavedSearchUtils;
import com.aldevex.views.ContactMenuOption;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Implements FilterDialogFragment.FilterListener so the filter dialog opened for bounded searches
 * can hand its criteria back through onFilterApplied.
 */
public class SavedSearchFragment extends BaseDataFragment<SavedSearch> implements FilterDialogFragment.FilterListener
{
    public static final String TAG = SavedSearchFragment.class.getSimpleName();

    private SearchAdapter adapter;
    /**
     * The latest MLS property lookup; it is cancelled before a new one starts and again in onStop.
     */
    private MlsSearchTask mlsSearchTask;
    /**
     * The most recent load task; loadSearches replaces it on each call.
     */
    private LoadSearchesTask loadSearchesTask;
    private MenuItem editMenuItem;
    private Button editButton;
    /**
     * When true, rows show delete buttons and open the save dialog instead of running the search;
     * it is kept across recreation as 1 or 0 under "isEditMode".
     */
    private boolean editMode;
    /**
     * True when any retrieved search is editable; set in createContentView and used for the menu
     * item's visibility.
     */
    private boolean hasSavedSearches;

    /**
     * Arguments are an empty bundle; the fragment needs no parameters.
     */
    public static SavedSearchFragment newInstance()
    {
        final SavedSearchFragment fragment = new SavedSearchFragment();
        final Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getTabId()
    {
        return R.string.label_saved_searches;
    }

    @Override
    public String getScreenTitle()
    {
        return TAG;
    }

    @Override
    public int getNavigationItemId()
    {
        return R.id.nav_saved_searches;
    }

    @Override
    public void onLoginRequired()
    {
        showLoginDialog(this);
    }

    @Override
    public void onSelectDefault()
    {
        EventBusManager.post(ContactMenuOption.SELECT_DEFAULT);
    }

    /**
     * Called back by the FilterDialogFragment opened in showFilterDialog, with the criteria the
     * user confirmed.
     */
    @Override
    public void onFilterApplied(FilterCriteria criteria)
    {
        runSavedSearch(criteria);
    }

    /**
     * The view is a row's delete button, which getView tags with its SavedSearch; searches without
     * an id are ignored because the delete call sends that id.
     */
    private void confirmDelete(View view)
    {
        final SavedSearch search = (SavedSearch) view.getTag();

        if(search == null || search.getId() == null)
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.remove_saved_search_title);
        builder.setMessage(R.string.remove_saved_search_description);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The row is removed before the server answers so it disappears at once;
                // DeleteSearchTask adds it back if the delete fails.
                adapter.removeSearch(search);
                new DeleteSearchTask(search, SavedSearchFragment.this).execute();
                HashMap<String, String> metadata = new HashMap<>(1);
                metadata.put("identifier", search.getId());
                HsAnalytics.trackEvent("search", "delete saved search",
                        null, null, metadata);
            }
        });

        builder.setNegativeButton(R.string.button_cancel, null);
        builder.create();
        builder.show();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if(getActivity() != null)
            HsAnalytics.trackScreen(getActivity(), "mls saved searches");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter is built here rather than with the view, so its lists live through view
        // recreation; delete-button clicks go to confirmDelete.
        adapter = new SearchAdapter(getContext(), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                confirmDelete(view);
            }
        });

        // On a fresh start the searches are loaded. On recreation the retrieved list is reused,
        // and a reload happens only when there is no list and handleCurrentException(true) returns
        // false.
        if(savedInstanceState == null)
        {
            loadSearches();
        }
        else
        {
            final List<SavedSearch> list = getRetrievedList();

            if(list != null)
                adapter.addSearches(list);
            else if(!handleCurrentException(true))
                loadSearches();

            setEditMode(savedInstanceState.getInt("isEditMode", 0) == 1);
        }

        // The options menu is requested only when FragmentNavigator.isPhone() is true; otherwise
        // edit mode relies on the layout's edit button.
        setHasOptionsMenu(FragmentNavigator.isPhone());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.saved_search_menu, menu);
        // The menu can be built after edit mode was restored, so the item's visibility and label
        // are set from the current state here.
        editMenuItem = menu.findItem(R.id.menu_saved_search_edit);

        if(editMenuItem != null)
        {
            editMenuItem.setVisible(hasSavedSearches);
            updateEditLabel(editMode);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Applies a search saved in SaveSearchFragment: updateSearch replaces a matching entry or
     * appends a new one. The sticky event is removed afterwards even when nothing was applied.
     */
    public void onEvent(SaveSearchFragment.SearchSavedEvent event)
    {
        if(event.search != null && adapter != null)
            adapter.updateSearch(event.search);

        EventBusManager.removeStickyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menu_saved_search_edit)
        {
            toggleEditMode();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored as an int, 1 for edit mode and 0 otherwise; onCreate reads it back.
        outState.putInt("isEditMode", editMode ? 1 : 0);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The fragment receives events only between onStart and onStop.
        EventBusManager.ensureRegistered(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        EventBusManager.unregister(this);

        // Cancelling with true interrupts the running background work. DeleteSearchTask is not
        // cancelled here, so a pending delete still finishes and checks its weak reference.
        TaskUtils.cancelTask(mlsSearchTask, true);
        TaskUtils.cancelTask(loadSearchesTask, true);
    }

    @Override
    public void onRetry()
    {
        // Starts a fresh load task after an error.
        loadSearches();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView = inflater.inflate(R.layout.fragment_saved_search, container, false);

        if(contentView != null)
        {
            // On first creation the retrieved list is still null, so this is false until
            // LoadSearchesTask calls setEditVisible with the loaded searches.
            hasSavedSearches = hasEditable(getRetrievedList());
            editButton = contentView.findViewById(R.id.edit_button);

            if(editButton != null)
            {
                editButton.setVisibility(hasSavedSearches ? View.VISIBLE : View.GONE);
                updateEditLabel(editMode);

                editButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        toggleEditMode();
                    }
                });
            }

            final ListView listView = contentView.findViewById(android.R.id.list);
            listView.setAdapter(adapter);

           listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
           {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id)
               {
                   // pendingRequestId holds the last tapped position, so a second tap on the same
                   // row is ignored until it is reset to -1, which the edit-mode branch of
                   // onSearchClicked and showFilterDialog do.
                   if(pendingRequestId != position)
                   {
                       pendingRequestId = position;
                       onSearchClicked(view, (SavedSearch) parent.getAdapter().getItem(position));
                   }
               }
           });

           if(ApiManager.getInstance().isPagingEnabled())
           {
               // load more when the list is scrolled near its end
               listView.setOnScrollListener(new AbsListView.OnScrollListener()
               {
                   @Override
                   public void onScrollStateChanged(AbsListView view, int scrollState)
                   {
                       // For example, with 20 rows the threshold is 20 - 1 - 3 = 16, so a load
                       // starts once scrolling stops with any of the last four rows visible.
                       if(scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1 - 3)
                           loadSearches();
                   }

                   @Override
                   public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
               });
           }

           final EditText searchField = contentView.findViewById(R.id.filter_text);

           if(searchField != null)
           {
               searchField.addTextChangedListener(new TextWatcher()
               {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Filtering runs asynchronously through SearchFilter, and its
                        // publishResults swaps in the matching list.
                        final String filter = searchField.getText().toString();

                        adapter.getFilter().filter(filter);
                        adapter.notifyDataSetChanged();
                    }
               });
           }

           if(TaskUtils.cancelTask(loadSearchesTask, false))
               setMessageVisible(true);
        }

        return contentView;
    }

    /**
     * Builds saved-search criteria from the search name and the MLS property uids returned by
     * MlsSearchTask, then posts them as an AnnotationEvent after hiding the loading message.
     */
    private void onPropertiesLoaded(List<String> uids, String searchName)
    {
        setMessageVisible(false);
        Timber.d("Loaded " + uids.size() + " properties");
        Timber.d("PropertyUids: " + uids.toString());
        FilterCriteria criteria = SearchCriteriaBuilder.createSavedSearchCriteria(searchName , uids);
        dev.percula.ktx.a.a(criteria.getPropertyUids(), uids);
        EventBusManager.post(new AnnotationEvent(criteria));
    }

    /**
     * Edit mode opens the save dialog for editable searches that have criteria. Outside edit mode,
     * criteria either run directly or go through the filter dialog first. Searches without
     * criteria are resolved through the MLS API when integration is on; otherwise they are posted
     * as a listing-id lookup by saved-search id.
     */
    private void onSearchClicked(View view, SavedSearch search)
    {
        final FilterCriteria criteria = search.getFilterCriteria();

        if(editMode)
        {
            // Reset so the same row can be tapped again while editing.
            pendingRequestId = -1;
            if (search.isEditable() && criteria != null)
            {
                showSaveSearchDialog(search);

                HashMap<String, String> metadata = new HashMap<>(1);
                metadata.put("identifier", search.getId());
                HsAnalytics.trackEvent("search", "edit saved search",
                        null, null, metadata);
            }
        }
        else if(criteria != null)
        {
            // A url is taken only from a search item of type BOUNDED_SEARCH. For example, a
            // bounded search with a url and no GeoJSON opens the filter dialog, while the same
            // search with GeoJSON data runs directly.
            final String url = (criteria.getSearchItem() == null
                    || criteria.getSearchItem().getType() != HomeOptions.SearchItem.BOUNDED_SEARCH) ? null
                    : criteria.getSearchItem().getUrl();

            if(!TextUtils.isEmpty(url) && TextUtils.isEmpty(criteria.getGeoJsonData()))
                showFilterDialog(criteria);
            else
                runSavedSearch(criteria);
        }
        else if(ApiManager.getInstance().isMlsIntegrationEnabled())
        {
            // The previous lookup is cancelled so its result is not posted after this newer tap.
            TaskUtils.cancelTask(mlsSearchTask, true);
            mlsSearchTask = new MlsSearchTask(this, view, search.getName());
            // The SavedSearch itself is passed as the task's MraCartInfo parameter.
            mlsSearchTask.execute(search);
            HsAnalytics.trackEvent("mls integration", "view saved search", "from mls menu");
            HsAnalytics.track(AnalyticsEvent.createApi("Connect MLS Saved Search Run"));
        }
        else
        {
            // Criteria are built with no uids, and the saved-search id is attached so the listing
            // ids can be looked up by it.
            final FilterCriteria ids = SearchCriteriaBuilder.createSavedSearchCriteria(search.getName(), null);
            ids.setSavedSearchId(search.getId());
            EventBusManager.post(new AnnotationEvent(AnnotationEvent.Type.ListingIds, ids));
            HsAnalytics.trackEvent("search", "saved search", "from menu");
        }
    }

    private void runSavedSearch(final FilterCriteria criteria)
    {
        EventBusManager.post(new AnnotationEvent(AnnotationEvent.Type.SavedSearch, criteria));
        HsAnalytics.trackEvent("search", "saved search", "from menu");
    }

    private void updateEditLabel(boolean editMode)
    {
        // Shows the save label while editing and the edit label otherwise; the layout button takes
        // precedence, and the menu item is used only when there is no button.
        final int labelResId = editMode ? R.string.label_save : R.string.label_edit;

        if(editButton != null)
            editButton.setText(labelResId);
        else if(editMenuItem != null)
            editMenuItem.setTitle(labelResId);
    }

    private void setEditMode(boolean editMode)
    {
        // notifyDataSetChanged redraws every row, because getView and isEnabled both read
        // editMode.
        this.editMode = editMode;
        updateEditLabel(editMode);
        adapter.notifyDataSetChanged();
    }

    /**
     * Uses the same precedence as updateEditLabel: the layout button first, then the menu item.
     */
    private void setEditVisible(boolean visible)
    {
        if(editButton != null)
            editButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        else if(editMenuItem != null)
            editMenuItem.setVisible(visible);
    }

    // Shows a one-time help dialog before entering edit mode for MLS searches
    private void toggleEditMode()
    {
        final SharedPreferences prefs = BaseApplication.getPreferences();

        // The help appears only when entering edit mode with MLS integration on, preferences
        // available, the help not yet seen, a context present and a non-tablet device. Only the OK
        // button enters edit mode and records the flag; the dialog has no other button, so
        // dismissing it leaves edit mode off and the help shows again next time.
        if(!editMode && ApiManager.getInstance().isMlsIntegrationEnabled() && prefs != null
                && !prefs.getBoolean("seenSavedSearchEditHelp", false)
                && getContext() != null && !DeviceUtils.isTablet(getContext()))
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.saved_search_edit_help_title);
            builder.setMessage(R.string.saved_search_edit_help_message);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    setEditMode(true);
                    prefs.edit().putBoolean("seenSavedSearchEditHelp", true).apply();
                }
            });

            builder.create();
            builder.show();
        }
        else
        {
            setEditMode(!editMode);
        }
    }

    private void showSaveSearchDialog(final SavedSearch search)
    {
        final SaveSearchFragment dialog = SaveSearchFragment.newInstance(search);
        // The dialog edits the given search; when it saves, SavedSearchFragment receives a
        // SearchSavedEvent.
        FragmentNavigator.showWithTransition(getFragmentManager(), dialog);
    }

    private void showFilterDialog(FilterCriteria criteria)
    {
        final FragmentManager fm = getFragmentManager();

        if(fm != null)
        {
            final FilterDialogFragment dialog = FilterDialogFragment.newInstance(criteria);
            // Setting this fragment as the target is how the dialog reaches onFilterApplied.
            dialog.setTargetFragment(this, 0);
            dialog.show(fm, FilterDialogFragment.class.getSimpleName());
        }

        // Reset even when no fragment manager was available, so the row can be tapped again.
        pendingRequestId = -1;
    }

    /**
     * Returns false for a null or empty list and true at the first editable search.
     */
    private static boolean hasEditable(List<SavedSearch> searches)
    {
        if(searches != null)
        {
            for(SavedSearch search : searches)
            {
                if(search.isEditable())
                    return true;
            }
        }

        return false;
    }

    /**
     * Each call starts a new task; on success its results are appended to the adapter's lists
     * rather than replacing them.
     */
    private void loadSearches()
    {
        loadSearchesTask = new LoadSearchesTask(this);
        loadSearchesTask.execute();
    }

    /**
     * List adapter holding all loaded searches plus the subset matching the current filter text;
     * rows change with editMode.
     */
    class SearchAdapter extends BaseApiAdapter implements Filterable
    {
        /**
         * The complete list, guarded by lock because SearchFilter copies it on the filter's
         * background thread.
         */
        private ArrayList<SavedSearch> allSearches = new ArrayList<>();
        /**
         * The rows actually shown, so positions index into this list; publishResults replaces it
         * wholesale.
         */
        private ArrayList<SavedSearch> visibleSearches = new ArrayList<>();
        private final Object lock = new Object();
        private SearchFilter filter;
        private View.OnClickListener deleteClickListener;

        SearchAdapter(Context context, View.OnClickListener deleteListener)
        {
            super(context);
            deleteClickListener = deleteListener;
        }

        void removeSearch(SavedSearch search)
        {
            synchronized(lock)
            {
                allSearches.remove(search);
            }

            // The lock guards only allSearches, which the filter reads; the visible list is
            // changed outside it.
            visibleSearches.remove(search);
            notifyDataSetChanged();
        }

        void addSearches(List<SavedSearch> searches)
        {
            synchronized(lock)
            {
                allSearches.addAll(searches);
            }

            // New searches go straight into the visible list whatever the filter text, so they
            // stay shown until the filter runs again.
            visibleSearches.addAll(searches);
            notifyDataSetChanged();
        }

        void addSearch(SavedSearch search)
        {
            synchronized (lock)
            {
                allSearches.add(search);
            }

            visibleSearches.add(search);
            notifyDataSetChanged();
        }

        @Override
        public SavedSearch getItem(int position)
        {
            return visibleSearches.get(position);
        }

        @Override
        public int getCount()
        {
            return visibleSearches.size();
        }

        @Override
        public Filter getFilter()
        {
            // Created lazily and reused for every filter call.
            if(filter == null)
                filter = new SearchFilter();

            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so every field below is set on each branch so that no state from
            // another search stays on the row.
            if(convertView == null)
                convertView = inflater.inflate(R.layout.item_saved_search, parent, false);

            if(convertView != null)
            {
                final SavedSearch search = visibleSearches.get(position);
                convertView.setEnabled(isEnabled(position));

                final View arrowButton = convertView.findViewById(R.id.arrow_image);

                if(arrowButton != null)
                    arrowButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
                
                final View deleteButton = convertView.findViewById(R.id.delete_saved_search);

                if(deleteButton != null)
                {
                    // A delete button appears only in edit mode for deletable searches; its tag
                    // carries the search for confirmDelete.
                    if(editMode && search.isDeletable())
                    {
                        deleteButton.setTag(search);
                        deleteButton.setVisibility(View.VISIBLE);
                        deleteButton.setOnClickListener(deleteClickListener);
                    }
                    else
                    {
                        deleteButton.setVisibility(View.INVISIBLE);
                    }
                }
                
                final TextView titleText = convertView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(search.getName());

                final TextView detailText = convertView.findViewById(R.id.detail_text);
                if(detailText != null)
                {
                    final String detailString;

                    // Detail text depends on the search. Non-editable searches show configured
                    // text, which differs between edit and normal mode. Editable searches show
                    // their own description, or a description derived from their filter criteria
                    // when they have none.
                    if(!search.isEditable())
                    {
                        final AppConfig config = AppConfig.getInstance();
                        detailString = editMode
                                ? config.getString("mraSavedSearchUneditableText")
                                : config.getString("mraSavedSearchDetailsText");
                    }
                    else if(search.getDescription() != null && !search.getDescription().isEmpty())
                    {
                        detailString = search.getDescription();
                    }
                    else
                    {
                         detailString = FilterDescriptionsKt.derivedDescription(search.getFilterCriteria(), SavedSearchFragment.this.getContext());
                    }

                    // The detail line is hidden when no text results, so rows without details
                    // collapse to the title.
                    if(detailString == null || TextUtils.isEmpty(detailString))
                        detailText.setVisibility(View.GONE);
                    else
                    {
                        detailText.setText(detailString);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
            }

            return convertView;
        }

        void updateSearch(SavedSearch search)
        {
            synchronized(lock)
            {
                // indexOf matches by equals, so an edited search replaces its entry in place, and
                // a new one is appended.
                int index = allSearches.indexOf(search);

                if(index >= 0)
                    allSearches.set(index, search);
                else
                    allSearches.add(search);
            }

            // The visible list is updated the same way, even if the search does not match the
            // current filter text.
            int index = visibleSearches.indexOf(search);

            if(index >= 0)
                visibleSearches.set(index, search);
            else
                visibleSearches.add(search);

            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position)
        {
            // While editing, rows that cannot be edited are disabled, matching the edit branch of
            // onSearchClicked; getView applies this to each row's enabled state.
            if(editMode)
            {
                SavedSearch search = visibleSearches.get(position);
                return search.isEditable() && search.getFilterCriteria() != null && super.isEnabled(position);
            }

            return super.isEnabled(position);
        }

        private class SearchFilter extends Filter
        {
            @Override
            protected FilterResults performFiltering(CharSequence term)
            {
                // Runs on the Filter's worker thread. An empty term returns a copy of every
                // search; otherwise matching is a case-insensitive substring test against each
                // search's toString.
                final FilterResults filterResults = new FilterResults();

                ArrayList<SavedSearch> values;

                synchronized(lock)
                {
                    // Copied under the lock so the loop below works on a stable list while the
                    // adapter keeps changing allSearches.
                    values = new ArrayList<>(allSearches);
                }

                if(!TextUtils.isEmpty(term))
                {
                    // For example, the term "Lake" becomes "lake" and keeps any search whose
                    // lowercased toString contains "lake".
                    term = term.toString().toLowerCase();
                    final int count = values.size();
                    final ArrayList<SavedSearch> newValues = new ArrayList<>();

                    for(int i = 0; i < count; i++)
                    {
                        final SavedSearch value = values.get(i);
                        final String title = value.toString().toLowerCase();

                        if(title.contains(term))
                            newValues.add(value);
                    }

                    values = newValues;
                }

                filterResults.values = values;
                filterResults.count = values.size();

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence term, FilterResults filterResults)
            {
                // Runs on the UI thread and replaces the visible list with the filtered copy.
                visibleSearches = (ArrayList<SavedSearch>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes one saved search by id in the background; the fragment is held weakly so the task
     * does not keep it alive.
     */
    static class DeleteSearchTask extends AsyncTask<Void, Void, SavedSearchHttpApi.SavedSearchStatus>
    {
        private final WeakReference<SavedSearchFragment> fragmentRef;
        private final SavedSearch search;

        DeleteSearchTask(SavedSearch search, SavedSearchFragment fragment)
        {
            this.search = search;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected SavedSearchHttpApi.SavedSearchStatus doInBackground(Void... voids)
        {
            try
            {
                final SavedSearchHttpApi api = new SavedSearchHttpApi();
                return api.deleteSavedSearch(search.getId());
            }
            catch(AldeVexException|IOException e)
            {
                // The error is logged and null is returned, which onPostExecute treats as a
                // failure.
                Timber.d(e, "Exception deleting saving search: %s", search);
            }

            return null;
        }

        @Override
        public void onPostExecute(SavedSearchHttpApi.SavedSearchStatus status)
        {
            final SavedSearchFragment fragment = fragmentRef.get();

            if(fragment != null)
            {
                // On success the search is also removed from the retrieved list, so a recreated
                // fragment does not show it again.
                if(status != null && status.isSuccessful())
                {
                    final List<SavedSearch> list = fragment.getRetrievedList();

                    if(list != null)
                        list.remove(search);
                }
                else
                {
                    // The application context is used so the toast does not depend on the
                    // fragment's context.
                    Toast.makeText(BaseApplication.getAppContext(), R.string.failed_saved_search_delete,
                            Toast.LENGTH_LONG).show();

                    // The row was removed optimistically in confirmDelete; it comes back appended
                    // at the end of the list.
                    fragment.adapter.addSearch(search);
                }
            }
        }
    }

    /**
     * Loads the saved searches in the background and returns any exception instead of throwing it,
     * so onPostExecute handles success and failure on the UI thread.
     */
    static class LoadSearchesTask extends AsyncTask<Void, Void, Exception>
    {
        private final WeakReference<SavedSearchFragment> fragmentRef;
        /**
         * Collects results from both sources; it later becomes the adapter's data and the
         * fragment's retrieved list.
         */
        private List<SavedSearch> searches = new ArrayList<>();

        LoadSearchesTask(SavedSearchFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Exception doInBackground(Void... params)
        {
            try
            {
                final String xmlQuery = SavedSearchUtils.getXmlQuery();
                final boolean isUsingApi = ApiManager.getInstance().isMlsIntegrationEnabled();
                final boolean isUsingXml = SavedSearchUtils.isXmlEnabled();

                // Source selection: with integration on and XML enabled, both sources are read;
                // with integration on and XML off, only the API; with integration off, only the
                // XML query, and only when a query exists.
                if(isUsingApi)
                {
                    final List<SavedSearch> list = ApiManager.getInstance().getSavedSearches();
                    if(list != null)
                        searches.addAll(list);
                }

                if(xmlQuery != null && (!isUsingApi || isUsingXml))
                {
                    final BaseHttpService http = BaseHttpService.getInstance();

                    // The XML response is parsed into SavedSearch objects by SavedSearchMapper.
                    List<SavedSearch> resultList = http.request(xmlQuery, null, BaseHttpService.HttpMethod.GET, new SavedSearchMapper());
                    if(resultList != null)
                        searches.addAll(resultList);
                }

                // The combined list is passed to storeSearches before the task returns.
                SavedSearchUtils.storeSearches(searches);
            }
            catch(Exception e)
            {
                // Any exception ends the load; searches may already hold results from the API
                // call.
                return e;
            }

            return null;
        }

        @Override
        public void onPreExecute()
        {
            final SavedSearchFragment fragment = fragmentRef.get();

            // Shows the loading message before the background work starts.
            if(fragment != null)
                fragment.setMessageVisible(true);
        }
        
        @Override
        public void onPostExecute(final Exception exception)
        {
            final SavedSearchFragment fragment = fragmentRef.get();

            if(fragment != null)
            {
                fragment.setMessageVisible(false);
                // handleException is called on success as well, with null.
                fragment.handleException(exception);

                if(exception == null)
                {
                    // Results are added only on success; the empty view is shown when nothing was
                    // found.
                    fragment.adapter.addSearches(searches);
                    final boolean showEmptyView = (searches == null || searches.size() == 0);
                    fragment.setEmptyVisible(showEmptyView);
                }

                // The list and exception are stored whatever the outcome, so onCreate can reuse or
                // recheck them after recreation.
                fragment.setRetrievedList(searches);
                fragment.setException(exception);

                // The edit control stays visible only if some loaded search is editable.
                fragment.setEditVisible(hasEditable(searches));
            }
        }
    }

    /**
     * Looks up the MLS property uids for a saved search, with a progress indicator on the tapped
     * row.
     */
    static class MlsSearchTask extends AsyncTask<MraCartInfo, Void, Exception>
    {
        private final WeakReference<SavedSearchFragment> fragmentRef;
        private final WeakReference<View> viewRef;
        private final String searchName;
        /**
         * Filled in the background and read in onPostExecute.
         */
        private List<String> propertyUids = new ArrayList<>();

        MlsSearchTask(SavedSearchFragment fragment, View view, String searchName)
        {
            this.searchName = searchName;
            fragmentRef = new WeakReference<>(fragment);
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected Exception doInBackground(MraCartInfo... items)
        {
            try
            {
                // Only the first parameter is used; onSearchClicked passes exactly one search.
                propertyUids = ApiManager.getInstance().getPropertyUids(items[0]);
            }
            catch(Exception e)
            {
                return e;
            }

            return null;
        }

        @Override
        public void onPreExecute()
        {
            final SavedSearchFragment fragment = fragmentRef.get();
            final View view = viewRef.get();

            // The row view is held weakly as well, so progress is shown only while both references
            // are still live.
            if(fragment != null && view != null)
                fragment.setProgressVisible(view, true);
        }
        
        @Override
        public void onPostExecute(Exception exception)
        {
            final SavedSearchFragment fragment = fragmentRef.get();

            if(fragment != null)
            {
                fragment.handleException(exception);

                // Results are handed on only when the lookup succeeded and returned a list.
                if(exception == null && propertyUids != null)
                    fragment.onPropertiesLoaded(propertyUids, searchName);

                fragment.setException(exception);
            }
        }

        /**
         * Runs after a cancel from onSearchClicked or onStop and hides the row's progress
         * indicator.
         */
        @Override
        public void onCancelled()
        {
            final SavedSearchFragment fragment = fragmentRef.get();
            final View view = viewRef.get();

            if(fragment != null && view != null)
                fragment.setProgressVisible(view, false);
        }
    }
}
