/*
 * Builds the mortgage request form in code: four text fields above a ProgressTextView button. A
 * click collects the field texts into a parameter map and passes it, with the button, to the
 * listener. This view sends nothing itself.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.aldevex.R;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.ProgressTextView;

import java.util.HashMap;
import java.util.Map;

/** The mortgage lead form: contact fields and a send button that hands them to the listener. */
public class MortgageRequestView extends LinearLayout {

    public interface OnSubmitButtonClickedListener {
        void onSubmitButtonClicked(ProgressTextView progressButton, Map<String, String> params, HomeAnnotation homeAnnotation);
    }

    private final EditText name;
    private final EditText email;
    private final EditText phone;
    private final EditText message;
    private OnSubmitButtonClickedListener listener;

    public MortgageRequestView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Fields are added in the order name, email, phone, message, which is the order they
        // appear top to bottom.
        name = addField(R.string.listing_request_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        email = addField(R.string.listing_request_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        phone = addField(R.string.listing_request_phone, InputType.TYPE_CLASS_PHONE);
        message = addField(R.string.listing_request_message, InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        final ProgressTextView button = new ProgressTextView(context, null);
        button.setText(R.string.listing_request_info);
        button.setOnClickListener(v -> {
            // A click before a listener is set does nothing.
            if (listener != null) {
                // A new map is built on each click, with keys name, email, phone and message
                // holding the raw text, which may be empty. The listing argument is passed as
                // null.
                Map<String, String> params = new HashMap<>();
                params.put("name", name.getText().toString());
                params.put("email", email.getText().toString());
                params.put("phone", phone.getText().toString());
                params.put("message", message.getText().toString());
                listener.onSubmitButtonClicked(button, params, null);
            }
        });
        addView(button);
    }

    private EditText addField(int hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        // Every field gets TYPE_CLASS_TEXT combined with the given variation or flag.
        field.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        addView(field);
        return field;
    }

    public void setOnSubmitButtonClickedListener(OnSubmitButtonClickedListener listener) {
        this.listener = listener;
    }
}
