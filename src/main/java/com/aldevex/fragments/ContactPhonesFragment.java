/*
 * Builds a dialog that shows a chat contact's name, avatar and phone numbers, and reports which
 * number the user taps. newInstance stores the contact and the conversation in the arguments
 * bundle. createContentView reads them back, fills the header views, and builds one label/phone
 * map per row, with the primary phone first and then the contact's other numbers. A tap writes the
 * chosen number into the contact and posts a PhoneSelected ChatContactEvent with the conversation
 * through EventBusManager.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.aldevex.IdRes;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusManager;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
    Display a list of phone numbers for a chat contact.
    Clicking on a phone will raise an event.
 */
public class ContactPhonesFragment extends BaseDialogFragment {

    public static final String TAG = ContactPhonesFragment.class.getSimpleName();

    /**
     * The "contact" and "conversation" keys written here must match the keys read back in
     * createContentView and in the item click handler.
     */
    public static ContactPhonesFragment newInstance(ChatParticipant contact, ChatConversation conversation){
        Bundle args = new Bundle();
        args.putParcelable("contact", contact);
        args.putParcelable("conversation", conversation);
        ContactPhonesFragment fragment = new ContactPhonesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_contact_phones_fragment, container, false);

        // Each lookup below is null-checked, so a missing argument or view leaves only that part
        // empty. Without a contact, the inflated view is returned with no content filled in.
        if(view != null){
            Bundle args = getArguments();
            if(args != null){
                final ChatParticipant contact = args.getParcelable("contact");
                if(contact != null){
                    TextView nameView = (TextView)view.findViewById(IdRes.contactName);
                    if(nameView != null){
                        nameView.setText(contact.getDisplayName());
                    }

                    WebImage webImage = (WebImage)view.findViewById(IdRes.contactImage);
                    if(webImage != null){
                        // A null avatar URL is replaced by an empty string before it is passed to
                        // load.
                        String imageUrl = contact.getAvatarUrl() != null ? contact.getAvatarUrl() : "";
                        webImage.load(imageUrl);
                    }

                    ListView listView = (ListView)view.findViewById(IdRes.phoneList);
                    if(listView != null) {
                        // get all participant contact phones as list of maps
                        List<Map<String, String>> phones = new ArrayList<>();

                        // When the primary phone is null, no primary row is added and the list
                        // holds only the entries from the phone map.
                        String primaryPhone = contact.getPhone();

                        // add primary phone first
                        if(primaryPhone != null) {
                            // convert to map with labels
                            Map<String, String> item = new HashMap<>(2);
                            item.put("label", getString(R.string.chat_primary_phone_label));
                            item.put("phone", primaryPhone);
                            phones.add(item);
                        }

                        // The phone map is iterated without a null check, so getPhoneMap must
                        // return a map. Rows follow the map's own iteration order. Example:
                        // primary P with map {mobile: P, work: W} gives two rows, the primary
                        // label with P and then work with W, because the mobile entry equals the
                        // primary phone.
                        Map<String, String> participantPhones = contact.getPhoneMap();
                        for(Map.Entry<String, String> entry : participantPhones.entrySet()){

                            // primary phone is added first, so skip this one if it equals the primary phone
                            if(primaryPhone != null && entry.getValue().equals(primaryPhone))
                                continue;

                            Map<String,String> item = new HashMap<>(2);
                            item.put("label", entry.getKey());
                            item.put("phone", entry.getValue());
                            phones.add(item);
                        }

                        // SimpleAdapter needs a Context. If the fragment has no activity at this
                        // point, no adapter or click listener is set and the list stays empty.
                        if(getActivity() != null) {

                            // create list adapter
                            SimpleAdapter adapter = new SimpleAdapter(
                                    getActivity(),
                                    phones,
                                    R.layout.chat_contact_phone_list_item,
                                    new String[]{"label", "phone"},
                                    new int[]{android.R.id.text1, android.R.id.text2});

                            // The adapter binds "label" to text1 and "phone" to text2 of the row
                            // layout. The click handler relies on rows matching the phones list
                            // index for index.
                            listView.setAdapter(adapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    // The conversation is read from the arguments at click time
                                    // rather than captured when the view is built.
                                    ChatConversation conversation = getArguments().getParcelable("conversation");
                                    // The participant is added with the number tapped.
                                    contact.setPhone(phones.get(position).get("phone"));

                                    // The event carries the same contact object that setPhone just
                                    // changed, so listeners see the tapped number as its phone.
                                    EventBusManager.post(
                                            new ChatContactEvent(contact,
                                                    conversation,
                                                    ChatContactEvent.EventType.PhoneSelected,
                                                    null));
                                    HsAnalytics.trackEvent("chat", "select contact", "from contact list");
                                }
                            });
                        }
                    }
                }
            }
        }

        return view;
    }

    @Override
    public int getTabId() {
        return 0;
    }
}
