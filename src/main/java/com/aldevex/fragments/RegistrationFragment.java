/*
 * Builds a user registration form from the configured field list, checks the entered values, sends
 * them to the registration URL on a background task, and then either logs in automatically or
 * shows a result dialog. When the view is created, addFormFields adds one input layout per
 * configured field and keys it in inputLayouts by its urlParameter. The submit button leads to
 * onSubmitClicked, which has createDivider validate and collect the values, may wait for terms
 * acceptance, and then runs RegistrationTask. That task stores credentials through saveCredentials
 * and hands off to showRegistrationResult, which ends in LoginTask or onRegistrationSuccess.
 * Entered text survives recreation through savedFormValues, and both tasks are cancelled in
 * onStop.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.agent.AccountUtils;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.TaskUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MessageEvent;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.LoginApi;
import com.aldevex.http.RegistrationApi;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PhoneActions;
import com.aldevex.util.ValidationUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.dialog.DialogResultListener;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.TextLinkSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * A dialog-capable fragment that reports a successful registration either to a
 * DialogResultListener or, when none is set, as a UserAccountEvent on the event bus.
 */
public class RegistrationFragment extends BaseDialogFragment {
    public static final String TAG = RegistrationFragment.class.getSimpleName();

    /**
     * Form text keyed by urlParameter. onSaveInstanceState fills it, createContentView restores
     * it, and addFormFields uses it to prefill fields rebuilt after recreation.
     */
    protected HashMap<String, String> savedFormValues = new HashMap<>();

    /**
     * Assigned in onCreate from the AppConfig singleton. Nearly every method reads configuration
     * through it, so none of them may run before onCreate.
     */
    protected AppConfig settings;

    protected ProgressButton submitButton;

    /**
     * Keyed by each field's urlParameter. createDivider and emailMatches look fields up by that
     * key, not by view id.
     */
    protected HashMap<String, TextInputLayout> inputLayouts = new HashMap<>();

    /**
     * The last map that passed validation. The terms dialog's accept handler adds to this same map
     * and submits it.
     */
    protected HashMap<String, String> registrationData;

    protected View rootView;

    /**
     * When non-null, success goes through onResult instead of the event bus, and the analytics
     * label may change.
     */
    protected DialogResultListener callback;

    /**
     * Kept in a field so onStop can cancel it. Each submission replaces it, so only the most
     * recent task is cancelled.
     */
    protected RegistrationTask registrationTask;

    private LoginTask loginTask;

    /**
     * Inflates with a null parent so the caller decides where the layout goes. The id passed by
     * addFormFields is the field's position plus one. setSaveEnabled lets the view keep its own
     * state.
     */
    protected TextInputLayout createInputLayout(int id, String label){
        final TextInputLayout l = (TextInputLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_text_field, null, false);
        l.setHint(label);
        l.setId(id);
        l.setSaveEnabled(true);

        return l;
    }


    /**
     * createDivider returns null when any check fails, and then nothing is sent and no analytics
     * event fires. When terms are required, sending waits until the terms dialog is accepted.
     */
    protected void onSubmitClicked(){
        KeyboardUtils.hideKeyboard(rootView);

        registrationData = createDivider();

        if(registrationData != null) {

            if (settings.getBoolean("mraRequireTermsOnRegistration")){
                showTermsDialog();
            } else {
                submitRegistration(registrationData);
            }

           // The label is "vow registration" only when a callback exists and a terms URL is set;
           // in every other case it is "register".
           HsAnalytics.trackEvent("account", callback != null && !TextUtils.isEmpty(settings.getString("mraVowTermsUrl")) ? "vow registration" : "register");

        }
    }

