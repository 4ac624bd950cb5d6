/*
 * Shows the user's account screen with a greeting, a logout button, buttons for favorites, hidden
 * homes and saved searches, and a grid of listings for the current PropertyListType. Each
 * navigation button records its choice, closes the screen with dismissOrGoBack and posts a
 * MyAccountEvent through EventBusManager. The grid is not loaded until the root view's first
 * layout pass gives it a width: setupLayout turns that width into a span count, then either
 * restores saved items or calls loadProperties. loadProperties runs a PropertySearchWebService
 * whose results fill the adapter and are also stored in FavoritesManager or HiddenListingsManager.
 * onCreate takes listType from saved state or the arguments; onStop cancels the running search and
 * onResume reloads the list once setup is done.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.agent.AccountUtils;
import com.aldevex.adapters.HsGridLayoutManager;
import com.aldevex.adapters.ListingsAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.TaskUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.session.DeviceInfo;
import com.aldevex.session.FavoritesManager;
import com.aldevex.session.HiddenListingsManager;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.search.SearchListener;
import com.aldevex.util.FeatureUtils;

import java.util.ArrayList;
import java.util.List;

public class MyAccountDialogFragment extends BaseDialogFragment {

    public static final String TAG = MyAccountDialogFragment.class.getSimpleName();

    /**
     * Created in createContentView with a span count of 1, then resized by setupLayout.
     */
    HsGridLayoutManager layoutManager;
    PropertyListType listType = PropertyListType.FAVORITES;
    ListingsAdapter adapter;

    /**
     * Set to true by the first successful setupLayout, so later onResume calls reload the list.
     */
    boolean pendingSearch = false;
    /**
     * Mirrors the error layout's visibility and is kept in saved state, so a rebuilt view shows
     * the same error.
     */
    boolean hasError;

    /**
     * Null until createContentView inflates it; the visibility helpers check for null before using
     * it.
     */
    View rootView;
    /**
     * Holds the current search task, which loadProperties cancels and replaces and which onStop
     * cancels.
     */
    private PropertySearchWebService searchService;

    /**
     * Stores the enum by name; onCreate turns it back into a value with valueOf.
     */
    public static MyAccountDialogFragment newInstance(PropertyListType listType) {
        MyAccountDialogFragment fragment = new MyAccountDialogFragment();
        Bundle args = new Bundle();
        args.putString("propertyListType", listType.name());
        fragment.setArguments(args);
        return fragment;
    } //end newInstance

    @Override
    public String getScreenTitle() {
        return TAG;
    } //end getScreenTitle

    @Override
    public int getPhoneThemeResId() {
        return R.id.Theme_MyAccount;
    } //end getPhoneThemeResId

    /**
     * Integer division of the width by the grid column width. For example, 1080 px over a 320 px
     * column gives 3, and 200 px gives 0, which is raised to 1 because the width is positive. A
     * width of 0 gives 0, which setupLayout takes to mean the view is not laid out yet. When the
     * fragment is not attached the result is 1 whatever the width.
     */
    int calculateSpanCount(int width) {
        int result = 1;
        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            Resources res = getResources();
            int columnWidth = res.getDimensionPixelSize(R.dimen.grid_column_width);

            result = width / columnWidth;
            result = (int) Math.floor(result);

            if (width > 0 && result == 0) { // if we have a valid width, don't allow 0 span count
                result = 1;
            }
        } //end if

        return result;
    } //end calculateSpanCount

    public enum PropertyListType {
        FAVORITES,
        HIDDEN_HOMES
    }

    @Override
    public int getTabId() {
        return R.string.MYACCOUNT;
    } //end getTabId

    /**
     * Records the list type, closes this screen and posts the matching event for code elsewhere to
     * handle.
     */
    void onFavoritesClicked(View v) {
        listType = PropertyListType.FAVORITES;

        dismissOrGoBack();

        EventBusManager.post(MyAccountEvent.FAVORITES);
    }

    void onHiddenHomesClicked(View v) {
        listType = PropertyListType.HIDDEN_HOMES;

        dismissOrGoBack();

        EventBusManager.post(MyAccountEvent.HIDDEN_HOMES);
    }

    void onLogoutClicked(View v) {
        AppConfig conf = AppConfig.getInstance();
        // The mraConfirmUserLogout config flag decides whether a confirmation dialog comes first.
        // Its Cancel button has no listener, so it only closes the dialog.
        boolean shouldConfirm = conf.getBoolean("mraConfirmUserLogout");

        if (shouldConfirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.AREUSUREYOUWANTLOGOUT);
            builder.setMessage(R.string.LOGGINGOUTEXPLAIN);
            builder.setNegativeButton(R.string.CANCEL, null);
            builder.setPositiveButton(R.string.LOGOUT, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    logout();
                }
            });

            builder.show();
        } else {
            logout();
        }
    }

    /**
     * Saved-search access is also sent to analytics.
     */
    void onSavedSearchClicked(View v) {
        dismissOrGoBack();

        EventBusManager.post(MyAccountEvent.SAVED_SEARCH);

        HsAnalytics.trackEvent("account", "access saved searches");
    }

    /**
     * Cancels any earlier search before replacing it with a new service. The listener reads the
     * parameter listType, not the field, so results go to the manager of the list that was
     * requested. On success it hides the error and loading views, shows the empty message when
     * there are zero results and fills the adapter. On failure it shows the error layout, whose
     * retry button calls this method again.
     */
    void loadProperties(final PropertyListType listType) {
        TaskUtils.cancelTask(searchService, true);

        searchService = new PropertySearchWebService();

        searchService.setListener(new SearchListener() {
            @Override
            public void onSearchStarted(FilterCriteria filter) {
                // N/A
            } //end onSearchStarted

            @Override
            public void onSearchCompleted(FilterCriteria filter, List<HomeAnnotation> results, int pageNum) {
                setErrorVisible(false);
                setLoadingVisible(false);
                setEmptyMessageVisible(results.size() == 0);

                if (listType == PropertyListType.FAVORITES) {
                    FavoritesManager.getInstance().setFavorites(results);
                } else if (listType == PropertyListType.HIDDEN_HOMES) {
                    HiddenListingsManager.getInstance().setHiddenListings(results);
                } // end if

                adapter.setItems(results);
            }

            @Override
            public void onSearchFailed(FilterCriteria filter, Exception error) {
                setLoadingVisible(false);
                setErrorVisible(true);
            }

            @Override
            public void onSearchCancelled(FilterCriteria filter) {
                // N/A
            }

            @Override
            public List<HomeAnnotation> onProcessResults(FilterCriteria filter, List<HomeAnnotation> results, int pageNum) {
                return results;
            }
        });

        FilterCriteria filter;

        // HIDDEN_HOMES uses the hidden-listings criteria and every other type uses the
        // saved-listings criteria.
        if (listType == PropertyListType.HIDDEN_HOMES) {
            filter = SearchCriteriaBuilder.createHiddenListingsCriteria();
        } else {
            filter = SearchCriteriaBuilder.createSavedListingsCriteria();
        }

        searchService.execute(filter);

        // Shown after execute is called; the callbacks hide the loading view again when the search
        // finishes or fails.
        setErrorVisible(false);
        setLoadingVisible(true);

        if (listType == PropertyListType.FAVORITES) {
            HsAnalytics.trackEvent("search", "saved favorites", "from menu");
        }
    }

    /**
     * Clears the stored device info, closes the screen and then posts LOGOUT on the event bus.
     */
    void logout() {
        DeviceInfo.clear();

        dismissOrGoBack();

        EventBusManager.post(UserAccountEvent.UserAccountAction.LOGOUT);
    } //end logout

    public void refreshAdapter() {
        adapter.refresh();
    } //end refreshAdapter

    /**
     * Reads the list stored under "properties" by onSaveInstanceState. The empty message is
     * updated only when that list is present.
     */
    protected void restoreProperties(Bundle savedState) {
        if (adapter != null && savedState != null) {
            List<HomeAnnotation> properties = savedState.getParcelableArrayList("properties");
            adapter.setItems(properties);

            if (properties != null) {
                setEmptyMessageVisible(properties.size() == 0);
            } //end if
        } //end if
    } //end restoreProperties

    /**
     * Returns false while the span count is 0, so the layout listener stays registered and tries
     * again on the next layout pass. For example, a first pass with width 0 fails, and a later
     * pass at 1080 px sets 3 columns, loads or restores the items and returns true.
     */
    protected boolean setupLayout(View rootView, Bundle savedState) {
        boolean result = false;

        int spanCount = calculateSpanCount(rootView.getWidth());

        if (spanCount > 0) {
            layoutManager.setSpanCount(spanCount);

            if (savedState != null) {
                restoreProperties(savedState);
            } else {
                loadProperties(listType);
            } // end if

            pendingSearch = true;
            result = true;
        } //end if

        return result;
    } //end setupLayout

    void setEmptyMessageVisible(boolean visible) {
        if (rootView != null) {
            TextView emptyMessageTV = rootView.findViewById(R.id.empty_message);

            if (emptyMessageTV != null) {
                // The message text follows the current listType, so it must be set before listType
                // changes are shown.
                emptyMessageTV.setText((listType == PropertyListType.HIDDEN_HOMES)
                        ? R.string.NOHIDDENHOMES
                        : R.string.NOFAVORITES);

                emptyMessageTV.setVisibility(visible ? View.VISIBLE : View.GONE);
            } //end if
        } //end if
    } //end setEmptyMessageVisible

    void setErrorVisible(boolean visible) {
        // since the view may get destroyed, avoid a NPE
        if (rootView != null) {
            View errorLayout = rootView.findViewById(R.id.error_layout);

            if (errorLayout != null) {
                errorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                // hasError changes only when the error layout exists.
                hasError = visible;
            }
        }
    } //end setErrorVisible


    void setLoadingVisible(boolean visible) {
        // since the view may get destroyed, avoid a NPE
        if (rootView != null) {
            View loadingLayout = rootView.findViewById(R.id.loading_layout);

            if (loadingLayout != null) {
                loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    } //end setLoadingVisible

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Saved state wins over the arguments because onSaveInstanceState writes the current
        // listType under the same key.
        Bundle args = (savedState != null) ? savedState : getArguments();

        if (args != null) {
            String propertyListType = args.getString("propertyListType");

            if (propertyListType != null) {
                listType = PropertyListType.valueOf(propertyListType);
            } //end if
        } //end if
    } //end onCreate

    @Override
    public void onResume() {
        super.onResume();

        // reload the list once the first layout pass has set it up
        if (pendingSearch) {
            loadProperties(listType);
        } //end if
    } //end onResume

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (adapter != null) {
            // Copies the adapter's items into an ArrayList, which putParcelableArrayList requires.
            outState.putParcelableArrayList("properties", new ArrayList<>(adapter.getItems()));
        } //end if

        outState.putString("propertyListType", listType.name());
        outState.putBoolean("hasError", hasError);
    } //end onSaveInstanceState

    @Override
    public void onStop() {
        super.onStop();
        // Stops any search in flight when the screen stops; onResume starts a new one once setup
        // has finished.
        TaskUtils.cancelTask(searchService, true);
    } //end onStop

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, final Bundle savedState) {
        rootView = inflater.inflate(R.layout.view_myaccount, container, false);

        if (rootView != null) {
            AppConfig conf = AppConfig.getInstance();
            SharedPreferences prefs = BaseApplication.getPreferences();


            // When shown as an alert dialog, the screen hides its own header.
            if (isAlertDialog()) {
                View myAccountHeader = rootView.findViewById(R.id.my_account_header);

                if (myAccountHeader != null) {
                    myAccountHeader.setVisibility(View.GONE);
                } // end if
            } // end if

            String greeting = getString(R.string.WELCOME);
            TextView welcomeTV = rootView.findViewById(R.id.welcome_text);

            if (welcomeTV != null && !TextUtils.isEmpty(greeting)) {
                String field = null;

                // First name takes priority over full name; when neither flag is set, a greeting
                // of exactly "Welcome" is blanked and the view hidden.
                if (conf.getBoolean("mraShowFirstNameOnAccountScreen")) {
                    field = "firstName";
                } else if (conf.getBoolean("mraShowFullNameOnAccountScreen")) {
                    field = "fullName";
                }

                // Without a name to show, a bare "Welcome" is hidden.
                if (field != null) {
                    String name = prefs.getString(field, "");

                    // An empty stored name or the text "null null" leaves the greeting without a
                    // name; a stored name N gives "Welcome, N".
                    if (!TextUtils.isEmpty(name) && !name.equals("null null")) {
                        greeting += ", " + name;
                    } //end if
                } else if (greeting.equals("Welcome")) {
                    greeting = "";
                } //end else

                welcomeTV.setText(greeting);
                welcomeTV.setVisibility(TextUtils.isEmpty(greeting) ? View.GONE : View.VISIBLE);
            }

            // Setup Logout button
            Button logoutBT = rootView.findViewById(R.id.logout_button);

            if (logoutBT != null) {
                String shortCode = conf.getString("mraCustomerShortCode");

                // hide the logout button for "hs_" customer short codes
                if (shortCode != null && shortCode.matches("hs_.*")) {
                    logoutBT.setVisibility(View.GONE);
                } else {
                    logoutBT.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onLogoutClicked(view);
                        }
                    });
                } // end else
            } // end if

            // Favorites button
            Button favoritesBt = rootView.findViewById(R.id.favorites_button);

            if (favoritesBt != null) {
                favoritesBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFavoritesClicked(view);
                    }
                });
            } //end if

            // Hidden Homes button
            Button hiddenHomesBt = rootView.findViewById(R.id.hidden_homes_button);

            // Shown only when hidden homes are enabled in config and the user is not an agent;
            // otherwise the layout's own visibility is left unchanged.
            if (hiddenHomesBt != null && conf.isHiddenHomesEnabled() && !AccountUtils.isAgent()) {
                hiddenHomesBt.setVisibility(View.VISIBLE);

                hiddenHomesBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onHiddenHomesClicked(view);
                    }
                });
            } // end if

            // Saved Search button
            Button savedSearchButton = rootView.findViewById(R.id.saved_search_button);

            // Shown only when saved search is enabled; otherwise the layout's own visibility is
            // left unchanged.
            if (savedSearchButton != null && FeatureUtils.isSavedSearchEnabled()) {
                savedSearchButton.setVisibility(View.VISIBLE);

                savedSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSavedSearchClicked(view);
                    } //end onClick
                });
            } //end if


            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

            if (recyclerView != null) {
                layoutManager = new HsGridLayoutManager(getActivity(), 1);
                adapter = new ListingsAdapter(getActivity());

                adapter.setMyAccountMode(true);
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(layoutManager);

                // Each layout pass calls setupLayout with the savedState from creation, and the
                // listener removes itself once setupLayout succeeds.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (setupLayout(rootView, savedState)) {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } // end if
                    }
                }); // end OnGlobalLayoutListener
            } // end if

            View retryButton = rootView.findViewById(R.id.retry_button);

            if (retryButton != null) {
                // Retry reloads whatever list type is current.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadProperties(listType);
                    } //end onClick
                });
            } //end if

            if (savedState != null) {
                // Restores the error layout to how it was when the state was saved.
                setErrorVisible(savedState.getBoolean("hasError"));
            }//end if
        } // end rootView

        return rootView;
    } //end createContentView

    /**
     * Posted by the favorites, hidden-homes and saved-search handlers after the screen closes.
     */
    public enum MyAccountEvent {
        FAVORITES,
        SAVED_SEARCH,
        HIDDEN_HOMES
    } //end MyAccountEvent

} //end MyAccountDialogFragment
