/*
 * A dialog that asks the user to pick a contact method and reports the choice to a listener as
 * "mls", "email", "sms", or null when the user clears or presses back. createContentView inflates
 * the layout and wires a click handler to each of the four buttons it finds there; a button
 * missing from the layout is skipped. The listener is kept in a field set through setListener, and
 * choices made while it is unset are dropped.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.IdRes;
import com.aldevex.ResourceIds;

public class ContactMethodDialogFragment extends BaseDialogFragment {

    public static final String TAG = ContactMethodDialogFragment.class.getSimpleName();

    public interface OnContactMethodSelectedListener {

        void onMethodSelected(String method);
    }

    /**
     * The argument bundle is left empty, so the dialog takes no configuration from its arguments.
     */
    public static ContactMethodDialogFragment createDivider() {
        ContactMethodDialogFragment dialog = new ContactMethodDialogFragment();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    private OnContactMethodSelectedListener listener;

    /**
     * The null check means a choice made before setListener is called is ignored, not queued.
     */
    private void notifySelection(String choice) {
        if (listener != null) {
            listener.onMethodSelected(choice);
        }
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    public void setListener(OnContactMethodSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Back is reported as a null choice, the same as the clear button, so the listener cannot tell
     * the two apart.
     */
    @Override
    public boolean onBackPressed() {
        notifySelection(null);
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container, and the returned view becomes
        // the dialog content. If inflation yields null, no buttons are wired and null is returned.
        View result = inflater.inflate(ResourceIds.contactMethodLayout, container, false);
        if (result != null) {
            View mlsButton = result.findViewById(IdRes.mlsButton);
            if (mlsButton != null) {
                mlsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        notifySelection("mls");
                    }

                });
            }

            View emailButton = result.findViewById(IdRes.emailButton);
            if (emailButton != null) {
                emailButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        notifySelection("email");
                    }
                });
            }

            View smsButton = result.findViewById(IdRes.smsButton);
            if (smsButton != null) {
                smsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        notifySelection("sms");
                    }
                });
            }

            View clearButton = result.findViewById(IdRes.clearButton);
            if (clearButton != null) {
                clearButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Null is the "no method" choice. The listener gets it here and from
                        // onBackPressed.
                        notifySelection(null);
                    }
                });
            }
        }

        return result;
    }

    @Override
    public int getTabId() {
        return 0;
    }
}
