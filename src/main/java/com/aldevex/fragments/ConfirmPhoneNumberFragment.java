/*
 * Shows a dialog in which the user confirms or enters a phone number, which can be prefilled from
 * the "phone" field of a login response. The country spinner holds one default entry with code 1
 * and is disabled, so the code label stays at +1. Typed text is phone-formatted and limited by an
 * input filter to ten digits. The submit button is enabled only while PhoneActions accepts the
 * number. Submitting disables the button, shows progress and hands the number to the PhoneCallback
 * set by setPhoneCallback; hideProgress undoes the progress state.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.StringIds;
import com.aldevex.util.PhoneActions;
import com.aldevex.util.ThemeUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressTextView;

import java.util.ArrayList;
import java.util.List;

public class ConfirmPhoneNumberFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {

    public static final String TAG = ConfirmPhoneNumberFragment.class.getSimpleName();

    protected Button submitButton;
    protected EditText phoneInput;
    protected ProgressTextView progressView;
    private List<CountryCode> countryCodes;
    protected TextView codeView;
    private PhoneCallback callback;

    private String phone;

    /**
     * Built on first use with a single entry: the default country name with code "1".
     */
    private List<CountryCode> getCountryCodes() {

        if (countryCodes == null) {

            countryCodes = new ArrayList<>();
            countryCodes.add(new CountryCode(getString(StringIds.default_country_name), "1"));
        }

        return countryCodes;
    }

    /**
     * Finds the default entry's position with a name-only probe, since CountryCode.equals compares
     * names and ignores the probe's "0" code; with the one-entry list the result is 0.
     * countryCodes must already be built, which getCountryCodes does earlier in createContentView.
     */
    private int createDivider() {

        return countryCodes.indexOf(new CountryCode(getString(StringIds.default_country_name)));
    }

    public static ConfirmPhoneNumberFragment newInstance() {

        return new ConfirmPhoneNumberFragment();
    }

    public static ConfirmPhoneNumberFragment newInstance(JsonObject loginResponse) {

        ConfirmPhoneNumberFragment result = new ConfirmPhoneNumberFragment();

        Bundle args = new Bundle();

        // The phone is copied only when the key is present and not JSON null; otherwise the
        // argument is absent and the phone field stays null.
        if (loginResponse.has("phone")) {

            JsonElement phoneElement = loginResponse.get("phone");

            if (!phoneElement.isJsonNull()) {

                args.putString("phone", phoneElement.getAsString());
            }
        }

        result.setArguments(args);

        return result;
    }

    @Override
    public String getScreenTitle() {

        return TAG;
    }

    public void setPhoneCallback(PhoneCallback callback) {

        this.callback = callback;
    }

    public void showError(String message) {

        this.showAlertDialog(this.getString(StringIds.error_title), message, false);
    }

    protected void submitPhone(String phone, String countryCode) {

        ViewUtils.setKeyboardVisible(this.getActivity(), this.phoneInput, false, 0);

        PhoneCallback callback = this.callback;

        if (callback != null) {

            // The phone text is sent as typed, formatting characters included, wrapped in a
            // JsonPrimitive; with no callback set, nothing is sent.
            JsonPrimitive userInfoRequest = new JsonPrimitive(phone);

            callback.onPhoneSubmitted(userInfoRequest);
        }
    }

    public void hideProgress() {

        // Reverses what the submit click did: stops and hides the progress view and re-enables the
        // button.
        this.progressView.setIsLoading(false);
        this.progressView.setVisibility(View.GONE);
        this.submitButton.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (this.getArguments() != null) {

            if (this.getArguments().containsKey("phone")) {

                this.phone = this.getArguments().getString("phone");
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Positions index into countryCodes, which getCountryCodes has filled before the adapter
        // is set.
        CountryCode item = countryCodes.get(position);
        codeView.setText(String.format("+%s", item.getCode()));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setKeyboardVisible(this.getActivity(), this.phoneInput, true, 0);
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = inflater.inflate(ResourceIds.fragment_confirm_phone_number, container, false);
        ViewUtils.applyTypeface(dialogView.getContext(), dialogView, true);
        ThemeUtils.styleDialogView(dialogView);

        CountryCodeAdapter adapter = new CountryCodeAdapter(dialogView.getContext(), this.getCountryCodes());

        codeView = (TextView) dialogView.findViewById(IdRes.country_code);
        Spinner spinner = (Spinner) dialogView.findViewById(IdRes.country_spinner);
        spinner.setAdapter(adapter);
        spinner.setBackgroundResource(0);
        spinner.setOnItemSelectedListener(this);
        // Selecting the default entry and then disabling the spinner keeps the country fixed.
        spinner.setSelection(createDivider());
        spinner.setEnabled(false);


        // Set directly as well, matching the default entry's code, so the label is right even
        // before the selection callback runs.
        codeView.setText("+1");

        submitButton = (Button) dialogView.findViewById(IdRes.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button is disabled before submitting, so further taps do nothing until
                // hideProgress or a text change re-enables it.
                submitButton.setEnabled(false);
                progressView.setVisibility(View.VISIBLE);
                progressView.setIsLoading(true);

                submitPhone(phoneInput.getText().toString(), codeView.getText().toString());
            }
        });

        phoneInput = (EditText) dialogView.findViewById(IdRes.phone_input);
        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Re-evaluated on every change, so the button tracks the current text.
                submitButton.setEnabled(PhoneActions.isValidNumber(s.toString(), false));
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        // Both watchers are attached before setText, so the prefilled number also sets the
        // button's enabled state.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneInput.setText(PhoneActions.formatNumber(phone));
        // setFilters replaces any filters the field had with this single one.
        phoneInput.setFilters(new InputFilter[] {

                new InputFilter() {

                    // Limits the input to ten digits, ignoring formatting characters.
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                        final int len = 10;
                        final String digitsPattern = "\\D+";

                        // keep is how many more digits fit: ten minus the digits in the current
                        // text outside the range being replaced. For example, "(555) 123-45" holds
                        // 8 digits, so with nothing replaced keep is 2.
                        int keep = len - (dest.toString().replaceAll(digitsPattern, "").length()
                                - dest.subSequence(dstart, dend).toString().replaceAll(digitsPattern, "").length());

                        CharSequence result = null;

                        // No room left, so the whole insertion is rejected.
                        if (keep <= 0) {

                            result = "";
                        }
                        else if (keep >= end - start) {

                            // keep counts digits but is compared with the insertion's character
                            // count; when keep is at least that long, null accepts the source
                            // unchanged.
                            result = null;
                        }
                        else {

                            keep += start;

                            // Stepping back one char avoids splitting a surrogate pair; if that
                            // leaves no characters, the insertion is rejected.
                            if (Character.isHighSurrogate(source.charAt(keep - 1))) {

                                if (--keep == start) {

                                    result = "";
                                }
                            }

                            if (result == null) {

                                // Extends the cut over separators until the allowed digits are
                                // taken, bounded by end, so formatted pastes are not cut short by
                                // their own punctuation.
                                int allowed = keep - start;
                                int cut = start;

                                // For example, with keep 2 and a pasted "678-9", the loop takes
                                // '6' and '7', stops at '8' with no digits left, and keeps "67".
                                while (cut < end) {

                                    char c = source.charAt(cut);
                                    boolean digit = c >= '0' && c <= '9';

                                    if (digit) {

                                        if (allowed == 0) {

                                            break;
                                        }

                                        allowed--;
                                    }

                                    cut++;
                                }

                                // Returns the insertion cut down to the digits that fit plus the
                                // separators between them.
                                result = source.subSequence(start, cut);
                            }
                        }

                        return result;
                    }
                }
        });

        progressView = (ProgressTextView) dialogView.findViewById(IdRes.progress_view);

        return dialogView;
    }

    /**
     * Shows each entry by its toString, the country name, in the item layout and as single-choice
     * rows in the drop-down.
     */
    class CountryCodeAdapter extends ArrayAdapter<CountryCode> {

        public CountryCodeAdapter(Context context, List<CountryCode> codes) {

            super(context, ResourceIds.item_country_code, codes);

            this.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        }
    }

    /**
     * Pairs a country name with its dialing code; equality and display both use only the name.
     */
    class CountryCode {

        public CountryCode(String name) {

            this(name, "0");
        }

        public CountryCode(String name, String code) {

            this.name = name;
            this.code = code;
        }

        private String name;
        private String code;

        public String getCode() {

            return code;
        }

        @Override
        public boolean equals(Object o) {

            boolean result = false;

            if (o != null && o instanceof CountryCode) {

                // Compares toString values, so two entries with the same name are equal whatever
                // their codes.
                result = o.toString().equals(toString());
            }

            return result;
        }

        @Override
        public String toString() {

            return name;
        }
    }

    @Override
    public int getTabId() {

        return 0;
    }

    /**
     * Receives the phone number as a JSON primitive string when the user submits.
     */
    public interface PhoneCallback {

        void onPhoneSubmitted(JsonElement request);
    }
}
