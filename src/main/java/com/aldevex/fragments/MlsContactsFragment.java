/*
 * A list screen of MLS contacts loaded through ApiManager. onCreate builds the adapter and starts
 * ContactsLoadTask, unless restored state already has a retrieved list. The task fills the
 * adapter, switches the loading, empty and add-button UI, opens any pending contact, and stores
 * its list and exception in the base class for reuse after recreation. Tapping a row either posts
 * the SaveToEvent with the contact's id, when one was supplied as an argument, or runs
 * ContactFetchTask, which fetches full details and then opens ContactDetailFragment. If onStop
 * finds the load still running, it drops the task and flags a reload for the next onStart.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.util.ContactListUtil;
import com.aldevex.branding.TaskUtils;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.SaveToEvent;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

public class MlsContactsFragment extends BaseDataFragment<IMraContact> {

    /**
     * Created in onCreate before any view exists, so restored contacts and task results always
     * have an adapter to go into.
     */
    protected ContactAdapter contactAdapter;
    /**
     * Non-null while a load is outstanding. It is set to null when the load finishes and when
     * onStop drops a running load.
     */
    protected ContactsLoadTask contactsLoadTask;

    public static final String TAG = MlsContactsFragment.class.getSimpleName();

    class ContactAdapter extends BaseApiAdapter {

        /**
         * The field is reassigned to the list that sortContacts returns, so code outside the
         * adapter must not hold on to the old list.
         */
        private List<IMraContact> contacts = new ArrayList<>();

        public ContactAdapter() {
            super(MlsContactsFragment.this.getActivity());
        }

        /**
         * An equals-based lookup decides between insert and replace. A new contact is added and
         * the whole list re-sorted. A known one is swapped in place, so its position stays the
         * same. The list view is notified of the change.
         */
        public void addOrUpdate(IMraContact contact) {
            if (!contacts.contains(contact)) {
                contacts.add(contact);
                contacts = ContactListUtil.sortContacts(contacts);//re-sort added contacts
            } else {//contact already exists, replace value
                // indexOf uses the same equals test as contains, so the first equal entry is the
                // one replaced.
                int pos = contacts.indexOf(contact);
                contacts.set(pos, contact);
            }
            notifyDataSetChanged();
        }

        /**
         * The given contacts are appended as they come, with no sorting and no duplicate check,
         * unlike addOrUpdate.
         */
        public void addContacts(List<IMraContact> contacts) {
            this.contacts.addAll(contacts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (contacts == null) {
                return 0;
            }
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its text is rewritten, so every row shows the
            // contact at its current position.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(ResourceIds.contactListItem, parent, false);
            }
            if (view != null) {
                // The row layout must contain android.R.id.text1. Without it the row is returned
                // without a name.
                TextView nameView = (TextView) view.findViewById(android.R.id.text1);
                if (nameView != null) {
                    IMraContact contact = contacts.get(position);
                    nameView.setText(contact.getDisplayName());
                }
            }

            return view;
        }
    }

    /**
     * Fetches full details for one contact and then opens its profile. When the fetch fails,
     * handleException reports the error and no profile is opened.
     */
    class ContactFetchTask extends AsyncTask<IMraContact, Void, Exception> {

        private View anchorView;
        /**
         * Written on the background thread in doInBackground and read in onPostExecute, only when
         * no exception was returned.
         */
        private IMraContact contact;

        public ContactFetchTask(View anchorView) {
            this.anchorView = anchorView;
        }

        @Override
        protected Exception doInBackground(IMraContact... params) {
            try {
                contact = ApiManager.getInstance().fetchContact(params[0]);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        public void onCancelled(Exception result) {
            setProgressVisible(anchorView, false);
        }

        @Override
        public void onPostExecute(Exception result) {
            setProgressVisible(anchorView, false);
            handleException(result);
            if (result == null) {
                showContactProfile(contact, true);
            }
        }

        @Override
        public void onPreExecute() {
            setProgressVisible(anchorView, true);
        }
    }

    /**
     * Loads the full contact list in the background and, on the UI thread, applies the result to
     * the adapter, to the visible state and to the base class's retrieved list and exception.
     */
    class ContactsLoadTask extends AsyncTask<Void, Void, Exception> {

        private List<IMraContact> loadedContacts;

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                loadedContacts = ApiManager.getInstance().fetchContacts();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            // The loading message is hidden whether the load succeeded or failed.
            setMessageVisible(false);
            handleException(result);
            if (result == null) {
                contactAdapter.addContacts(loadedContacts);
                // The empty state is shown for both a null list and a zero-length list, for
                // example a fetch that returns no contacts.
                setEmptyVisible(loadedContacts == null || loadedContacts.size() == 0);
                setAddButtonVisible(true);

                //auto-select a pending contact if one is set
                IMraContact scanned = ApiManager.getInstance().getPendingContact();
                // A pending contact opens only if the fragment is visible at this moment;
                // otherwise it is discarded by the line after this block.
                if (scanned != null && isVisible()) {
                    showContactProfile(scanned, false);
                }
            }
            // The pending contact is cleared on success and on failure alike, so it can open at
            // most one profile.
            ApiManager.getInstance().setPendingContact(null);
            setException(result);
            // Stores the list, which may be null after a failure, so that onCreate can reuse it
            // after recreation instead of loading again.
            setRetrievedList(loadedContacts);
            contactsLoadTask = null;
        }

        @Override
        protected void onPreExecute() {
            // The add button is hidden while loading, and shown again only after a successful
            // load.
            setAddButtonVisible(false);
            setMessageVisible(true);
        }
    }

    protected static final String ARGS_HIDE_HEADER = "hide_header";
    protected static final String ARGS_READ_ONLY = "read_only";


    private boolean readOnly;
    private View addButton;
    private SaveToEvent saveToEvent;
    private ContactFetchTask contactTask;
    /**
     * Set by onStop when it drops an unfinished load. onStart reads it to start that load again.
     */
    private boolean reloadOnStart;

    /**
     * The fragment is built read-only with its header hidden and carries the event as a
     * parcelable. Row taps then post this event instead of opening a profile.
     */
    public static MlsContactsFragment newInstanceForEvent(SaveToEvent saveToEvent) {
        MlsContactsFragment fragment = new MlsContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_HIDE_HEADER, true);
        args.putBoolean(ARGS_READ_ONLY, true);
        args.putParcelable("save_to_event", saveToEvent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory method
     * @param readOnly indicates whether contacts should be viewable only
     */
    public static MlsContactsFragment newInstance(boolean readOnly) {
        // The header stays visible in this overload.
        return newInstance(false, readOnly);
    }

    /**
     * Factory method
     * @param hideHeader indicates whether the header should be hidden
     * @param readOnly indicates whether contacts should be viewable only
     */
    public static MlsContactsFragment newInstance(boolean hideHeader, boolean readOnly) {
        MlsContactsFragment fragment = new MlsContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_HIDE_HEADER, hideHeader);
        args.putBoolean(ARGS_READ_ONLY, readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getPhoneThemeResId() {
        return IdRes.mlsContacts;
    }

    @Override
    public int getTabId() {
        return ResourceIds2.mlsContactsTitle;
    }

    /**
     * Posts the default menu selection. In alert-dialog mode the fragment also dismisses itself;
     * the list is not reloaded here.
     */
    @Override
    public void onRefresh() {
        EventBusManager.post(ContactMenuOption.SELECT_DEFAULT);
        if (isAlertDialog()) {
            dismissOrGoBack();
        }
    }

    public void updateContact(IMraContact contact) {
        if (contactAdapter != null) {
            contactAdapter.addOrUpdate(contact);
        }
    }

    /**
     * Removal matches by equals and the remaining order is kept; nothing is re-sorted.
     */
    public void removeContact(IMraContact contact) {
        if (contactAdapter != null) {
            contactAdapter.contacts.remove(contact);
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * All three must hold: arguments exist, read_only is false, and the API allows editing. For
     * example, newInstance(false) with editing allowed gives true, while newInstanceForEvent
     * always gives false because it sets read_only.
     */
    public boolean isEditable() {
        return (getArguments() != null && !getArguments().getBoolean(ARGS_READ_ONLY, false))
                && ApiManager.getInstance().canEditContacts();
    }

    /**
     * Each call starts a new task and overwrites the field, without checking for a load already in
     * progress.
     */
    protected void loadContacts() {
        contactsLoadTask = new ContactsLoadTask();
        contactsLoadTask.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            HsAnalytics.trackScreen(getActivity(), "mls contacts");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactAdapter = new ContactAdapter();

        // After recreation, a saved list is reused directly. Without one, the load is started
        // again only if handleCurrentException(true) returns false. A fresh fragment always starts
        // loading.
        if (savedInstanceState != null) {
            List<IMraContact> contacts = getRetrievedList();
            if (contacts != null) {
                contactAdapter.addContacts(contacts);
            } else {
                if (!handleCurrentException(true)) {
                    loadContacts();
                }
            }
        } else {
            loadContacts();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (reloadOnStart) {
            // The flag is cleared before loading so that the reload happens only once per
            // interrupted load.
            reloadOnStart = false;
            loadContacts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the list load is resumed later. The contact fetch is passed to checkRunning but is
        // not restarted on the next onStart.
        if (TaskUtils.checkRunning(contactsLoadTask, true)) {
            contactsLoadTask = null;
            reloadOnStart = true;
        }
        TaskUtils.checkRunning(contactTask, true);
    }

    protected void onContactSelected(final View view, final IMraContact contact) {
        // In save-to-event mode the tap sets the association fields on the event and posts it, and
        // no contact details are fetched.
        if (saveToEvent != null) {
            saveToEvent.setAssociationType(4);
            saveToEvent.setAssociationId(contact.getId());
            EventBusManager.post(saveToEvent);
        } else {
            // Any earlier fetch is passed to checkRunning with true before the field is replaced
            // by the new task.
            TaskUtils.checkRunning(contactTask, true);
            contactTask = new ContactFetchTask(view);
            contactTask.execute(contact);
        }
    }

    @Override
    public void onRetry() {
        loadContacts();
    }

    protected void showContactProfile(IMraContact contact, boolean fromMenu) {
        FragmentManager fm = getFragmentManager();
        // If a list fragment is registered under TAG, which may be this one, its adapter gets the
        // fetched contact, so the list reflects the fresh details before the profile opens.
        MlsContactsFragment fragment = (MlsContactsFragment) FragmentNavigator.findFragment(fm, TAG);
        if (fragment != null) {
            fragment.updateContact(contact);
        }
        FragmentNavigator.showWithTransition(fm, ContactDetailFragment.newInstance(contact, readOnly));
        // Analytics are recorded only for profiles opened by a tap (fromMenu true), not for a
        // pending contact opened after loading.
        if (fromMenu) {
            HsAnalytics.trackEvent("mls integration", "view contact", "from mls menu");
            HsAnalytics.track(AnalyticsEvent.createApi("Connect MLS Contact Profile Opened"));
        }
    }

    protected void setAddButtonVisible(boolean visible) {
        // Nothing happens before the view is built or when the list is not editable. A floating
        // action button is animated with show and hide, while any other view switches between
        // VISIBLE and GONE.
        if (addButton != null && isEditable()) {
            if (addButton instanceof FloatingActionButton) {
                if (visible) {
                    ((FloatingActionButton) addButton).show();
                } else {
                    ((FloatingActionButton) addButton).hide();
                }
            } else {
                addButton.setVisibility((visible) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onShow() {
        showLoginDialog(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(ResourceIds.contactListLayout, container, false);

        if (contentView != null) {
            boolean hideHeader = false;
            Bundle args = getArguments();
            if (args != null) {
                // readOnly and saveToEvent are assigned here, when the view is built, not in
                // onCreate.
                readOnly = args.getBoolean(ARGS_READ_ONLY, false);
                hideHeader = args.getBoolean(ARGS_HIDE_HEADER, false);

                saveToEvent = args.getParcelable("save_to_event");
            }

            View header = contentView.findViewById(IdRes.header);
            if (header != null) {
                header.setVisibility(hideHeader ? View.GONE : View.VISIBLE);
            }

            //set up add button
            addButton = contentView.findViewById(IdRes.addButton);
            if (addButton != null) {
                addButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ContactEditFragment fragment = ContactEditFragment.newInstance(null);
                        FragmentNavigator.showWithTransition(getFragmentManager(), fragment);
                    }
                });
            }

            //Set up contact list
            ListView contactListView = (ListView) contentView.findViewById(android.R.id.list);
            contactListView.setAdapter(contactAdapter);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // pendingRequestId blocks a repeat tap on the same row. For example, tapping
                    // row 2 and then row 2 again ignores the second tap, while tapping row 3 after
                    // that starts a new selection.
                    if (pendingRequestId != position) {
                        pendingRequestId = position;
                        onContactSelected(view, (IMraContact) parent.getAdapter().getItem(position));
                    }
                }
            });
            //set initial loading message
            if (TaskUtils.checkRunning(contactsLoadTask, false)) {
                setAddButtonVisible(false);
                setMessageVisible(true);
            } else if (getRetrievedList() != null) {
                setAddButtonVisible(true);
            }
        }

        return contentView;
    }
}
