/*
 * Shows a dialog that lists commute destinations and lets the user add one by typing a name and an
 * address. Submitting runs validateInput, then searchLocation starts a GeocodeTask whose result
 * arrives in onGeocoded. Several matches go to a choice list, while a single or chosen match goes
 * to handleAddress, which checks the market region and calls addCommute. The state field and
 * showState pick which panel is visible, and onBackPressed steps back from Choose to Add to List.
 * The temporary flag marks new commutes as not persistent and skips the save and sync in onPause.
 */
package com.aldevex.fragments;

import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.DimenIds;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.StringIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.MapActivity;
import com.aldevex.adapters.AddressChoiceAdapter;
import com.aldevex.adapters.CommuteTimeAdapter;
import com.aldevex.adapters.ListDividerDecoration;
import com.aldevex.adapters.WrapLinearLayoutManager;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.config.AppConfig;
import com.aldevex.branding.GeocodeTask;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.util.ThemeUtils;
import com.aldevex.widgets.ProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CommuteTimeFragment extends BaseDialogFragment  implements CommuteTimeAdapter.Listener, GeocodeTask.GeocodeListener {

    public static final String TAG = CommuteTimeFragment.class.getSimpleName();

    public static CommuteTimeFragment newInstance() {

        // Non-temporary and with no callback, so the Done button falls back to the navigator's
        // back handling.
        return createWithOptions(false, null);
    }

    public static CommuteTimeFragment createWithOptions(boolean temporary, FragmentCallback callback) {

        CommuteTimeFragment result = new CommuteTimeFragment();
        result.setArguments(new Bundle());
        result.setListener(callback);
        result.setTemporary(temporary);

        return result;
    }

    /**
     * Add is the name and address form, Choose is the list of geocoded candidates, and List is the
     * saved commutes or, when there are none, the empty view.
     */
    public enum State {
        Add,
        Choose,
        List
    }

    public interface FragmentCallback {

        void onDone(BaseDialogFragment fragment);
    }

    @Override
    public String getScreenTitle() {

        return TAG;
    }

    @Override
    public void onAddRequested(int index) {

        // The index is not used; any add request opens the form.
        showState(State.Add);
    }

    @Override
    public int getTabId() {

        return StringIds.commute_time;
    }

    private void clearText(int fieldId) {

        // Null when the content view has not been built or has no field with that id, in which
        // case nothing is cleared.
        EditText field = (EditText) ((addView != null) ? addView.findViewById(fieldId) : null);

        if (field != null) {

            field.setText("");
        }
    }

    private String getFieldText(int fieldId) {

        EditText field = (EditText) ((addView != null) ? addView.findViewById(fieldId) : null);
        // Stays null when the field is missing; TextUtils.isEmpty treats null as empty, so
        // validateInput rejects it.
        String result = null;

        if (field != null) {

            result = field.getText().toString();
        }

        return result;
    }

    protected CommuteTimeAdapter adapter;

    private View emptyView;
    private View addView;
    private View listView;
    private View chooseView;
    /**
     * Set only by showState; read by onBackPressed and onSaveInstanceState.
     */
    private State state;
    protected FragmentCallback listener;
    /**
     * When true, added commutes are not persistent, the adapter is told so, and onPause neither
     * saves nor syncs.
     */
    private boolean temporary = false;

    void addCommute(String name, String address, double lat, double lng) {

        // Does nothing until createContentView has built the adapter.
        if (adapter != null) {

            CommuteTime commuteTime = new CommuteTime();
            commuteTime.setId(UUID.randomUUID());
            commuteTime.setName(name);
            commuteTime.setAddress(address);
            commuteTime.setLatitude(lat);
            commuteTime.setLongitude(lng);
            commuteTime.setPersistent(!temporary);

            adapter.addCommuteTime(commuteTime);

            // The analytics label is "from map" or "from ldp", chosen by the host activity's type;
            // it stays null for any other host or when the fragment is detached.
            String analyticsCategory = null;

            if (this.getActivity() != null) {

                if (this.getActivity() instanceof MapActivity) {

                    analyticsCategory = "from map";
                }
                else if (this.getActivity() instanceof ListingDetailsActionActivity) {

                    analyticsCategory = "from ldp";
                }
            }

            HsAnalytics.trackEvent("commute time", "add commute location", analyticsCategory);
        }
    }

    @Override
    public void onItemChecked(int index, boolean added) {

        if (added) {

            showState(State.List);
        }
    }

    void showState(State newState) {

        // Reads the adapter, so createContentView must have run first. In List state the item
        // count picks between the list and the empty view; for example, 0 items shows the empty
        // view and hides the list.
        boolean isEmpty = adapter.getItemCount() == 0;

        if (listView != null) {

            ThemeUtils.styleView(listView);
            listView.setVisibility((newState == State.List && !isEmpty) ? View.VISIBLE : View.GONE);
        }

        if (this.emptyView != null) {
            this.emptyView.setVisibility((newState == State.List && isEmpty) ? View.VISIBLE : View.GONE);
        }

        if (addView != null) {

            addView.setVisibility((newState == State.Add) ? View.VISIBLE : View.GONE);
        }

        if (chooseView != null) {

            chooseView.setVisibility((newState == State.Choose) ? View.VISIBLE : View.GONE);
        }

        this.state = newState;
    }

    void searchLocation(String address) {

        // Does nothing when detached; otherwise the button shows loading until onGeocoded calls
        // setSearching(false).
        if (this.getActivity() != null) {

            setSearching(true);
            GeocodeTask task = new GeocodeTask(this.getActivity(), false);
            task.setListener(this);
            task.execute(address);
        }
    }

    void handleAddress(Address address) {

        // With no region configured under this key, neither branch below runs, so nothing is added
        // and no message is shown.
        CoordinateRegion region = AppConfig.getInstance().getRegion("mraMarketDefaultRegion");

        if (region != null) {

            String city = address.getFeatureName();

            // Falls back to the typed address text when the geocoder gives no feature name; that
            // text becomes the stored address.
            if (TextUtils.isEmpty(city)) {

                city = getFieldText(IdRes.commute_address);
            }

            double lat = address.getLatitude();
            double lng = address.getLongitude();

            if (region.contains(lat, lng)) {

                String userDefinedName = getFieldText(IdRes.commute_name);

                this.addCommute(userDefinedName, city, lat, lng);
                showState(State.List);

                // Fields are cleared only after a successful add, so a location outside the region
                // keeps the user's input for correction.
                clearText(IdRes.commute_address);
                clearText(IdRes.commute_name);
            }
            else {

                String prompt = city + " is outside the market area. Please check spelling or try being more specific with your location name such as adding a city or region";
                this.showMessage(prompt, false);
            }
        }
    }

    public void setListener(FragmentCallback listener) {

        this.listener  = listener;
    }

    public void setTemporary(boolean temporary) {

        this.temporary = temporary;
    }

    void showChoices(List<Address> addresses) {

        // Needs chooseView, which createContentView sets; the local adapter shadows the commute
        // list adapter field.
        RecyclerView list = (RecyclerView) chooseView.findViewById(IdRes.possible_locations_list);
        // Picking a candidate runs the same region check and add as a single geocode match.
        AddressChoiceAdapter adapter = new AddressChoiceAdapter(addresses, new AddressChoiceAdapter.OnAddressSelectedListener() {

            @Override
            public void onAddressSelected(Address address) {

                handleAddress(address);
            }
        }, this.getActivity());

        list.setAdapter(adapter);
        // A new adapter and layout manager are set on every call; the divider decoration is
        // added only once.
        list.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        if (list.getItemDecorationCount() == 0) {
            list.addItemDecoration(new ListDividerDecoration(this.getActivity()));
        }
    }

    void setSearching(boolean searching) {

        if (addView != null) {

            ProgressButton submit = (ProgressButton) addView.findViewById(IdRes.find_location_button);

            if (submit != null) {

                if (searching) {

                    submit.showLoading(true, "Finding location now...");
                    ThemeUtils.styleView(submit);
                }
                else {

                    submit.setIsLoading(false);
                }
            }
        }
    }

    /**
     * Returns the typed address only when both the address and the name are non-empty. Otherwise
     * it shows a message for the first missing field, checking the address first, and returns
     * null.
     */
    String validateInput() {

        String locationName = getFieldText(IdRes.commute_address);
        String result = null;

        if (TextUtils.isEmpty(locationName)) {

            this.showMessage("Please enter an address", false);
        }
        else if (TextUtils.isEmpty(getFieldText(IdRes.commute_name))) {

            this.showMessage("Please enter a name for this commute", false);
        }
        else {

            result = locationName;
        }

        return result;
    }

    @Override
    public boolean onBackPressed() {

        boolean result = false;

        // Returns true when the press was handled here: Add goes back to List and Choose back to
        // Add. List returns false so the back press goes on to the default handling.
        switch (state) {

            case List:
                result = false;
                break;

            case Add:
                showState(State.List);
                result = true;
                break;

            case Choose:
                showState(State.Add);
                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Only persistent sessions save and then sync, in that order, with the sync bound to the
        // activity's lifecycle coroutine scope.
        if (!temporary) {

            CommuteTimeManager.getInstance().saveChanges();
            CommuteTimeManager.getInstance().syncChanges(androidx.lifecycle.LifecycleKt.getCoroutineScope(this.getActivity().getLifecycle()));
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // There is a window only when the fragment is shown as a dialog; otherwise the sizing is
        // skipped.
        Window window = (getDialog() != null) ? getDialog().getWindow() : null;

        if (window != null) {

            int width = this.getResources().getDimensionPixelSize(DimenIds.commute_dialog_width);
            // Caps the width at 95% of the screen. For example, a 600 px dimension on a 540 px
            // wide screen gives min(600, 513) = 513 px; the height is left as it was.
            int maxWidth = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.95);

            width = Math.min(width, maxWidth);

            window.setLayout(width, window.getAttributes().height);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The state name is read back with State.valueOf when the view is rebuilt.
        outState.putString("state", state.name());

        // The candidate adapter exists only after showChoices has run; its addresses are copied
        // into an ArrayList so they can be stored as parcelables.
        RecyclerView list = (RecyclerView) chooseView.findViewById(IdRes.possible_locations_list);
        AddressChoiceAdapter adapter = (AddressChoiceAdapter) list.getAdapter();

        if (adapter != null) {

            ArrayList<Address> addresses = new ArrayList<>(adapter.getAddresses());

            outState.putParcelableArrayList("possibleLocations", addresses);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View main = inflater.inflate(ResourceIds.fragment_commute_time, container, false);

        if (main != null) {

            androidx.lifecycle.LifecycleCoroutineScope owner = androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(this.getActivity());
            // The adapter must exist before showState runs at the end of this method, since
            // showState reads its item count.
            adapter = new CommuteTimeAdapter(this.getActivity(), temporary, this, owner);
            RecyclerView list = (RecyclerView) main.findViewById(IdRes.commute_times_list);

            if (list != null) {

                list.setAdapter(adapter);
                list.setLayoutManager(new WrapLinearLayoutManager(this.getActivity()));
                list.addItemDecoration(new ListDividerDecoration(this.getActivity()));
            }

            // These are the panels showState toggles; a missing id leaves its field null, and
            // showState then skips it.
            emptyView = main.findViewById(IdRes.commute_empty);
            listView = main.findViewById(IdRes.commute_list_container);
            addView = main.findViewById(IdRes.add_commute_container);
            chooseView = main.findViewById(IdRes.choose_location_container);

            AppConfig config = AppConfig.getInstance();
            View inrix = main.findViewById(IdRes.inrix_attribution);

            if (inrix != null) {

                // Each attribution is shown only when its config flag is true.
                inrix.setVisibility(config.getBoolean("mraEnableCommuteTimeInrix") ? View.VISIBLE : View.GONE);
            }

            View walkScore = main.findViewById(IdRes.walk_score_attribution);

            if (walkScore != null) {

                walkScore.setVisibility(config.getBoolean("mraEnableCommuteTimeWalkScore") ? View.VISIBLE : View.GONE);
            }

            View add = main.findViewById(IdRes.add_commute_button);

            if (add != null) {

                add.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        showState(State.Add);
                    }
                });
            }

            View done = main.findViewById(IdRes.done_button);

            if (done != null) {

                done.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A callback, as set by createWithOptions, decides how the dialog closes;
                        // without one, the navigator handles it as a back press.
                        if (listener != null) {

                            listener.onDone(CommuteTimeFragment.this);
                        }
                        else {

                            FragmentNavigator.handleBackPressed(CommuteTimeFragment.this.getFragmentManager());
                        }
                    }
                });
            }

            View submit = main.findViewById(IdRes.find_location_button);

            if (submit != null) {

                submit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        String cityStateZip = validateInput();

                        // validateInput has already shown a message when it returns null, so only
                        // valid input starts a search.
                        if (cityStateZip != null) {

                            searchLocation(cityStateZip);
                        }
                    }
                });
            }

            State startState = state.List;

            // After recreation, the saved state and any saved candidates are restored; candidates
            // are rebuilt before showState, so the Choose panel is filled when shown.
            if (savedInstanceState != null) {

                startState = State.valueOf(savedInstanceState.getString("state"));

                ArrayList<Address> addresses = savedInstanceState.getParcelableArrayList("possibleLocations");

                if (addresses != null) {

                    showChoices(addresses);
                }
            }

            showState(startState);
        }

        return main;
    }

    @Override
    public int getPhoneThemeResId() {

        return -9999;
    }

    @Override
    public void onGeocoded(List<android.location.Address> addresses) {

        // Loading stops before any branch runs, including the not-found message.
        setSearching(false);

        if (addresses != null && addresses.size() > 0) {

            // Two or more matches open the Choose panel; exactly one skips it and goes straight to
            // handleAddress.
            if (addresses.size() > 1) {

                showState(State.Choose);
                showChoices(addresses);
            }
            else {

                handleAddress(addresses.get(0));
            }
        }
        else {

            String prompt = "We weren't able to find that location. Please check spelling or possibly more specific with your location name";
            this.showMessage(prompt, false);
        }

    }
}
