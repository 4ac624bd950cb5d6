/*
 * Shows one contact's phone numbers, email, edit button, carts, saved searches and auto emails,
 * and opens a cart's listings when it is tapped. onCreate takes the contact from the arguments, or
 * from validateInputs when the fragment is being recreated. createContentView and refresh both
 * pass it to bindContact, which fills the view. A tapped cart starts a LoadCartTask; that task
 * fetches the listing ids off the main thread, and onPostExecute passes them to onCartLoaded,
 * which builds filter criteria and posts them on the event bus. The contact and the last cart task
 * are the state these methods share.
 */
package com.aldevex.fragments;

import android.content.ActivityNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.FilterCriteria;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.branding.TaskUtils;
import com.aldevex.events.ActionBarTitleEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.util.PhoneActions;
import com.aldevex.util.ValidationUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ContactDetailFragment extends BaseDataFragment<IMraContact> {
    //=====================================================================================
    //  Constants
    //=====================================================================================

    public final static String TAG = ContactDetailFragment.class.getSimpleName();

    //=====================================================================================
    //  Layouts
    //=====================================================================================

    private View rootView;

    //=====================================================================================
    //  State
    //=====================================================================================

    protected IMraContact contact;
    /**
     * Last started cart load; cancelled in onStop. Each tap cancels the earlier task before
     * replacing it.
     */
    protected LoadCartTask cartTask;

    //=====================================================================================
    //  Creation
    //=====================================================================================

    public static ContactDetailFragment newInstance(IMraContact contact, boolean readOnly) {
        // The keys "is_read_only" and "contact" are read again by canEditContact, isReadOnlyMode
        // and onCreate, so a renamed key must be changed in all of them.
        ContactDetailFragment fragment = new ContactDetailFragment();

        Bundle args = new Bundle();

        args.putBoolean("is_read_only", readOnly);
        args.putParcelable("contact", contact);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns false when there are no arguments. A missing read-only flag counts as false, so
     * editing then depends only on ApiManager.canEditContacts.
     */
    public boolean canEditContact() {
        return getArguments() != null
                && !getArguments().getBoolean("is_read_only", false)
                && ApiManager.getInstance().canEditContacts();
    }

    /**
     * Read-only mode hides all three phone rows and the email row in bindContact.
     */
    private boolean isReadOnlyMode() {
        return getArguments() != null && getArguments().getBoolean("is_read_only", false);
    }

    //=====================================================================================
    //  Data Loading
    //=====================================================================================

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the caller attaches the returned view to the
        // container.
        rootView = inflater.inflate(ResourceIds.contactDetailLayout, container, false);

        // onCreate runs before this method and sets the contact; while it is null the layout keeps
        // its default content.
        if ( contact != null ) {
            bindContact(contact);
        }

        return rootView;
    }

    //=====================================================================================
    //  Data Loading
    //=====================================================================================

    protected void showLoadError() {
        // A detached fragment has no activity to show a toast in, so the message is dropped.
        if ( getActivity() != null ) {
            Toast.makeText(getActivity(), getString(ResourceIds2.noPropertiesFound), Toast.LENGTH_SHORT).show();
        }
    }

    //=====================================================================================
    //  Fragment Events
    //=====================================================================================

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getPhoneThemeResId() {
        return IdRes.contactDetailContent;
    }

    @Override
    public int getTabId() {
        return ResourceIds2.contactDetailTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the contact comes from validateInputs and is assigned only when that
        // result is non-null; otherwise the field is left as it is.
        if ( savedInstanceState != null ) {
            IMraContact restored = validateInputs();

            if ( restored != null ) {
                this.contact = restored;
            }
        } else if ( getArguments() != null ) {
            // On first creation the contact from the arguments is also handed to setRetrievedData.
            this.contact = getArguments().getParcelable("contact");

            setRetrievedData(this.contact);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that newInstance uses for the arguments.
        outState.putParcelable("contact", this.contact);
    }

    @Override
    public void onSelectDefault() {
        EventBusManager.post(ContactMenuOption.SELECT_DEFAULT);
    }

    @Override
    public void onStop() {
        super.onStop();

        TaskUtils.cancel(cartTask, true);
    }

    //=====================================================================================
    //  Delegates
    //=====================================================================================

    protected void onCartLoaded(List<String> propertyIds, MraCartInfo cartInfo) {
        // An empty id list shows the load-error toast instead of navigating. Title example: cart
        // name "Favorites" and first name "Ann" give "Ann's Favorites"; an empty or null first
        // name leaves the cart name unchanged.
        if ( propertyIds.size() > 0 ) {
            Timber.d("Loaded " + propertyIds.size() + " properties");

            String previewTitle = cartInfo.getName();

            if ( !TextUtils.isEmpty(this.contact.getFirstName()) ) {
                previewTitle = String.format("%s's %s", this.contact.getFirstName(), previewTitle);
            }

            // SavedSearch and AutoEmail carts get saved-search criteria; every other cart type
            // gets cart criteria.
            FilterCriteria criteria = (cartInfo.getType() == MraCartInfo.CartType.SavedSearch
                    || cartInfo.getType() == MraCartInfo.CartType.AutoEmail)
                    ? SearchCriteriaBuilder.createSavedSearchCriteria(previewTitle, propertyIds)
                    : SearchCriteriaBuilder.createCartCriteria(previewTitle, propertyIds);

            // The selected contact is stored in ApiManager before the event is posted.
            ApiManager.getInstance().setSelectedContact(contact);
            EventBusManager.post(new AnnotationEvent(criteria));
        } else {
            showLoadError();
        }
    }

    /**
     * Each of the three views is looked up and null-checked on its own, so a layout that lacks one
     * of them still works. The method does nothing before the view exists.
     */
    protected void setAutoEmailsVisible(boolean visible) {
        if ( rootView != null ) {
            View autoEmailHeader = rootView.findViewById(IdRes.autoEmailsHeader);

            if (autoEmailHeader != null) {
                autoEmailHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            View autoEmailView = rootView.findViewById(IdRes.noAutoEmails);

            if ( autoEmailView != null ) {
                autoEmailView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            View addAutoEmail = rootView.findViewById(IdRes.autoEmailsContainer);
            if ( addAutoEmail != null ) {
                addAutoEmail.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Follows the same lookup pattern as setAutoEmailsVisible, applied to the saved-search header,
     * empty message and container.
     */
    protected void setSavedSearchesVisible(boolean visible) {
        if ( rootView != null ) {
            View savedSearches = rootView.findViewById(IdRes.savedSearchesHeader);

            if ( savedSearches != null ) {
                savedSearches.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            View savedSearchView = rootView.findViewById(IdRes.noSavedSearches);

            if ( savedSearchView != null ) {
                savedSearchView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            View addSavedSearch = rootView.findViewById(IdRes.savedSearchesContainer);
            if ( addSavedSearch != null ) {
                addSavedSearch.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    //=====================================================================================
    //  Delegates
    //=====================================================================================

    @Override
    public void onLoginRequired() {
        showLoginDialog(this);
    }

    @Override
    public void refresh() {
        // bindContact reads the contact's fields, so a refresh needs a non-null contact.
        bindContact(this.contact);
    }

    //=====================================================================================
    //  Views
    //=====================================================================================

    private void bindContact(final IMraContact contact) {
        // The title event is posted before the rootView check, so the action bar title updates
        // even when no view exists yet.
        EventBusManager.post(new ActionBarTitleEvent(contact.getDisplayName(), true));

        if ( rootView == null ) {
            return;
        }

        TextView displayName = (TextView) rootView.findViewById(IdRes.contactName);

        if ( displayName != null ) {
            displayName.setText(contact.getDisplayName());
        }

        //
        //  Mobile Phone
        //
        String mobilePhone = contact.getCellPhone();
        // hasMobile, hasWork and hasHome test only whether the number is valid, so they ignore
        // read-only mode even though bindPhoneRow hides the rows in that mode.
        bindPhoneRow(IdRes.contactMobilePhone, "Mobile #", mobilePhone, isReadOnlyMode());
        boolean hasMobile = PhoneActions.isValidPhone(mobilePhone, true);

        //
        //  Office Phone
        //
        String workPhone = contact.getOfficePhone();
        bindPhoneRow(IdRes.contactWorkPhone, "Work #", workPhone, isReadOnlyMode());
        boolean hasWork = PhoneActions.isValidPhone(workPhone, true);

        //
        //  Home Phone
        //
        String homePhone = contact.getPrimaryPhone();
        bindPhoneRow(IdRes.contactHomePhone, "Home #", homePhone, isReadOnlyMode());
        boolean hasHome = PhoneActions.isValidPhone(homePhone, true);

        //
        //  Email
        //
        final String email = contact.getEmailAddress();
        TextView emailView = (TextView) rootView.findViewById(IdRes.contactEmail);

        // A missing view or an empty email leaves the row as the layout defines it. If no app can
        // handle the email, the ActivityNotFoundException is caught and the noEmailApp message is
        // shown.
        if ( emailView != null && !TextUtils.isEmpty(email) ) {
            emailView.setVisibility(!isReadOnlyMode() ? View.VISIBLE : View.GONE);
            emailView.setText("Email " + email);
            emailView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ValidationUtils.sendEmail(getActivity(), email);
                    } catch ( ActivityNotFoundException e ) {
                        showErrorMessage(getString(ResourceIds2.noEmailApp), false);
                    }
                }
            });
        }

        //
        //  Hide the empty message when any contact method exists
        //
        if ( hasMobile | hasWork | hasHome | !TextUtils.isEmpty(email) ) {
            // The single-bar | evaluates every operand. If no valid phone and no email exist, the
            // empty-contact message keeps its layout visibility.
            View contactMethodsHeader = rootView.findViewById(IdRes.noContactMethods);

            if ( contactMethodsHeader != null ) {
                contactMethodsHeader.setVisibility(View.GONE);
            }
        }

        //
        //  Edit Button
        //
        View editButton = rootView.findViewById(IdRes.editContactButton);
        // The button is made visible only when canEditContact is true; otherwise its layout
        // visibility is left alone. A tap opens ContactEditFragment for this contact through
        // FragmentNavigator.
        if ( editButton != null && canEditContact() ) {
            editButton.setVisibility(View.VISIBLE);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactEditFragment editFragment = ContactEditFragment.newInstance(contact);

                    FragmentNavigator.showWithTransition(getFragmentManager(), editFragment);
                }
            });
        }

        //
        //  Carts
        //
        boolean hasCarts = addCartViews(contact.getCarts(), IdRes.cartsContainer);

        // The no-carts message shows whenever addCartViews returns false, which covers a null
        // list, an empty list or a missing container.
        View cartsSection = rootView.findViewById(IdRes.noCarts);
        if ( cartsSection != null ) {
            cartsSection.setVisibility(!hasCarts ? View.VISIBLE : View.GONE);
        }

        //
        //  Saved Searches
        //
        if ( ApiManager.getInstance().supportsSavedSearches() ) {
            // When saved searches are supported, the same list-plus-empty-message binding is
            // applied to them. Otherwise the whole section, header included, is hidden.
            boolean hasSavedSearches = addCartViews(contact.getObjects(IMraContact.Type.SavedSearches), IdRes.savedSearchesContainer);

            View searchesSection = rootView.findViewById(IdRes.noSavedSearches);
            if ( searchesSection != null ) {
                searchesSection.setVisibility(!hasSavedSearches ? View.VISIBLE : View.GONE);
            }
        } else {
            setSavedSearchesVisible(false);
        }

        //
        //  Auto Emails
        //
        if ( ApiManager.getInstance().supportsAutoEmails() ) {
            // Auto emails follow the same rule as saved searches, gated by
            // ApiManager.supportsAutoEmails.
            boolean hasAutoEmails = addCartViews(contact.getObjects(IMraContact.Type.AutoEmails), IdRes.autoEmailsContainer);

            View autoEmailView = rootView.findViewById(IdRes.noAutoEmails);
            if ( autoEmailView != null ) {
                autoEmailView.setVisibility(!hasAutoEmails ? View.VISIBLE : View.GONE);
            }
        } else {
            setAutoEmailsVisible(false);
        }
    }

    /**
     * Returns true when the row is missing or hidden, and false when it is shown. Example: a valid
     * number in edit mode becomes "Mobile # " plus the formatted number, and a tap dials that
     * formatted number while the fragment is attached.
     */
    private boolean bindPhoneRow(int id, String labelPrefix, final String phone, boolean readOnly) {
        final TextView phoneRow = (TextView) rootView.findViewById(id);

        if ( phoneRow != null ) {
            if (!PhoneActions.isValidPhone(phone, true) || readOnly) {
                phoneRow.setVisibility(View.GONE);

                return true;
            }

            phoneRow.setText(labelPrefix + " " + PhoneActions.formatPhone(phone));
            phoneRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getActivity() != null) {
                        PhoneActions.dial(getActivity(), PhoneActions.formatPhone(phone), null);
                    }
                }
            });

            phoneRow.setVisibility(View.VISIBLE);

            return false;
        }

        return true;
    }

    /**
     * Returns true for any non-empty list with a container, even if createCartView returns null
     * for every item. The container is cleared first, so binding again on refresh does not
     * duplicate rows, and it is made visible only once a row is added.
     */
    private boolean addCartViews(List<MraCartInfo> carts, int containerId) {
        ViewGroup container = (ViewGroup) rootView.findViewById(containerId);

        if ( carts == null || carts.size() <= 0 || container == null ) {
            return false;
        }

        container.removeAllViews();

        for ( int i = 0; i < carts.size(); ++i ) {
            View cartView = createCartView(carts.get(i), container);

            if ( cartView != null ) {
                container.addView(cartView);

                container.setVisibility(View.VISIBLE);
            }
        }

        return true;
    }

    private View createCartView(final MraCartInfo cartInfo, ViewGroup container) {
        if ( container == null || cartInfo == null ) {
            return null;
        }

        // Inflated with no parent; the layout's root must be a TextView for the cast to hold.
        TextView cartView = (TextView) View.inflate(container.getContext(), ResourceIds.contactCartItem, null);

        int propertyCount = cartInfo.getCount();
        // Example: name "Favorites" with count 3 shows "Favorites (3)"; a count of 0 or below
        // shows just "Favorites".
        cartView.setText(cartInfo.getName() + ( propertyCount > 0 ? " (" + propertyCount + ")" : "" ));
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskUtils.cancel(cartTask, true);
                cartTask = new LoadCartTask(cartInfo);
                // doInBackground reads the cart from params[0], while onPostExecute uses the copy
                // passed to the constructor.
                cartTask.execute(cartInfo);

                HsAnalytics.trackEvent("mls integration", "view contact cart", "from mls menu");
            }
        });

        return cartView;
    }

    //=====================================================================================
    //  Actions
    //=====================================================================================

    class LoadCartTask extends AsyncTask<MraCartInfo, Void, Exception> {

        /**
         * Starts as an empty list and is replaced by the getCartListings result, which
         * onPostExecute still checks for null.
         */
        private List<String> cartProperties = new ArrayList<String>();
        private MraCartInfo cartInfo;

        public LoadCartTask(MraCartInfo cartInfo) {
            this.cartInfo = cartInfo;
        }

        @Override
        protected Exception doInBackground(MraCartInfo... params) {
            try {
                // Every Exception is caught and returned instead of thrown, so it reaches
                // onPostExecute on the main thread.
                cartProperties = ApiManager.getInstance().getCartListings(params[0]);
            } catch (Exception ex) {
                return ex;
            }

            return null;
        }

        @Override
        public void onPostExecute(Exception ex) {
            // handleException receives every result, including null. onCartLoaded runs only on
            // success with a non-null list, and setRetrievedData and setException run in every
            // case.
            handleException(ex);

            if ( ex == null && cartProperties != null ) {
                onCartLoaded(cartProperties, cartInfo);
            }

            setRetrievedData(contact);
            setException(ex);
        }
    }
}
