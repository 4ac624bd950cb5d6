/*
 * Collects first name, last name, email and a confirmed password for sign-up, optionally prefilled
 * from a JSON object. newInstance(JsonObject) copies selected non-null JSON values into arguments,
 * onCreate moves them into prefill fields, and createContentView shows them. One shared
 * TextWatcher rechecks the form on every edit to enable the submit button and mark fields as
 * selected. attemptSignUp checks that the passwords match and are long enough, locks the form in a
 * loading state and hands a JSON body to the SignUpListener; the form stays locked until
 * hideProgress is called.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.util.ValidationUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressTextView;

public class SignUpFragment extends BaseDialogFragment {

    public static final String TAG = SignUpFragment.class.getSimpleName();

    public interface SignUpListener {
        /**
         * The data holds the keys first-name, last-name, email and password, all as strings.
         */
        void onSignUp (JsonElement data);
    }

    /**
     * Each prefill value stays null when its argument key is absent.
     */
    private String prefillEmail;
    private String prefillFirstName;
    private String prefillLastName;
    private String prefillPhone;
    private String prefillUsername;

    private SignUpListener listener;

    private EditText confirmPasswordField;
    private EditText emailField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText passwordField;
    private ProgressTextView progressView;
    private Button submitButton;

    /**
     * Requires all four text fields to be non-empty and the email to be valid; password length and
     * match are checked only in attemptSignUp, e.g. "abc" in both password fields enables the
     * button but is rejected on submit.
     */
    private boolean isFormValid () {
        return confirmPasswordField.getText().length() > 0 &&
                ValidationUtils.isValidEmail(emailField.getText().toString()) &&
                firstNameField.getText().length() > 0 &&
                lastNameField.getText().length() > 0 &&
                passwordField.getText().length() > 0;
    }

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    /**
     * JSON keys map to different bundle keys ("first-name" to "firstName", "sms" to
     * "phoneNumber"), and JSON nulls are skipped so they never become arguments.
     */
    public static SignUpFragment newInstance (JsonObject json) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle b = new Bundle();

        if (json.has("email")) {
            JsonElement v = json.get("email");
            if (!v.isJsonNull()) {
                b.putString("email", v.getAsString());
            }
        }
        if (json.has("first-name")) {
            JsonElement v = json.get("first-name");
            if (!v.isJsonNull()) {
                b.putString("firstName", v.getAsString());
            }
        }
        if (json.has("last-name")) {
            JsonElement v = json.get("last-name");
            if (!v.isJsonNull()) {
                b.putString("lastName", v.getAsString());
            }
        }
        if (json.has("sms")) {
            JsonElement v = json.get("sms");
            if (!v.isJsonNull()) {
                b.putString("phoneNumber", v.getAsString());
            }
        }
        if (json.has("username")) {
            JsonElement v = json.get("username");
            if (!v.isJsonNull()) {
                b.putString("username", v.getAsString());
            }
        }

        fragment.setArguments(b);

        return fragment;
    }

    /**
     * The mismatch check comes before the length check, so a mismatch is reported first.
     */
    private void attemptSignUp () {
        ViewUtils.setKeyboardVisible(getActivity(), getView(), false, 0L);
        
        String pw = passwordField.getText().toString();
        String confirm = confirmPasswordField.getText().toString();

        if (!pw.equals(confirm)) {
            showError(getString(ResourceIds2.passwordMismatch));
            return;
        } else if (pw.length() < 6) {
            showError(getString(ResourceIds2.passwordTooShort));
            return;
        } else {

            // The button stays disabled and the spinner keeps running until the caller calls
            // hideProgress, even on failure.
            submitButton.setEnabled(false);
            progressView.setVisibility(View.VISIBLE);
            progressView.setIsLoading(true);

            String email = emailField.getText().toString();
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();

            // The body uses the same key names that newInstance reads from incoming JSON.
            JsonObject b = new JsonObject();
            b.add("first-name", new JsonPrimitive(firstName));
            b.add("last-name", new JsonPrimitive(lastName));
            b.add("email", new JsonPrimitive(email));
            b.add("password", new JsonPrimitive(pw));

            if (listener != null) {
                listener.onSignUp(b);
            }
        }
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    public void setSignUpListener(SignUpListener listener) {
        this.listener = listener;
    }

    /**
     * Only shows an alert and leaves the loading state as it is, so after a failed request
     * hideProgress is needed as well.
     */
    public void showError (String message) {
        showAlertDialog(getString(ResourceIds2.errorTitle), message, false);
    }

    /**
     * Needs createContentView to have run, since it uses the views assigned there.
     */
    public void hideProgress () {
        progressView.setIsLoading(false);
        progressView.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey("email")) {
                prefillEmail = getArguments().getString("email");
            }
            if (getArguments().containsKey("firstName")) {
                prefillFirstName = getArguments().getString("firstName");
            }
            if (getArguments().containsKey("lastName")) {
                prefillLastName = getArguments().getString("lastName");
            }
            if (getArguments().containsKey("phoneNumber")) {
                prefillPhone = getArguments().getString("phoneNumber");
            }
            if (getArguments().containsKey("username")) {
                prefillUsername = getArguments().getString("username");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the keyboard on the first name field after the delay passed to ViewUtils.
        ViewUtils.setKeyboardVisible(getActivity(), firstNameField, true, 1000L);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(ResourceIds.fragmentSignUp, container, false);

        // Shared by all five inputs, so an edit in any field rechecks the whole form.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // anything placed in this method should be before the change is made to the text view
                // will not be used in our case
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // anything placed in this method will occur during the change
                submitButton.setEnabled(isFormValid());

                // Each field is marked selected by its own check, and the email field only when
                // its address is valid.
                firstNameField.setSelected(firstNameField.getText().length() > 0);
                lastNameField.setSelected(lastNameField.getText().length() > 0);
                confirmPasswordField.setSelected(confirmPasswordField.getText().length() > 0);
                emailField.setSelected(ValidationUtils.isValidEmail(emailField.getText().toString()));
                passwordField.setSelected(passwordField.getText().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // anything placed in this method will occur after the change takes place
                // will not be used in our case
            }
        };

        // submitButton is assigned before the prefill setText calls, because those fire the
        // watcher, which uses it.
        submitButton = (Button) result.findViewById(IdRes.signUpButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });

        // The phone number is shown only when one was passed in, as text rather than an editable
        // field.
        if (prefillPhone != null) {
            result.findViewById(IdRes.signUpPhoneContainer).setVisibility(View.VISIBLE);
            ((TextView) result.findViewById(IdRes.signUpPhoneText)).setText(prefillPhone);
        }

        confirmPasswordField = (EditText) result.findViewById(IdRes.signUpConfirmPassword);
        emailField = (EditText) result.findViewById(IdRes.signUpEmail);
        firstNameField = (EditText) result.findViewById(IdRes.signUpFirstName);
        lastNameField = (EditText) result.findViewById(IdRes.signUpLastName);
        passwordField = (EditText) result.findViewById(IdRes.signUpPassword);

        passwordField.addTextChangedListener(watcher);
        confirmPasswordField.addTextChangedListener(watcher);
        emailField.addTextChangedListener(watcher);
        firstNameField.addTextChangedListener(watcher);
        lastNameField.addTextChangedListener(watcher);

        // Runs after all five fields are assigned and watched, because setText fires
        // onTextChanged, which reads every field and sets the initial button state.
        emailField.setText(prefillEmail);
        firstNameField.setText(prefillFirstName);
        lastNameField.setText(prefillLastName);

        // Assigned last; the watcher never touches it, so its later assignment is harmless.
        progressView = result.findViewById(IdRes.signUpProgress);

        return result;
    }

    @Override
    public int getTabId() {
        // Returns 0, so no tab resource is tied to this screen.
        return 0;
    }
}
