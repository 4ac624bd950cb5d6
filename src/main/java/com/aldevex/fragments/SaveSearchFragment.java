/*
 * Shows a saved search for editing, lets the user rename it when allowed, and saves it to the
 * server, reusing the SearchFragment screen while its search dispatching is turned into no-ops.
 * onCreate takes the SavedSearch from the arguments and works on a copy of its criteria. The save
 * button starts a SaveSearchTask that calls the HTTP API off the main thread and hands the status
 * to onSaveResult. On success the SavedSearch is updated and a SearchSavedEvent is posted before
 * the screen closes; on failure an alert or a toast is shown.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.IdRes;
import com.aldevex.LayoutIds;
import com.aldevex.ResourceIds2;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.SavedSearchHttpApi;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeOptions;
import com.aldevex.util.FilterDescriptionsKt;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class SaveSearchFragment extends SearchFragment {

    private static final String TAG5 = SaveSearchFragment.class.getSimpleName();

    /**
     * The SavedSearch travels in the arguments bundle so it survives fragment recreation; onCreate
     * reads it back under the same key.
     */
    public static SaveSearchFragment newInstance(SavedSearch savedSearch) {
        SaveSearchFragment fragment = new SaveSearchFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("saved_search", savedSearch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the update request in the background; holding the fragment through a WeakReference lets
     * it be collected while the request runs, in which case the result is dropped.
     */
    private static class SaveSearchTask extends AsyncTask<Void, Void, SavedSearchHttpApi.SavedSearchStatus> {

        private final String savedSearchId;
        private final String searchName;
        private final FilterCriteria criteria;
        private final WeakReference<SaveSearchFragment> fragmentRef;

        SaveSearchTask(String savedSearchId, String searchName, FilterCriteria criteria,  SaveSearchFragment fragment) {
            this.savedSearchId = savedSearchId;
            this.searchName = searchName;
            this.criteria = criteria;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected SavedSearchHttpApi.SavedSearchStatus doInBackground(Void... params) {
            try {
                SavedSearchHttpApi api = new SavedSearchHttpApi();
                return api.updateSavedSearch(savedSearchId, searchName, criteria);
            } catch (AldeVexException | IOException e) {
                Timber.d(e, "Exception updating saving search: %s", searchName);
            }
            return null;
        }

        @Override
        protected void onPostExecute(SavedSearchHttpApi.SavedSearchStatus result) {
            // onPostExecute runs on the main thread, so onSaveResult may touch views.
            SaveSearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onSaveResult(result);
            }
        }
    }

    /**
     * The loading state is cleared in both outcomes; a null result or an unsuccessful status takes
     * the failure path.
     */
    private void onSaveResult(SavedSearchHttpApi.SavedSearchStatus result) {
        if (saveButton != null) {
            saveButton.setIsLoading(false);
        }

        if (result != null && result.isSuccessful()) {
            // Notify listeners of the new/updated search record
            savedSearch.setName(getSearchName());
            savedSearch.setCriteria(criteria);
            // Without an attached context no description can be derived and the existing one
            // stays.
            if (getContext() != null) {
                savedSearch.setDescription(FilterDescriptionsKt.derivedDescription(criteria, getContext()));
            }
            EventBusManager.post(new SearchSavedEvent(savedSearch));
            dismissOrGoBack();
        } else {
            if (getContext() != null) {
                // The failure dialog's only button also closes the screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(ResourceIds2.save_search_failed);
                builder.setPositiveButton(ResourceIds2.dismiss_label, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissOrGoBack();
                    }
                });

                builder.show();
            } else {
                // A toast is appropriate and doesn't require being attached to an activity
                Toast toast = Toast.makeText(BaseApplication.getInstance(), ResourceIds2.save_search_failed, Toast.LENGTH_LONG);
                toast.show();
            }
        }
	}

    /**
     * Name and criteria are taken at the moment of the click and handed to the task together with
     * the saved search's id.
     */
    private void startSave() {
        if (saveButton != null) {
            saveButton.showLoading(true, getString(ResourceIds2.saving_progress));
        }
        String searchName = getSearchName();
        SaveSearchTask task = new SaveSearchTask(savedSearch.getId(), searchName, criteria, this);
        task.execute();
    }

    private String getSearchName() {
        // A non-editable name always comes from the SavedSearch, whatever the field shows.
        if (nameInput != null && savedSearch.isNameEditable()) {
            return nameInput.getText().toString();
        } else {
            return savedSearch.getName();
        }
    }

    private void bindCancelButton() {
        Button btn = (Button) rootView.findViewById(IdRes.cancel_button);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissOrGoBack();
                }
            });
        }
    }

    private SavedSearch savedSearch;

    private ProgressButton saveButton;

    private void bindSaveButton() {
        saveButton = (ProgressButton) rootView.findViewById(IdRes.save_button);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSave();
                }
            });
        }
    }

    private EditText nameInput;

    /**
     * TYPE_NULL is used when renaming is not allowed, so no keyboard opens for the field; the
     * layout must contain the field and savedSearch must be set.
     */
    private void bindNameField() {
        nameInput = (EditText) rootView.findViewById(IdRes.search_name_input);
        nameInput.setText(savedSearch.getName());
        int inputType = savedSearch.isNameEditable() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : InputType.TYPE_NULL;
        nameInput.setInputType(inputType);
    }

    @Override
    protected void postSearchEvent() {
        // Intentionally does nothing
    }

    @Override
    protected void dispatchSearch(FilterCriteria criteria, HomeOptions.SearchItem criteriaItem, boolean clearCurrentCriteria) {
        // Intentionally does nothing
    }

    @Override
    protected void clearSearchText() {
        super.clearSearchText();
        if (searchText != null) {
            updateSearchIcon();
        }
    }

    @Override
    public String getScreenTitle() {
        return TAG5;
    }

    @Override
    public int getTabId() {
        return ResourceIds2.save_search_tab;
    }

    @Override
    public int getPhoneThemeResId() {
        return FragmentStyles.MOBILE_DIALOG;
    }

    @Override
    public int getTabletThemeResId() {
        return -9999;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.save_search_dialog, container, false);
        // The bind methods look up views in rootView, so initViews runs only when inflation
        // produced one.
        if (rootView != null) {
            initViews(savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            savedSearch = args.getParcelable("saved_search");
            if (savedSearch != null) {
                // A copy, so edits made on this screen leave the SavedSearch's criteria untouched
                // until a save succeeds.
                criteria = savedSearch.getCriteria().createCopy();
            }
        }
        drawerOpen = true;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Base views are set up first, then this screen's name field and buttons.
        super.initViews(savedInstanceState);
        bindNameField();
        bindSaveButton();
        bindCancelButton();
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    /**
     * Posted on the event bus after a successful save and carries the updated SavedSearch.
     */
    static class SearchSavedEvent {

        final SavedSearch search;

        SearchSavedEvent(SavedSearch search) {
            this.search = search;
        }
    }
}
