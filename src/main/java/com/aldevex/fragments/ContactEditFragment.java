/*
 * Adds, edits or deletes one contact through ApiManager, driven by a bundle that carries the
 * contact and an add-mode flag. onCreate reads that bundle, and createContentView fills the inputs
 * and wires the save and delete buttons to saveContact. saveContact either asks to confirm a
 * delete or checks every field, shows errors on the text input layouts, and starts a
 * SaveContactTask only when nothing failed. The task calls the API off the main thread, then
 * navigates, updates the contacts list fragment if one is found, and hands the result and any
 * exception to the base class. saveTask is shared: saveContact cancels the previous task before
 * starting another, and onStop cancels it too.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.IMraContact;
import com.aldevex.branding.TaskUtils;
import com.aldevex.events.EventBusManager;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PhoneActions;
import com.aldevex.util.ValidationUtils;
import com.aldevex.views.ContactMenuOption;

public class ContactEditFragment extends BaseDataFragment<IMraContact> {

    public static final String TAG = ContactEditFragment.class.getSimpleName();

    /**
     * Assigned in createContentView; every field helper looks views up under it, so they must not
     * run before the view exists.
     */
    private View rootView;
    /**
     * May be null in add mode; the delete path passes this instance, not the task's result, to the
     * contacts list.
     */
    protected IMraContact contact;
    /**
     * True when there is no contact or its id is empty; it picks addContact or updateContact, the
     * title and the navigation after a save.
     */
    protected boolean isAddMode;

    /**
     * The most recent save or delete task; it is replaced on each run and is also read by onStop
     * to dismiss its dialog.
     */
    protected SaveContactTask saveTask;

    /**
     * Passing null both clears the message and disables the error area, through setFieldError.
     */
    private void clearFieldError (int fieldId) {
        setFieldError(fieldId,null);
    }

    /**
     * Returns the trimmed text, or "" when the view is missing or has no text, so validation never
     * sees null.
     */
    private String getFieldText (int fieldId) {
        TextView view = (TextView) rootView.findViewById(fieldId);
        return view != null && view.getText() != null ? view.getText().toString().trim() : "";
    }

    /**
     * The add flag is true for a null contact or one whose id is empty, e.g. a contact with id ""
     * opens in add mode.
     */
    public static ContactEditFragment newInstance(IMraContact contact) {
        ContactEditFragment fragment = new ContactEditFragment();
        Bundle b = new Bundle();
        b.putParcelable("com.aldevex.CONTACT",contact);
        b.putBoolean("add_contact",contact == null || TextUtils.isEmpty(contact.getId()));
        fragment.setArguments(b);
        return fragment;
    }

    private void setFieldText (int fieldId, String text) {
        TextView view = (TextView) rootView.findViewById(fieldId);
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * fieldId must name a TextInputLayout (the *Layout ids), not the input itself; the error area
     * is enabled only while a message is set.
     */
    private void setFieldError (int fieldId, String error) {
        TextInputLayout view = (TextInputLayout) rootView.findViewById(fieldId);
        if (view != null) {
            view.setErrorEnabled(error != null);
            view.setError(error);
        }
    }


    /**
     * When the API requires email, an empty value fails; otherwise "" passes and only a non-empty
     * value must be a valid address.
     */
    private boolean isEmailValid (String email) {
        boolean result = true;
        if (ApiManager.getInstance().isEmailRequired()) {
            result = ValidationUtils.isValidEmail(email);
        } else {
            result = TextUtils.isEmpty(email) || ValidationUtils.isValidEmail(email);
        }
        return result;
    }

    private boolean isNotEmpty (String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * An empty phone passes here; the rule that at least one phone is present is checked
     * separately in saveContact.
     */
    private boolean isPhoneValid (String phone) {
        return TextUtils.isEmpty(phone) || PhoneActions.isValidPhoneNumber(phone,true);
    }


    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getPhoneThemeResId() {
        return IdRes.editContactContent;
    }

    /**
     * Re-reads the flag from the arguments, so the result does not depend on onCreate having run;
     * the returned string resource also becomes the screen title.
     */
    @Override
    public int getTabId() {
        if (getArguments() != null) {
            isAddMode = getArguments().getBoolean("add_contact");
        }
        return isAddMode ?
                ResourceIds2.addContact :
                ResourceIds2.editContact;
    }

    @Override
    public void onSelectDefault () {
        EventBusManager.post(ContactMenuOption.SELECT_DEFAULT);
    }

    /**
     * Reads all six inputs first, then hides the keyboard and cancels any running task before
     * taking the delete or save path.
     */
    protected void saveContact (String id, boolean isDelete) {

        final String contactId = id;
        final String firstName = getFieldText(IdRes.firstNameInput);
        final String lastName = getFieldText(IdRes.lastNameInput);
        final String email = getFieldText(IdRes.emailInput);
        final String phone1 = getFieldText(IdRes.primaryPhoneInput);
        final String phone2 = getFieldText(IdRes.officePhoneInput);
        final String phone3 = getFieldText(IdRes.cellPhoneInput);

        KeyboardUtils.hideKeyboard(rootView);
        TaskUtils.cancelTask(saveTask,true);

        if (isDelete) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Contact?");
            // The name comes from the current field text, so unsaved edits show up in the prompt.
            builder.setMessage("Are you sure you want to delete " + firstName + " " + lastName + " from your contacts list? This action cannot be undone.");
            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A delete task runs with no parameters; doInBackground reads params only when
                    // not deleting.
                    saveTask = new SaveContactTask(contactId,true);
                    saveTask.execute();
                    HsAnalytics.trackEvent("mls integration", "delete contact");
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();

        } else {

            // Every check runs even after a failure, so all invalid fields show their errors at
            // once.
            int errorCount = 0;
            // Becomes true only when some phone is both valid and non-empty; a phone that fails
            // its check never counts.
            boolean phoneChecked = false;

            if (!isNotEmpty(firstName)) {
                setFieldError(IdRes.firstNameLayout, "First name is required");
                errorCount++;
            } else {
                clearFieldError(IdRes.firstNameLayout);
            }

            if (!isNotEmpty(lastName)) {
                setFieldError(IdRes.lastNameLayout, "Last name is required");
                errorCount++;
            } else {
                clearFieldError(IdRes.lastNameLayout);
            }

            if (!isEmailValid(email)) {
                setFieldError(IdRes.emailLayout, "Email address isn't valid");
                errorCount++;
            } else {
                clearFieldError(IdRes.emailLayout);
            }

            if (!isPhoneValid(phone1)) {
                setFieldError(IdRes.primaryPhoneLayout, "Phone number isn't valid");
                errorCount++;
            } else {
                // The |= keeps the flag true once any earlier phone set it.
                phoneChecked |= !TextUtils.isEmpty(phone1);
                clearFieldError(IdRes.primaryPhoneLayout);
            }

            if (!isPhoneValid(phone2)) {
                setFieldError(IdRes.officePhoneLayout, "Phone number isn't valid");
                errorCount++;
            } else {
                phoneChecked |= !TextUtils.isEmpty(phone2);
                clearFieldError(IdRes.officePhoneLayout);
            }

            if (!isPhoneValid(phone3)) {
                setFieldError(IdRes.cellPhoneLayout, "Phone number isn't valid");
                errorCount++;
            } else {
                phoneChecked |= !TextUtils.isEmpty(phone3);
                clearFieldError(IdRes.cellPhoneLayout);
            }

            // This check runs in both add and edit mode whenever the API requires a phone.
            if (!phoneChecked && ApiManager.getInstance().isPhoneRequired()) {
                showErrorMessage("At least one phone number is required to add a new contact.", false);
                errorCount++;
            }

            if (errorCount == 0) {
                saveTask = new SaveContactTask(contactId, false);
                // The six values must keep this order; doInBackground reads them as params[0] to
                // params[5].
                saveTask.execute(firstName, lastName, email, phone1, phone2, phone3);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contact = getArguments().getParcelable("com.aldevex.CONTACT");
            isAddMode = getArguments().getBoolean("add_contact");
        }
    }

    /**
     * A cancelled AsyncTask does not run onPostExecute, so its progress dialog is dismissed here
     * instead.
     */
    @Override
    public void onStop() {
        super.onStop();
        TaskUtils.cancelTask(saveTask,true);
        if (saveTask != null && saveTask.progressDialog != null) {
            saveTask.progressDialog.dismiss();
        }
        KeyboardUtils.hideKeyboard(rootView);
    }

    @Override
    public void onSave() {
        IMraContact contact = this.contact;
        // Yields null when no contact was passed, while the button listener uses "" for the same
        // case.
        String contactId = contact != null ? contact.getId() : null;
        saveContact(contactId,false);
    }


    @Override
    public void onFinish() {
        showLoginDialog(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {

        rootView = inflater.inflate(ResourceIds.fragmentEditContact, container, false);

        // Falls back to "" so the button listeners always capture a non-null id.
        String id = contact != null ? contact.getId() : "";

        // Fields are prefilled only in edit mode; add mode starts empty even if a contact was
        // passed.
        if (contact != null && !isAddMode) {
            setFieldText(IdRes.firstNameInput, contact.getFirstName());
            setFieldText(IdRes.lastNameInput, contact.getLastName());
            setFieldText(IdRes.emailInput, contact.getEmailAddress());
            setFieldText(IdRes.primaryPhoneInput, contact.getPrimaryPhone());
            setFieldText(IdRes.officePhoneInput, contact.getOfficePhone());
            setFieldText(IdRes.cellPhoneInput, contact.getCellPhone());
        }

        TextView title = (TextView) rootView.findViewById(IdRes.editContactTitle);
        if (title != null) {
            title.setText(getTabId());
        }

        View view = rootView.findViewById(IdRes.saveContactButton);
        if (view != null) {
            final String contactId = id;
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveContact(contactId,false);
                }
            });
        }

        // The delete button is made visible only in edit mode when the API allows deletes;
        // otherwise it keeps its layout visibility.
        if (!isAddMode && ApiManager.getInstance().canDeleteContacts()) {
            view = rootView.findViewById(IdRes.deleteContactButton);
            if (view != null) {
                view.setVisibility(View.VISIBLE);

                final String contactId = id;
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        saveContact(contactId,true);
                    }
                });
            }
        }
        return rootView;
    }


    /**
     * An inner task that reads the fragment's isAddMode and calls fragment methods from its
     * main-thread callbacks. Exceptions are returned instead of thrown, so onPostExecute can
     * report them.
     */
    class SaveContactTask extends AsyncTask<String,Void,Exception> {

        private ProgressDialog progressDialog;

        private String contactId;
        private boolean isDelete = false;
        /**
         * Holds the contact returned by add or update; it stays null after a delete.
         */
        private IMraContact contact;

        public SaveContactTask(String contactId, boolean isDelete) {
            super();
            this.contactId = contactId;
            this.isDelete = isDelete;
        }

        @Override
        protected Exception doInBackground(String... params) {
            try {

                ApiManager api = ApiManager.getInstance();

                if (isDelete) {
                    api.deleteContact(contactId);
                } else {

                    String firstName = params[0];
                    String lastName = params[1];
                    String email = params[2];
                    // Phone numbers are normalized only here; validation in saveContact used the
                    // raw text.
                    String number1 = PhoneActions.normalizePhoneNumber(params[3]);
                    String number2 = PhoneActions.normalizePhoneNumber(params[4]);
                    String number3 = PhoneActions.normalizePhoneNumber(params[5]);

                    if (isAddMode) {
                        contact = api.addContact(firstName, lastName, email, number1,
                                number2, number3);

                        HsAnalytics.trackEvent("mls integration", "add contact");
                    } else {
                        contact = api.updateContact(contactId, firstName, lastName, email, number1,
                                number2, number3);
                        HsAnalytics.trackEvent("mls integration", "edit contact");
                    }
                }

                return null;

            } catch (Exception e) {
                // Any API failure is captured and reported on the main thread rather than ending
                // the background work.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            handleException(e);

            if (e == null) {

                FragmentManager fm = getFragmentManager();

                // After an add the screen closes; after an edit or a delete the back stack returns
                // past the detail screen.
                if (isAddMode) {

                    dismissOrGoBack();

                } else {

                    // Edits and deletes return to the detail screen's back stack entry instead of
                    // simply closing.
                    FragmentNavigator.popBackStackTo(fm, ContactDetailFragment.TAG);

                }

                // The list fragment may not be on the stack; it is looked up by its TAG and
                // updated only when found.
                MlsContactsFragment fragment = (MlsContactsFragment) FragmentNavigator.findFragment(fm, MlsContactsFragment.TAG);
                if (fragment != null && isDelete) {
                    // The task's own contact is null for deletes, so the fragment's original
                    // contact is the one removed.
                    fragment.removeContact(ContactEditFragment.this.contact);
                } else if (fragment != null) {
                    fragment.updateContact(contact);
                }

                // A deleted contact leaves the list and has no detail screen to show.
                if (!isDelete) {
                    FragmentNavigator.showWithTransition(fm, ContactDetailFragment.newInstance(contact, false));
                }
            }

            // Runs whether or not the call failed; after a delete or a failure the retrieved data
            // is null.
            setException(e);
            setRetrievedData(contact);
        }

        /**
         * The dialog is created only while attached; otherwise progressDialog stays null and the
         * null checks in onPostExecute and onStop skip it.
         */
        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                String message = getStringOrNull(isDelete ? ResourceIds2.deletingContact : ResourceIds2.savingContact);
                progressDialog = ProgressDialog.show(getActivity(), "", message);
            }
        }
    }
}
