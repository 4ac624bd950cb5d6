/*
 * Shows a dialog for one account event, passed in as a parcelable argument with an optional
 * message, and reports what the user chose by updating the event and posting it on the event bus.
 * onCreate reads both arguments before createContentView inflates the layout, so the message is
 * ready when the text view is filled. The delete and other buttons open further dialogs with this
 * fragment as their callback. onResult then marks the event with status 1 and a declined flag,
 * while dismissing or cancelling posts it only when its status is already 2.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.agent.AccountUtils;

public class AccountEventFragment extends BaseDialogFragment implements AccountUtils.DialogResultListener {

    public static final String TAG = AccountEventFragment.class.getSimpleName();

    protected View contentView;
    private AccountEvent event;
    private String message;

    /**
     * Same as newInstanceWithMessage with no message, so the message key is absent and
     * createContentView sets no text.
     */
    public static AccountEventFragment newInstance(AccountEvent event) {
        return newInstanceWithMessage(event, null);
    }

    public static AccountEventFragment newInstanceWithMessage(AccountEvent event, String message) {
        AccountEventFragment fragment = new AccountEventFragment();
        Bundle b = new Bundle();
        b.putParcelable("eventObject", event);
        if(message != null) {
            // The key is written only when a message exists; createDivider then reads null for a
            // missing key and the text view is left untouched.
            b.putString("message", message);
        }
        fragment.setArguments(b);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTabId() {
        return R.string.account_event_title;
    }

    /**
     * Leaves event null when there are no arguments; markReadAndDismiss, onResult and onCancel
     * dereference it, so the fragment must be built through a factory method.
     */
    protected void readEventArgument() {
        if(getArguments() != null) {
            event = getArguments().getParcelable("eventObject");
        }
    }

    /**
     * Reads the optional message argument into the message field, leaving it null when the
     * arguments or the key are absent.
     */
    protected void createDivider() {
        if(getArguments() != null) {
            message = getArguments().getString("message");
        }
    }

    /**
     * Posts the event only when its status is already 2, then closes the dialog in every case.
     */
    public void markReadAndDismiss() {
        if(event.getStatus() == 2) {
            event.setStatus(2);
            EventBusManager.post(event);
        }
        closeDialog();
    }

    /**
     * Must run after contentView is inflated or nothing is bound; each button is optional in the
     * layout, so a missing id is skipped and the others are still wired.
     */
    protected void bindButtons() {
        if(contentView != null) {
            View v = contentView.findViewById(R.id.delete_button);
            if(v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteDialog();
                    }
                });
            }
            v = contentView.findViewById(R.id.other_button);
            if(v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOtherDialog();
                    }
                });
            }
            v = contentView.findViewById(R.id.dismiss_button);
            if(v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markReadAndDismiss();
                    }
                });
            }
        }
    }

    protected void showDeleteDialog() {
        // Passes this fragment as the callback, so the shown dialog's result comes back through
        // onResult.
        LoginFragment2 dialog = LoginFragment2.newInstanceWithCallback(this);
        FragmentNavigator.show(getFragmentManager(), dialog);
    }

    protected void showOtherDialog() {
        RegistrationFragment dialog = RegistrationFragment.newInstanceWithCallback(this);
        FragmentNavigator.show(getFragmentManager(), dialog);
    }

    @Override
    public void onResult(boolean result, boolean allAccounts) {
        event.setStatus(1);
        event.setDeclined(!result);
        EventBusManager.post(event);
        closeDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Does not call closeDialog; it only posts the event when its status is 2, as
        // markReadAndDismiss does.
        super.onCancel(dialog);
        if(event.getStatus() == 2) {
            event.setStatus(2);
            EventBusManager.post(event);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readEventArgument();
        createDivider();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.item_title_with_buttons, container, false);
        bindButtons();
        if(message != null) {
            final TextView t = (TextView) contentView.findViewById(R.id.message);
            if(t != null) {
                t.setText(message);
            }
        }
        return contentView;
    }
}
