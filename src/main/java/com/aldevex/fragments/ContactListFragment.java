/*
 * Shows the user's chat contacts in a tabbed pager whose pages are list views, with a search field
 * that narrows every page already built. onCreate loads the ChatService contacts (sorted by name)
 * and the device contacts. createContentView then builds a PageAdapter whose page count depends on
 * whether ChatService contacts exist, and createPage fills one ContactListAdapter per page. Typing
 * in the search field calls filterPages, which starts a ContactFilterTask for each page adapter
 * and swaps in the results when it finishes. Tapping a real contact posts a ContactSelected event
 * carrying the conversation from the arguments and shared-element transition pairs.
 */
package com.aldevex.fragments;

import static android.Manifest.permission.READ_CONTACTS;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatContacts;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionUtil;
import com.aldevex.util.ViewHolderUtils;
import com.aldevex.widgets.CustomFontEditText;
import com.aldevex.widgets.MultiAvatarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ContactListFragment extends BaseDialogFragment {
    public static final String TAG = ContactListFragment.class.getSimpleName();

    /**
     * Contacts from ChatService, sorted by name in onCreate. When this list is non-empty, the
     * pager gets a third page.
     */
    protected List<ChatParticipant> homespotterContacts;
    /**
     * Contacts read from the device, loaded by onCreate when an activity is attached and again by
     * refreshPager. They are not sorted.
     */
    protected List<ChatParticipant> localContacts;
    /**
     * Replaced whenever createContentView or refreshPager runs. The search watcher and
     * applySearchDelayed act on whichever instance is current at that moment.
     */
    protected PageAdapter pagerAdapter;
    protected CustomFontEditText searchField;

    private List<ChatParticipant> loadParticipants() {
        return ChatService.getInstance().getContacts();
    }

    /**
     * Stores the conversation under "selectedConversation". onContactClicked reads it back and
     * attaches it to the ContactSelected event.
     */
    public static ContactListFragment newInstance(ChatConversation conversation) {
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = new Bundle();
        args.putParcelable("selectedConversation", conversation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sorts in place by name, ignoring case: "bob", "Carol" and "dave" come out in that order. A
     * null entry compares equal to everything.
     */
    private void sortParticipants(List<ChatParticipant> participants) {
        Collections.sort(participants, new Comparator<ChatParticipant>() {
            public int compare(ChatParticipant cp1, ChatParticipant cp2) {
                if (cp1 == null || cp2 == null) return 0;
                return cp1.getName().compareToIgnoreCase(cp2.getName());
            }
        });
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    /**
     * Rebuilds the pager from freshly loaded device contacts with a new PageAdapter. This drops
     * every cached page and any filter applied to it. Nothing happens once the fragment has no
     * view. The page count follows the same rule as createContentView.
     */
    public void refreshPager() {
        View v = getView();
        if (v != null) {

            localContacts = ChatContacts.loadDeviceContacts(getActivity());

            int pageCount = homespotterContacts.size() > 0 ? 3 : 2;
            pagerAdapter = new PageAdapter(pageCount);
            ViewPager viewPager = (ViewPager) v.findViewById(IdRes.contactPager);
            viewPager.setAdapter(pagerAdapter);

        }
    }

    /**
     * Reapplies the current search text after 10 ms, using a Handler bound to the calling thread's
     * looper. filterPages reaches only pages that instantiateItem has already cached, so pages
     * built later stay unfiltered. Empty text is skipped, which leaves pages as they are rather
     * than clearing them.
     */
    public void applySearchDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Either may still be null before createContentView has run; then nothing is
                // filtered.
                if (pagerAdapter != null && searchField != null) {
                    Editable text = searchField.getText();
                    if (!TextUtils.isEmpty(text)) {
                        pagerAdapter.filterPages(text);
                    }
                }
            }
        }, 10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per fragment instance. Sorting here means every page built from this list
        // shows the ChatService contacts in name order.
        homespotterContacts = loadParticipants();
        if (homespotterContacts.size() > 0) {
            sortParticipants(homespotterContacts);
        }
        // Loading device contacts needs an activity context.
        if (getActivity() != null) {
            localContacts = ChatContacts.loadDeviceContacts(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // checkPermission throws when READ_CONTACTS is not granted, and the catch asks for it. The
        // device list is not reloaded here; refreshPager does that.
        try {
            PermissionUtil.checkPermission(READ_CONTACTS);
        } catch (PermissionDeniedException permEx) {
            // request code 2
            PermissionUtil.requestPermission(getActivity(), null, 2, READ_CONTACTS);
        }
    }

    /**
     * Supplies one ListView page per position and keeps each in pageViews. A page the pager
     * destroys and later re-creates comes back with the same adapter, items and filter.
     */
    class PageAdapter extends PagerAdapter {
        private final int pageCount;
        /**
         * Page ListViews keyed by position. instantiateItem adds entries and nothing removes them.
         * filterPages walks exactly these.
         */
        SparseArray<View> pageViews;

        public PageAdapter(int pageCount) {
            this.pageCount = pageCount;
            pageViews = new SparseArray<View>(pageCount);
        }

        /**
         * Builds the rows for one tab: position 1 gets the device contacts and position 2 the
         * ChatService contacts. Any other position, the "All" tab, gets both sections, each under
         * its own header row.
         */
        private ContactListAdapter createPage(int position) {
            ContactListAdapter listAdapter = new ContactListAdapter();
            if (position == 1) {
                // An empty list gets one NO_CONTACTS_VIEW entry. The adapter draws it with the
                // empty layout, and onContactClicked ignores it.
                if (localContacts.size() == 0) {
                    localContacts.add(new ChatParticipant(ContactListAdapter.NO_CONTACTS_VIEW, "No contacts found!"));
                }

                listAdapter.addItems(localContacts);
            } else if (position == 2) {
                if (homespotterContacts.size() == 0) {
                    homespotterContacts.add(new ChatParticipant(ContactListAdapter.NO_CONTACTS_VIEW, "No contacts found!"));
                }
                listAdapter.addItems(homespotterContacts);
            } else {
                List<ChatParticipant> hsOnlyList = new ArrayList<>();
                List<ChatParticipant> phoneOnlyList = new ArrayList<>();

                // With neither source holding contacts, the All tab shows only the placeholder
                // row, without headers.
                if (homespotterContacts.size() == 0 && localContacts.size() == 0) {
                    phoneOnlyList.add(new ChatParticipant(ContactListAdapter.NO_CONTACTS_VIEW, "No contacts found!"));
                    listAdapter.addItems(phoneOnlyList);
                } else {

                    // pageCount is 3 only when homespotterContacts was non-empty when the adapter
                    // was built. With two pages, the All tab shows just the device section.
                    if (pageCount == 3) {
                        if (homespotterContacts.size() > 0) {
                            hsOnlyList.addAll(homespotterContacts);
                            // The header is inserted after the copy so it lands at index 0. For
                            // example, two chat contacts give the rows header, contact, contact.
                            hsOnlyList.add(0, new ChatParticipant(ContactListAdapter.HEADER_VIEW, "HOMESPOTTER CONTACTS"));
                            listAdapter.addItems(hsOnlyList);
                        } else if (homespotterContacts.size() == 0 && localContacts.size() > 0) {
                            hsOnlyList.add(new ChatParticipant(ContactListAdapter.HEADER_VIEW, "HOMESPOTTER CONTACTS"));
                            hsOnlyList.add(new ChatParticipant(ContactListAdapter.NO_CONTACTS_VIEW, "No contacts found!"));
                            listAdapter.addItems(hsOnlyList);
                        }
                    }

                    // addItems appends, so the device section follows the chat section. Example
                    // with pageCount 3, two chat contacts and no device contacts: chat header, 2
                    // contacts, YOUR CONTACTS header, placeholder, five rows in all.
                    if (localContacts.size() > 0) {
                        phoneOnlyList.addAll(localContacts);
                        phoneOnlyList.add(0, new ChatParticipant(ContactListAdapter.HEADER_VIEW, "YOUR CONTACTS"));
                        listAdapter.addItems(phoneOnlyList);
                    } else {
                        phoneOnlyList.add(new ChatParticipant(ContactListAdapter.HEADER_VIEW, "YOUR CONTACTS"));
                        phoneOnlyList.add(new ChatParticipant(ContactListAdapter.NO_CONTACTS_VIEW, "No contacts found!"));
                        listAdapter.addItems(phoneOnlyList);
                    }
                }
            }

            return listAdapter;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * instantiateItem returns the ListView itself as the page key, so an identity check is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // no page without a container or an activity
            if (container == null || getActivity() == null) return null;

            // A cached ListView is reused as is. Only a newly created one gets an adapter and a
            // click listener.
            ListView listView = (ListView) pageViews.get(position);
            if (listView == null) {
                listView = new ListView(getActivity());
                listView.setAdapter(createPage(position));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onContactClicked(parent, view, position);
                    }
                });
                pageViews.put(position, listView);
            }
            // Re-adding a cached view works because destroyItem detached it; ViewGroup.addView
            // throws if the child still has a parent.
            container.addView(listView, new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return listView;
        }

        /**
         * Ignores taps on header and placeholder rows. For a real contact, it sets transition
         * names on the row's avatar and name views and collects them as view/name pairs. It then
         * posts the ContactSelected event and logs an analytics event.
         */
        protected void onContactClicked(AdapterView<?> parent, View view, int position) {

            // The adapter maps the position through the filtered list when a filter is active, so
            // the tapped row and the participant match.
            ChatParticipant participant = (ChatParticipant) parent.getAdapter().getItem(position);
            if (participant == null
                    || ContactListAdapter.HEADER_VIEW.equals(participant.getId())
                    || ContactListAdapter.NO_CONTACTS_VIEW.equals(participant.getId())) {
                return;
            }

            // build transition for details view
            List<Pair<View, String>> transitions = new ArrayList<>();
            // Either view may be absent from the row's layout. Only views that are found go into
            // the transition list.
            View avatar = view.findViewById(IdRes.avatar);
            if (avatar != null) {
                String transition = getStringOrNull(ResourceIds2.avatarTransition);
                ViewCompat.setTransitionName(avatar, getStringOrNull(ResourceIds2.avatarTransition));
                transitions.add(new Pair<>(avatar, transition));
            }
            View nameLabel = view.findViewById(IdRes.participantName);
            if (nameLabel != null) {
                String transition = getStringOrNull(ResourceIds2.nameTransition);
                ViewCompat.setTransitionName(nameLabel, getStringOrNull(ResourceIds2.nameTransition));
                transitions.add(new Pair<>(nameLabel, transition));
            }

            // Reads the conversation that newInstance stored; it travels with the event.
            ChatConversation conversation = (ChatConversation) getArguments().getParcelable("selectedConversation");
            EventBusManager.post(new ChatContactEvent(participant, conversation, ChatContactEvent.EventType.ContactSelected, transitions));
            HsAnalytics.trackEvent("chat", "open contact", "from contact list");
        }

        /**
         * Only detaches the view. It stays in pageViews for instantiateItem to reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (container == null || object == null) return;
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        /**
         * Tab labels for positions 0 to 2. Any other position gets an empty label.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "All";
            }
            if (position == 1) {
                return "Phone";
            }
            if (position == 2) {
                return "MLS";
            }
            return "";
        }

        /**
         * Filters every cached page whose view is a list backed by a ContactListAdapter. Pages not
         * yet instantiated are not reached.
         */
        public void filterPages(CharSequence constraint) {
            for (int i = 0; i < pageViews.size(); i++) {
                int pos = pageViews.keyAt(i);
                View view = pageViews.get(pos);
                if (view != null && view instanceof AbsListView) {
                    ListAdapter adapter = ((AbsListView) view).getAdapter();
                    if (adapter != null && adapter instanceof ContactListAdapter) {
                        ((ContactListAdapter) adapter).filter(constraint);
                    }
                }
            }
        }
    }

    /**
     * Backs one page. items holds every row in the order added; while a filter is active, rows
     * come from filteredItems instead. The row kind is chosen by participant id: HEADER_VIEW,
     * NO_CONTACTS_VIEW, or anything else for a contact.
     */
    class ContactListAdapter extends BaseAdapter {
        public static final String HEADER_VIEW = "HEADER_VIEW";
        public static final String NO_CONTACTS_VIEW = "NO_CONTACTS_VIEW";
        private List<ChatParticipant> items;
        private List<ChatParticipant> filteredItems;
        /**
         * True exactly when filteredItems is non-null; setFilteredItems keeps the two in step.
         */
        private boolean filterActive;
        private ContactFilterTask filterTask;

        public ContactListAdapter() {
            items = new ArrayList<ChatParticipant>();
        }

        @Override
        public int getViewTypeCount() {
            // Three kinds, matching getItemViewType: 0 header, 1 contact, 2 placeholder. ListView
            // therefore recycles a view only for a row of the same kind.
            return 3;
        }

        /**
         * Indexes the same list that getCount sizes, since both read filterActive.
         */
        private ChatParticipant getParticipant(int position) {
            List<ChatParticipant> p = filterActive ? filteredItems : items;
            return p.get(position);
        }

        /**
         * Appends to existing rows, so successive calls from createPage stack sections. Null or
         * empty input adds nothing but still notifies.
         */
        public void addItems(List<ChatParticipant> list) {
            if (list != null && list.size() > 0) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        /**
         * Any running task is cancelled first. AsyncTask skips onPostExecute for a cancelled task,
         * so an older query's results never overwrite a newer one. An empty constraint clears the
         * filter at once and shows all items again.
         */
        public void filter(CharSequence constraint) {
            if (filterTask != null) {
                filterTask.cancel(true);
            }
            if (constraint.length() == 0) {
                setFilteredItems(null);
            } else {
                filterTask = new ContactFilterTask(items, new ParticipantCallback() {
                    @Override
                    public void onResults(List<ChatParticipant> results) {
                        setFilteredItems(results);
                    }
                });
                filterTask.execute(constraint);
            }
        }

        /**
         * null ends filtering and shows items again. Any list, even an empty one, becomes the
         * shown result, so a query with no matches shows no rows.
         */
        public void setFilteredItems(List<ChatParticipant> list) {
            filteredItems = list;
            filterActive = (filteredItems != null);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            List<ChatParticipant> p = filterActive ? filteredItems : items;
            return p.size();
        }

        @Override
        public Object getItem(int position) {
            return getParticipant(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A null participant falls back to 1, the contact layout.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 1;
            ChatParticipant cp = getParticipant(position);
            if (cp != null) {
                if (HEADER_VIEW.equals(cp.getId())) {
                    type = 0;
                } else if (NO_CONTACTS_VIEW.equals(cp.getId())) {
                    type = 2;
                }
            }
            return type;
        }

        /**
         * ListView hands back a convertView of the same view type, so it already has the right
         * layout. Only its name and avatar are reset.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            if (view == null) {
                if (type == 0) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    view = inflater.inflate(ResourceIds.contactListHeader, parent, false);
                } else if (type == 2) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    view = inflater.inflate(ResourceIds.contactListEmpty, parent, false);
                } else {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    view = inflater.inflate(ResourceIds.contactListItem, parent, false);
                }
            }

            ChatParticipant cp = getParticipant(position);

            // The name is written to text1 and to participantName, whichever the inflated layout
            // contains.
            TextView textView = (TextView) ViewHolderUtils.findView(view, android.R.id.text1);
            if (textView != null) {
                textView.setText(cp.getName());
            }

            textView = (TextView) ViewHolderUtils.findView(view, IdRes.participantName);
            if (textView != null) {
                textView.setText(cp.getName());
            }

            // The avatar view takes a list, here holding only this participant's avatar URL.
            List<String> imageUrls = new ArrayList<String>();
            imageUrls.add(cp.getAvatarUrl());
            MultiAvatarView avatarView = (MultiAvatarView) ViewHolderUtils.findView(view, IdRes.avatar);
            if (avatarView != null) {
                avatarView.setAvatarUrls(imageUrls);
            }

            return view;

        }
    }

    /**
     * Filters a page's rows off the main thread and returns the matches through the callback.
     */
    class ContactFilterTask extends AsyncTask<CharSequence, Void, List<ChatParticipant>> {

        private List<ChatParticipant> participants;
        private ParticipantCallback callback;

        public ContactFilterTask(List<ChatParticipant> participants, ParticipantCallback callback) {
            this.participants = participants;
            this.callback = callback;
        }

        @Override
        protected List<ChatParticipant> doInBackground(CharSequence... params) {

            // With no participants or no query, the result is an empty list, which the adapter
            // shows as an empty filtered page.
            List<ChatParticipant> list = new LinkedList<ChatParticipant>();

            if (participants == null || params == null || params.length <= 0) {
                return list;
            }

            // The query and names are lowercased in the default locale. For example, "Ann" matches
            // "Joanna" because "joanna" contains "ann". Header rows are skipped, but a placeholder
            // row stays when its text matches.
            String constraint = params[0].toString().toLowerCase();
            for (ChatParticipant p : participants) {
                if (!ContactListAdapter.HEADER_VIEW.equals(p.getId())) {
                    if (p.getName().toLowerCase().contains(constraint)) {
                        list.add(p);
                    }
                }
            }

            return list;
        }

        /**
         * Runs on the main thread, and only for a task that was not cancelled.
         */
        @Override
        protected void onPostExecute(List<ChatParticipant> result) {
            if (callback != null) {
                callback.onResults(result);
            }
        }

    }

    /**
     * Receives the filtered list from ContactFilterTask.
     */
    protected interface ParticipantCallback {
        public void onResults(List<ChatParticipant> participants);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceIds.contactList, container, false);
        if (v != null) {
            // Same page-count rule as refreshPager: three tabs only when homespotterContacts is
            // non-empty.
            int pageCount = homespotterContacts.size() > 0 ? 3 : 2;
            pagerAdapter = new PageAdapter(pageCount);
            ViewPager viewPager = (ViewPager) v.findViewById(IdRes.contactPager);
            viewPager.setAdapter(pagerAdapter);
            TabLayout tabLayout = (TabLayout) v.findViewById(IdRes.contactTabs);
            // The tabs take their labels from getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
            searchField = (CustomFontEditText) v.findViewById(android.R.id.edit);
            TextWatcher watch = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every text change refilters the cached pages, including clearing the field.
                    // An empty string resets them to all items.
                    pagerAdapter.filterPages(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            searchField.addTextChangedListener(watch);
        }

        return v;
    }

    @Override
    public int getTabId() {
        return 0;
    }
}
