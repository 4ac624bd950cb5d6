/*
 * Collects a verification code for a phone number across four text fields and hands the joined
 * code to a CodeSubmitListener as a JSON string primitive. Each field's TextWatcher moves the
 * keyboard to the next field once it has text, hides the keyboard after the last field, and
 * enables submit only when all four fields are non-empty. Clicking submit shows the progress view,
 * disables the button and notifies the listener. hideProgress re-enables the button and showError
 * displays a message.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.aldevex.IdRes;
import com.aldevex.R;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.CustomFontTextView;
import com.aldevex.widgets.ProgressTextView;

public class PhoneCodeFragment extends BaseDialogFragment {

    public static final String TAG = PhoneCodeFragment.class.getSimpleName();

    public interface CodeSubmitListener {
        void onCodeSubmitted(JsonElement code);
    }

    String phoneNumber;
    EditText codeField1, codeField2, codeField3, codeField4;
    Button submitButton;
    ProgressTextView progressView;
    /**
     * Optional. Without a listener, submitting only shows progress and disables the button.
     */
    CodeSubmitListener codeListener;

    public static PhoneCodeFragment newInstance(String phoneNumber) {
        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);

        PhoneCodeFragment fragment = new PhoneCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTabId() {
        return 0;
    }

    public void setCodeListener(CodeSubmitListener listener) {
        codeListener = listener;
    }

    /**
     * A null nextView marks the last field. The watcher runs on every change, including deletions,
     * so submit is re-checked each time, but focus moves only when the field is non-empty.
     */
    private TextWatcher createTextWatcher(final View nextView) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    if (nextView != null) {
                        // Next field is available, set focus on this
                        ViewUtils.setKeyboardVisible(getActivity(), nextView, true);
                    } else {
                        // Clear focus (dismiss keyboard)
                        View view = getView();
                        ViewUtils.setKeyboardVisible(getActivity(), view, false);
                    }
                }
                // Toggle the submit button if all fields have been entered
                submitButton.setEnabled(allFieldsFilled());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        return watcher;
    }

    /**
     * All four fields must be non-empty, and all four must already be bound in createContentView.
     */
    boolean allFieldsFilled() {
        String code1 = codeField1.getText().toString();
        String code2 = codeField2.getText().toString();
        String code3 = codeField3.getText().toString();
        String code4 = codeField4.getText().toString();

        return !code1.isEmpty() && !code2.isEmpty() && !code3.isEmpty() && !code4.isEmpty();
    }

    public void showError(String errorMessage) {
        String title = getString(R.string.phone_code_error_title);
        showAlertDialog(title, errorMessage, false);
    }

    void submitCode() {
        // disable the submit button
        submitButton.setEnabled(false);

        // notify listener of submit click
        if (codeListener != null) {
            String code1 = codeField1.getText().toString();
            String code2 = codeField2.getText().toString();
            String code3 = codeField3.getText().toString();
            String code4 = codeField4.getText().toString();
            // Example: fields "1", "2", "3", "4" give "1234", which is wrapped as
            // JsonPrimitive("1234").
            String code = String.format("%s%s%s%s", code1, code2, code3, code4);
            codeListener.onCodeSubmitted(new JsonPrimitive(code));
        }
    }

    /**
     * Reverses what the submit click did: hides the progress view and enables the button again.
     */
    public void hideProgress() {
        // hide progress indicator
        progressView.setIsLoading(false);
        progressView.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean fragmentInView = true;
        // codeField1 is already bound because createContentView runs before onViewCreated. The
        // keyboard is requested immediately, with no delay.
        ViewUtils.showKeyboard(getActivity(), codeField1, fragmentInView, 0L);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments is used without a null check, so the fragment must be created through
        // newInstance.
        phoneNumber = getArguments().getString("phoneNumber");

        View view = inflater.inflate(R.layout.phone_code_fragment, container, false);

        Context context = view.getContext();
        ViewUtils.setKeyboardVisible(context, view, true);
        KeyboardUtils.setupKeyboardDismiss(view);

        CustomFontTextView descriptionText = (CustomFontTextView) view.findViewById(IdRes.descriptionText);
        String descriptionTemplate = getString(R.string.phone_code_description_template);
        // The template must contain one string format specifier, which receives the phone number.
        String description = String.format(descriptionTemplate, phoneNumber);
        descriptionText.setText(description);

        // code fields
        codeField1 = (EditText) view.findViewById(IdRes.codeField1);
        codeField2 = (EditText) view.findViewById(IdRes.codeField2);
        codeField3 = (EditText) view.findViewById(IdRes.codeField3);
        codeField4 = (EditText) view.findViewById(IdRes.codeField4);

        // Fields are chained 1 to 2 to 3 to 4, and the last field gets null so it hides the
        // keyboard instead.
        codeField1.addTextChangedListener(createTextWatcher(codeField2));
        codeField2.addTextChangedListener(createTextWatcher(codeField3));
        codeField3.addTextChangedListener(createTextWatcher(codeField4));
        codeField4.addTextChangedListener(createTextWatcher(null));

        // The button's starting enabled state comes from the layout; the watchers change it only
        // after text changes.
        submitButton = (Button) view.findViewById(IdRes.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressView.setVisibility(View.VISIBLE);
                progressView.setIsLoading(true);
                submitCode();
            }
        });

        // Bound after the click listener is set, which works because the listener reads
        // progressView only when clicked.
        progressView = (ProgressTextView) view.findViewById(IdRes.progressView);

        return view;
    }
}