    /**
     * No dialog is shown only when the server text and the configured instructions are both empty
     * and the finished alert is turned off; in that case auto login runs unless manualLogin is
     * set. Otherwise server text comes first, then the instructions under the
     * registration-successful title, then a generic message. For example, empty text with
     * instructions "Check your inbox" gives the registration-successful title and that message. On
     * the dialog path, OK goes straight to onRegistrationSuccess, so auto login runs only when no
     * dialog appears.
     */
    protected void showRegistrationResult(String text, boolean manualLogin) {
        String instructions = settings.getString("mraVowInstructionText");

        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(instructions) && !settings.getBoolean("mraShowRegistrationFinishedAlert")){
            if (!manualLogin) {
                autoLogin();
            } else {
                onRegistrationSuccess(manualLogin);
            }
        } else {
            String message;
            String title;

            if (!TextUtils.isEmpty(text)) {
                title = getStringOrNull(R.string.title_success);
                message = text;
            } else {
                title = getStringOrNull(R.string.title_registration_successful);
                if (TextUtils.isEmpty(instructions)) {
                    title = getStringOrNull(R.string.title_success);
                    message = getStringOrNull(R.string.message_account_look_register);
                } else {
                    message = instructions;
                }
            }

            // The dialog cannot be cancelled, so the only way out is the OK button, which always
            // reaches onRegistrationSuccess.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNeutralButton(getStringOrNull(R.string.action_okay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onRegistrationSuccess(manualLogin);
                        }
                    });
            builder.show();
        }
    }

    /**
     * Matches the configured return key name without regard to case and ORs the matching IME
     * action into the options passed in. An unknown name returns the options unchanged. The caller
     * checks for null before calling.
     */
    protected int applyReturnKeyType(int inputType, String value) {

        if (value.equalsIgnoreCase("next")) {
            inputType = inputType | EditorInfo.IME_ACTION_NEXT;
        } else if(value.equalsIgnoreCase("done")) {
            inputType = inputType | EditorInfo.IME_ACTION_DONE;
        } else if(value.equalsIgnoreCase("search")) {
            inputType = inputType | EditorInfo.IME_ACTION_SEARCH;
        } else if(value.equalsIgnoreCase("send")) {
            inputType = inputType | EditorInfo.IME_ACTION_SEND;
        }

        return inputType;
    }

    /**
     * A null or "default" keyboard type adds the text class, and an unknown type leaves the class
     * bits alone. A null autoCorrect clears auto-correct, and a null capitalisation setting clears
     * all three capitalisation flags. For example, email, yes and none give the text class plus
     * email variation plus auto-correct, with no capitalisation flags.
     */
    protected int applyInputType(int inputType, String keyboardType, String autoCorrect, String capTypeName){

        if (keyboardType == null || keyboardType.equalsIgnoreCase("default")) {
            inputType = inputType | InputType.TYPE_CLASS_TEXT;
        }
        else if (keyboardType.equalsIgnoreCase("email")) {
            inputType = inputType | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
        }
        else if (keyboardType.equalsIgnoreCase("number")) {
            inputType = inputType | InputType.TYPE_CLASS_NUMBER;
        }

        else if (keyboardType.equalsIgnoreCase("name")) {
            inputType = inputType | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT;
        }

        else if (keyboardType.equalsIgnoreCase("password")) {
            inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
        }

        else if (keyboardType.equalsIgnoreCase("phone")) {
            inputType = inputType | InputType.TYPE_CLASS_PHONE;
        }

        if (autoCorrect == null || autoCorrect.equalsIgnoreCase("no")) {
            inputType = inputType & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }
        else if (autoCorrect.equalsIgnoreCase("yes")) {
            inputType = inputType | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }

        if (capTypeName == null || capTypeName.equalsIgnoreCase("none")) {
            inputType = inputType & ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        else if (capTypeName.equalsIgnoreCase("words")) {
            inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
        else if (capTypeName.equalsIgnoreCase("sentences")) {
            inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        return inputType;
    }

    /**
     * Stops the button spinner, then reports manualLogin together with whether terms were
     * required. The fragment closes itself only when it is shown as an alert dialog.
     */
    protected void onRegistrationSuccess(boolean manualLogin){
        if (submitButton != null) {
            submitButton.setIsLoading(false);
        }

        if (callback != null){
            callback.onResult(manualLogin, settings.getBoolean("mraRequireTermsOnRegistration"));
        } else {
            EventBusManager.post(new UserAccountEvent(UserAccountEvent.UserAccountAction.REGISTER, UserAccountEvent.UserAccountResult.SUCCESSFUL, manualLogin));
        }

        if (isAlertDialog()) {
            dismissOrGoBack();
        }
    }

    /**
     * Runs on RegistrationTask's background thread and writes the preferences that autoLogin reads
     * back. The email comes from email_address or else email_address_1, and the username falls
     * back to that email. The password is stored only when manualLogin is false.
     */
    protected void saveCredentials(Map<String,String> userData, boolean manualLogin){

        // This local shadows the settings field, so inside this method settings means the shared
        // preferences, not AppConfig.
        SharedPreferences settings = BaseApplication.getPreferences();
        SharedPreferences.Editor editor = settings.edit();

        String username = null;
        String email = userData.get("email_address");
        if (email == null) {
            email = userData.get("email_address_1");
        }
        if (email != null) {
            editor.putString("email", email);
        }

        if ((username = userData.get("username")) != null) {
            editor.putString("username", username);
        }
        else if (email != null) {
            editor.putString("username", email);
        }

        String password = userData.get("password");

        if (password != null && !manualLogin) {
            editor.putString("password", password);
        }

        String firstName = null;
        String lastName = null;
        String fullName = userData.get("fullname");

        // try first_name/last_name first, then fall back to fname/name
        if (fullName == null) {
            firstName = userData.get("first_name");
            lastName = userData.get("last_name");

            // Both parts must be present. For example, first_name "Ann" and last_name "Lee" store
            // both parts and a fullName of "Ann Lee". When fullname itself is present, no first or
            // last name is stored.
            if (firstName != null && lastName != null) {
                editor.putString("firstName", firstName);
                editor.putString("lastName", lastName);
                fullName = firstName + " " + lastName;
            } else {
                firstName = userData.get("fname");
                lastName = userData.get("name");

                if (firstName != null && lastName != null) {
                    editor.putString("firstName", firstName);
                    editor.putString("lastName", lastName);
                    fullName = firstName + " " + lastName;
                }
            }
        }

        if (fullName != null) {
            editor.putString("fullName", fullName);
        }

        // RegistrationTask puts the server's agent id into this map. A null id from the server
        // leaves this branch skipped, and a failed agent load is only printed, so saving carries
        // on.
        String agentId = userData.get("agentId");
        if (agentId != null) {
            editor.putString("agentId", agentId);
            try {
                AccountUtils.loadAgent(agentId, false);
            } catch (IOException | AldeVexException e) {
                e.printStackTrace();
            }
        }

        // The logged-in flag is written as the inverse of manualLogin before any login attempt is
        // made. apply() commits the edits without blocking.
        editor.putBoolean("loggedIn", !manualLogin);
        editor.apply();

    }

    /**
     * Shows the loading state and starts a fresh task each time; an AsyncTask instance can run
     * only once.
     */
    protected void submitRegistration(Map<String, String> userData){
        if (submitButton != null) {
            submitButton.setLoading(true, "Submitting registration...");
        }

        registrationTask = new RegistrationTask(userData);
        registrationTask.execute();
    }

    public void setCallback(DialogResultListener listener){
        callback = listener;
    }


    public static RegistrationFragment newInstance(){
        return newInstanceWithCallback(null);
    }


    /**
     * A listener also turns on instance retention, so the callback set on this object survives
     * configuration changes. The arguments bundle is empty.
     */
    public static RegistrationFragment newInstanceWithCallback(DialogResultListener listener) {
        RegistrationFragment frag = new RegistrationFragment();

        Bundle args = new Bundle();
        frag.setArguments(args);

        if (listener != null) {
            frag.setCallback(listener);
            frag.setRetainInstance(true);
            frag.setSoftInputAdjust(true);
        }

        return frag;
    }

    /**
     * Fields without a urlParameter are skipped, but the loop index still advances, so layout ids
     * stay at position plus one. For example, the third entry gets id 3 even if the second was
     * skipped.
     */
    protected void addFormFields(ArrayList<Bundle> fieldList, View v) {
        ViewGroup container = v.findViewById(R.id.registrationFieldContainer);

        for (int i=0; i< fieldList.size(); i++) {
            Bundle fieldInfo = fieldList.get(i);

            String param = fieldInfo.getString("urlParameter");
            if (param == null) {
                continue;
            }

            TextInputLayout layout = createInputLayout(i+1, fieldInfo.getString("displayName"));
            container.addView(layout);

            EditText e = layout.getEditText();
            if (e == null) {
                return;
            }

            if (savedFormValues.containsKey(param)) {
                e.setText(savedFormValues.get(param));
            }

            String inputType = fieldInfo.getString("inputType");
            String autoCorrectType = fieldInfo.getString("autoCorrectType");
            String capType = fieldInfo.getString("capType");

            // Starts from the EditText's current input type, which comes from the item layout, and
            // adjusts it from the field's settings.
            e.setInputType(applyInputType(e.getInputType(), inputType, autoCorrectType, capType));

            String returnKeyType = fieldInfo.getString("returnKeyType");
            if (returnKeyType != null) {
                e.setImeOptions(applyReturnKeyType(e.getImeOptions(), returnKeyType));
            }

            inputLayouts.put(param, layout);
        }
    }

    /**
     * Only onAccept acts: it marks terms as accepted and sends registrationData. Dismissing or
     * declining leaves the form as it is. registrationData must already be set by onSubmitClicked.
     */
    protected void showTermsDialog() {
        VowTermsFragment termsFragment = VowTermsFragment.newInstance(new VowTermsFragment.VowTermsListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onDecline() {
            }

            @Override
            public void onAccept() {
                registrationData.put("termsofuse", "1");
                submitRegistration(registrationData);
            }
        });
        FragmentNavigator.showWithTransition(getFragmentManager(), termsFragment);
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }


    @Override
    public int getTitleResId(){
        return R.string.title_register;
    }

    @Override
    public int getTabId() {
        return R.id.tab_account;
    }


    /**
     * Format checks apply only to non-empty values that have a validation routine; an empty value
     * faces only the minimum length check. A phone value also passes if it equals the entered
     * email under PhoneActions.emailsEqual. A missing minValueLength reads as 0, which means no
     * minimum. For example, a minimum of 3 and the value "ab" set the error to the length prefix
     * plus the display name.
     */
    protected boolean validateField(Bundle fieldInfo, TextInputLayout layout, String enteredValue){

        String fieldName = fieldInfo.getString("displayName");
        String inputType = fieldInfo.getString("validationRoutine");

        boolean valid = true;
        String error = null;

        if (enteredValue.length() > 0 && inputType != null) {
            if ("email".equalsIgnoreCase(inputType)) {
                valid = ValidationUtils.isValidEmail(enteredValue);
                if (!valid) {
                    error = getStringOrNull(R.string.error_invalid_email_address);
                }
            } else if ("password".equalsIgnoreCase(inputType)) {
                valid = isValidPassword(enteredValue);
                if (!valid) {
                    error = getStringOrNull(R.string.error_invalid_password);
                }
            } else if ("phone".equalsIgnoreCase(inputType)) {
                valid = PhoneActions.isValidPhone(enteredValue, false);
                if (!valid && !emailMatches(enteredValue)) {
                    valid = false;
                } else {
                    valid = true;
                }

                if (!valid) {
                    error = getStringOrNull(R.string.error_invalid_phone_number);
                }
            } else if ("zipcode".equalsIgnoreCase(inputType)) {
                valid = isValidZipcode(enteredValue);
                if (!valid) {
                    error = getStringOrNull(R.string.error_invalid_zip_code);
                }
            }
        }

        int minLength = fieldInfo.getInt("minValueLength");
        if (valid && minLength > 0) {
            if ("phone".equalsIgnoreCase(inputType)) {
                // An empty phone is allowed despite a minimum length when the configuration does
                // not require a phone number.
                if (!AppConfig.getInstance().getBoolean("mraRequireRegistrationPhone") && enteredValue.length() == 0) {
                    valid = true;
                } else {
                    valid = enteredValue.length() >= minLength;
                }
            } else {
                valid = enteredValue.length() >= minLength;
            }

            if (!valid) {
                String label = getStringOrNull(R.string.error_min_length_prefix);
                error = label + " " + fieldName;
            }
        }

        if (!valid) {
            layout.setError(error);
        } else {
            // Turning error display off clears any message left from an earlier failed submit.
            layout.setErrorEnabled(false);
        }
        return valid;
    }

    /**
     * Accepts 6 to 25 ASCII letters or digits and nothing else. "abc123" passes, while "abc12"
     * (too short) and "abc12!" (symbol) fail. The pattern is compiled on every call.
     */
    protected boolean isValidPassword(String password) {
        String regExpn = "[a-zA-Z0-9]{6,25}";

        Pattern pattern = Pattern.compile(regExpn);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * Requires exactly five digits, so "12345" passes and "12345-6789" fails.
     */
    protected boolean isValidZipcode(String zipcode) {
        String regExpn = "[0-9]{5}";

        Pattern pattern = Pattern.compile(regExpn);
        Matcher matcher = pattern.matcher(zipcode);
        return matcher.matches();
    }

    /**
     * Builds the request map: fixed app and market entries, an agent_id that defaults to "", and
     * then each configured field in list order. It stops at the first invalid field, focuses that
     * field and returns null. It also returns null on a password mismatch or a missing required
     * phone.
     */
    private HashMap<String, String> createDivider(){
        SharedPreferences prefs = BaseApplication.getPreferences();
        HashMap<String, String> formValues = new HashMap<>();

        formValues.put("app", "android");
        formValues.put("market", String.valueOf(settings.getInt("mraMarketNumber")));
        formValues.put("agent_id", prefs.getString("agentId", ""));

        boolean validPhone = false;
        String password = null;
        String passwordRepeat = null;

        ArrayList<Bundle> fieldList = settings.getBundleList("mraUserRegistrationFieldList");
        for (Bundle fieldInfo : fieldList) {
            String param = fieldInfo.getString("urlParameter");

            TextInputLayout layout = inputLayouts.get(param);
            if (layout == null) {
                continue;
            }

            EditText e = layout.getEditText();
            if (e == null) {
                continue;
            }

            // Values are trimmed before validation, so a value of only spaces counts as empty.
            String value = e.getText().toString().trim();

            boolean isValid = validateField(fieldInfo, layout, value);

            if (!isValid) {
                e.requestFocus();
                return null;
            }

            if (param != null) {
                if (param.equalsIgnoreCase("password")) {
                    password = value;
                }
                else if (param.equalsIgnoreCase("password_repeat")) {
                    passwordRepeat = value;
                }
                else if (param.endsWith("phone") && value.length() > 0) {
                    validPhone = true;
                }

                // The repeated password is only compared with the password and is never sent.
                if (!param.equalsIgnoreCase("password_repeat")) {
                    formValues.put(param, value);
                }
            }
        }

        // When no field is named password, password stays null and this comparison is skipped.
        if (password != null && !password.equals(passwordRepeat)) {
            showAlert(R.string.alert_title_validation_error, R.string.error_mismatched_passwords);
            return null;
        }


        if (settings.getBoolean("mraRequireRegistrationPhone") && !validPhone) {
            showAlert(R.string.alert_title_validation_error, R.string.error_missing_phone);
            return null;
        }

        // A stored non-empty agent id replaces the "" default, and also any configured field named
        // agent_id.
        String agentId = prefs.getString("agentId", null);
        if (!TextUtils.isEmpty(agentId)) {
            formValues.put("agent_id", agentId);
        }

        return formValues;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // Hides the keyboard on cancel so it does not stay open after the dialog goes away.
        KeyboardUtils.hideKeyboard(rootView);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppConfig.getInstance();
    }

    /**
     * Checks the phone field's text against the email field, trying email_address and then
     * email_address_1, using PhoneActions.emailsEqual. It returns false when neither field exists.
     */
    private boolean emailMatches(String phone) {
        TextInputLayout layout = inputLayouts.get("email_address");
        if (layout == null) {
            layout = inputLayouts.get("email_address_1");
        }

        if (layout == null || layout.getEditText() == null) {
            return false;
        }

        String email = layout.getEditText().getText().toString();
        return PhoneActions.emailsEqual(phone, email);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the current text of every built field into savedFormValues before the map is
        // serialized under the key that createContentView reads.
        for (Map.Entry<String, TextInputLayout> entry : inputLayouts.entrySet()) {
            TextInputLayout layout = entry.getValue();
            if (layout == null || layout.getEditText() == null) {
                continue;
            }

            savedFormValues.put(entry.getKey(), layout.getEditText().getText().toString());
        }

        outState.putSerializable("formData", savedFormValues);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both task fields are passed to TaskUtils.cancel on stop; either may still be null if no
        // submission or login has started.
        TaskUtils.cancel(registrationTask, true);
        TaskUtils.cancel(loginTask, true);
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_registration, container, false);

        if (rootView != null) {
            if (savedInstanceState != null) {
                // This must run before addFormFields, which prefills the fields from this map.
                savedFormValues = (HashMap<String, String>) savedInstanceState.getSerializable("formData");
            }

            if (isAlertDialog()) {
                View headerView = rootView.findViewById(R.id.headerView);
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
            }

            // The same configured list drives both building the fields here and validating them in
            // createDivider.
            ArrayList<Bundle> fieldList = settings.getBundleList("mraUserRegistrationFieldList");
            if (fieldList != null) {
                addFormFields(fieldList, rootView);
            }

            submitButton = rootView.findViewById(R.id.submitButtonId);
            if (submitButton != null) {
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSubmitClicked();
                    }
                });
            }

            TextView textView = rootView.findViewById(R.id.termsTextView);
            final String tosUrl = AppConfig.getInstance().getString("mraTermsOfUseUrl");
            final String appName = AppConfig.getInstance().getAppName();

            // With a terms URL, the message is linkified and a link click posts a MessageEvent
            // carrying the URL. Without one, the terms text is hidden.
            if (textView != null) {
                if (tosUrl != null) {
                    textView.setText(ViewUtils.linkify(
                            getString(R.string.message_terms_of_use, appName, tosUrl),
                            new TextLinkSpan.LinkClickListener() {
                                @Override
                                public void onLinkClick(String url) {
                                    EventBusManager.post(new MessageEvent(url, R.string.action_terms_of_use));
                                }
                            }));
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }

        return rootView;
    }

    /**
     * Reads the username and password that saveCredentials wrote. The password is stored only when
     * manualLogin is false, which is the only case in which showRegistrationResult calls this
     * method. Nothing happens while the fragment has no context.
     */
    private void autoLogin(){
        if (getContext() != null){
            SharedPreferences preferences = BaseApplication.getPreferences();

            String username = preferences.getString("username", "");
            String password = preferences.getString("password", "");

            loginTask = new LoginTask(username, password);
            loginTask.execute();
        }
    }

    /**
     * Clears the loading state before showing the message, so the button can be used again.
     */
    private void showError(String error){
        if (submitButton != null){
            submitButton.setIsLoading(false);
        }

        showErrorMessage(error, false);
    }

    /**
     * Returns null on success and an error message otherwise, so onPostExecute can choose a branch
     * from the result alone.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {

        private final String email;
        private final String password;

        LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            String error = null;

            try {
                LoginApi api = new LoginApi();
                Login response = api.login(email, password);

                // Any status other than "success", including a missing response or status, counts
                // as failure. The server's error text is used when it is non-empty, and a generic
                // message otherwise.
                if (response == null || response.getStatus() == null || !"success".equals(response.getStatus())) {
                    error = response != null ? response.getError() : null;
                    if (TextUtils.isEmpty(error)) {
                        error = getStringOrNull(R.string.error_request_failed);
                    }
                }
            } catch (IOException ex) {
                error = getStringOrNull(R.string.connection_error);
                Timber.e(ex, "Error signing in user");
            } catch (AldeVexException ex) {
                error = getStringOrNull(R.string.error_request_failed);
                Timber.e(ex, "Error signing in user");
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                onRegistrationSuccess(false);
            } else {
                showError(error);
            }
        }
    }



    /**
     * Sends the form to the configured registration URL and returns null on success or an error
     * message. On success it records the server's dialog message and auto-login skip flag and adds
     * the agent id to the form map the caller passed in. It then saves credentials as a manual
     * login when the server or the configuration asks for one.
     */
    public class RegistrationTask extends AsyncTask<Void, Void, String> {

        private Map<String, String> formData;
        private String dialogMessage = null;
        private boolean skipAutoLogin = false;

        public RegistrationTask(Map<String, String> formData) {
            this.formData = formData;
        }

        protected String doInBackground(Void... unused) {
            String error = null;

            try {
                RegistrationApi registrationApi = new RegistrationApi();

                ResponseStatus response = registrationApi.register(settings.getString("mraUserRegistrationUrl"), formData);
                if (response != null) {
                    if (response.getStatus() != null && response.getStatus().equals("success")) {
                        dialogMessage = response.getDialogMessage();
                        skipAutoLogin = response.shouldSkipAutoLogin();
                        formData.put("agentId", response.getAgentId());

                        saveCredentials(formData, skipAutoLogin || settings.getBoolean("mraRequireManualLogin"));

                    } else {
                        error = response.getError() != null ? response.getError() : getStringOrNull(R.string.error_request_failed);
                    }
                } else {
                    error = getStringOrNull(R.string.error_request_failed);
                }
            } catch (IOException ex) {
                error = getStringOrNull(R.string.connection_error);
                ex.printStackTrace();
            } catch (AldeVexException ex) {
                error = getStringOrNull(R.string.error_request_failed);
                ex.printStackTrace();
            }

            return error;
        }

        protected void onPostExecute(String error) {
            if (error == null){
                // Only the server's skip flag reaches showRegistrationResult as manualLogin.
                showRegistrationResult(dialogMessage, skipAutoLogin);
            } else {
                showError(error);
            }
        }

    }
}
