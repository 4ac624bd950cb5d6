/*
 * Drives a four-digit PIN dialog through integer states: 0 shows entry with a create button, 1
 * takes a new PIN, 2 confirms it, 3 shows success, 4 shows locked, and 5 unlocks with an existing
 * PIN. Each of the four digit fields has a TextWatcher that moves focus onward and counts entered
 * digits in enteredCount. On the fourth digit, the current state decides whether to verify, store
 * or compare the PIN. Results go to the ErrorHandler listener as refresh on success,
 * onLoginRequired on failure or onSelectDefault on cancel, while SessionManager holds the stored
 * PIN, its enabled flag and the wrong-attempt count. The state, the pending PIN and the attempt
 * count are kept across recreation through the saved instance state.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.auth.ErrorHandler;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ViewUtils;

public class PinFragment extends BaseDialogFragment {
    public static final String TAG = PinFragment.class.getSimpleName();

    /**
     * May be null; every callback is null-checked before use.
     */
    private ErrorHandler listener;

    //
    //  Layouts
    //
    int state;
    /**
     * Holds the PIN typed in state 1 until state 2 compares against it; showCreatePinState resets
     * it to null.
     */
    String pinToMatch;
    /**
     * Loaded from SessionManager on a fresh start, written back on cancel and reset to 0 on
     * success. Reaching 5 disables the PIN and fails the dialog.
     */
    int incorrectAttempts;
    private View rootView;

    //
    //  Digits
    //
    int enteredCount;
    private EditText firstDigit;
    private EditText secondDigit;
    private EditText thirdDigit;
    private EditText fourthDigit;


    //=====================================================================================
    //  Fragment Life Cycle
    //=====================================================================================

    public static PinFragment newInstance(ErrorHandler listener) {
        // The listener is only stored in a field and is not written to the saved state.
        PinFragment fragment = new PinFragment();

        fragment.setAlertDialogMode(true);
        fragment.setListener(listener);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // When restoring, the saved attempt count takes priority over the one in
            // SessionManager.
            state = savedInstanceState.getInt("fragmentState");
            pinToMatch = savedInstanceState.getString("pinToMatch");
            incorrectAttempts = savedInstanceState.getInt("incorrectAttemptCount");
        } else {
            // Without a listener the PIN is being set up, otherwise it is asked for
            state = listener == null ? 0 : 5;
            incorrectAttempts = SessionManager.getIncorrectAttemptCount();

            if ( state == 5) {
                // Only the unlock state turns on soft-input adjustment.
                setSoftInputAdjust(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        out.putInt("fragmentState", state);
        out.putString("pinToMatch", pinToMatch);
        out.putInt("incorrectAttemptCount", incorrectAttempts);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(ResourceIds.pinLayout, container, false);
        if ( rootView != null ) {
            firstDigit = (EditText) rootView.findViewById(IdRes.pinDigit1);

            secondDigit = (EditText) rootView.findViewById(IdRes.pinDigit2);
            thirdDigit = (EditText) rootView.findViewById(IdRes.pinDigit3);
            fourthDigit = (EditText) rootView.findViewById(IdRes.pinDigit4);

            if ( firstDigit != null ) {
                // A Boolean.TRUE tag is a one-shot flag read by consumeSkipFlag; each field's
                // watcher targets the next field, and the last one has none.
                firstDigit.setTag(Boolean.TRUE);

                firstDigit.addTextChangedListener(createPinWatcher(firstDigit, secondDigit));
            }

            if ( secondDigit != null ) {
                secondDigit.setTag(Boolean.TRUE);

                secondDigit.addTextChangedListener(createPinWatcher(secondDigit, thirdDigit));
            }

            if ( thirdDigit != null ) {
                thirdDigit.setTag(Boolean.TRUE);

                thirdDigit.addTextChangedListener(createPinWatcher(thirdDigit, fourthDigit));
            }

            if ( fourthDigit != null ) {
                fourthDigit.setTag(Boolean.TRUE);

                fourthDigit.addTextChangedListener(createPinWatcher(fourthDigit, null));
            }

            // Create moves to state 1, cancel calls cancelEntry, the close button reports success
            // and button1 reports failure.
            View changePinButton = rootView.findViewById(IdRes.createPinButton);
            if ( changePinButton != null ) {
                changePinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setState(1);
                    }
                });
            }

            View cancelButton = rootView.findViewById(IdRes.cancelPinButton);

            if ( cancelButton != null ) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelEntry();
                    }
                });
            }

            View closeButton = rootView.findViewById(android.R.id.closeButton);
            if ( closeButton != null ) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissWithSuccess();
                    }
                });
            }

            View logoutButton = rootView.findViewById(android.R.id.button1);
            if ( logoutButton != null ) {
                logoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissWithFailure();
                    }
                });
            }

            View forgotPinButton = rootView.findViewById(IdRes.forgotPinButton);
            if ( forgotPinButton != null ) {
                forgotPinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showForgotPinDialog();
                    }
                });
            }

            // Example: 2 earlier wrong attempts show "Incorrect PIN. 3 Remaining Attempts" as soon
            // as the view is built.
            if ( incorrectAttempts > 0 ) {
                showAttemptsRemaining();
            }

            // Reapplies the starting or restored state to the newly inflated views.
            setState(state);
        }

        return rootView;
    }

    // States: 0 enter, 1 create, 2 confirm, 3 success, 4 locked, anything else asks for the PIN
    void setState(int newState) {
        if ( newState == 0 ) {
            showEnterPinState();
        } else if ( newState == 1 ) {
            showCreatePinState();
        } else if ( newState == 2 ) {
            showConfirmPinState();
        } else if ( newState == 4 ) {
            showLockedState();
        } else if ( newState == 3 ) {
            showSuccessState();
        } else {
            showContinueState();
        }

        // The field is assigned only after the show method runs.
        state = newState;
    }

    //=====================================================================================
    //  States
    //=====================================================================================

    void createDivider() {
        // Clears the fields from last to first and focuses the first one. Clearing fires the
        // watchers, so the count is reset to 0 only after all four are empty.
        if ( fourthDigit != null ) {
            fourthDigit.setText("");
        }
        if ( thirdDigit != null ) {
            thirdDigit.setText("");
        }
        if ( secondDigit != null ) {
            secondDigit.setText("");
        }

        if ( firstDigit != null ) {
            firstDigit.setText("");
            firstDigit.requestFocus();
        }

        enteredCount = 0;
    }

    TextWatcher createPinWatcher(final View currentView, final View nextView) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every non-empty change adds one to the count, whichever field it came from.
                if ( !TextUtils.isEmpty(s) ) {
                    enteredCount++;

                    if ( nextView != null ) {
                        ViewUtils.moveFocus(getActivity(), nextView, true);
                    }

                    // A wrong unlock PIN raises incorrectAttempts. Below 5 the digits are cleared
                    // and the remaining count shown; example: a fourth miss leaves "1 Remaining
                    // Attempt". The fifth miss disables the PIN and reports failure.
                    if ( enteredCount >= 4 ) {
                        if ( state == 5 ) {
                            if ( isPinCorrect() ) {
                                SessionManager.markUnlocked();

                                dismissWithSuccess();
                            } else {
                                ++incorrectAttempts;
                                if ( incorrectAttempts < 5 ) {
                                    createDivider();
                                    showAttemptsRemaining();
                                } else {
                                    SessionManager.setPinEnabled(false);

                                    dismissWithFailure();
                                }
                            }
                        } else if ( state == 1 ) {
                            // The first full entry in state 1 is kept and the dialog moves to
                            // confirmation.
                            pinToMatch = getEnteredPin();

                            setState(2);
                        } else if ( state == 2 ) {
                            String confirmPin = getEnteredPin();

                            // On a match, the PIN is enabled and saved. If SessionManager then has
                            // a PIN the dialog shows success; otherwise it shows the locked state
                            // and clears the PIN. On a mismatch the digits are cleared and the
                            // error shown, while pinToMatch is kept.
                            if ( confirmPin.equals(pinToMatch) ) {
                                SessionManager.setPinEnabled(true);
                                SessionManager.savePin(confirmPin);

                                if ( SessionManager.hasPin() ) {
                                    setState(3);
                                } else {
                                    setState(4);
                                    SessionManager.clearPin();
                                }
                            } else {
                                createDivider();

                                showError("PIN Doesn't Match");
                            }
                        }
                    }

                    // The result is ignored here; the call only clears the flag, so it no longer
                    // blocks a later decrement.
                    consumeSkipFlag();
                } else if ( enteredCount > 0 ) {
                    // Emptying a field lowers the count unless that field's skip flag was still
                    // set. The enteredCount > 0 guard keeps the count from going below 0.
                    if ( consumeSkipFlag() ) {
                        return;
                    }

                    --enteredCount;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            private boolean consumeSkipFlag() {
                if ( currentView != null ) {
                    Object tag = currentView.getTag();

                    // Only a Boolean.TRUE tag counts. It is cleared at once, so it acts once per
                    // field for each time the view is created.
                    if ( tag != null && tag instanceof Boolean && ((Boolean)tag).booleanValue() == true ) {
                        currentView.setTag(null);

                        return true;
                    }
                }

                return false;
            }
        };
    }

    String getEnteredPin() {
        // A missing field adds "", which makes the result shorter than four characters.
        return getTextOf(firstDigit) + getTextOf(secondDigit)
                + getTextOf(thirdDigit) + getTextOf(fourthDigit);
    }

    String getTextOf(View view) {
        if ( view != null && view instanceof TextView ) {
            return ((TextView)view).getText().toString();
        }

        return "";
    }

    boolean isPinCorrect() {
        String currentPin = getEnteredPin();

        // The check against the stored PIN is done by SessionManager.verifyPin.
        return SessionManager.verifyPin(currentPin);
    }

    //=====================================================================================
    //  Listener Management
    //=====================================================================================

    public void setListener(ErrorHandler listener) {
        this.listener = listener;
    }

    //=====================================================================================
    //  States
    //=====================================================================================

    void showForgotPinDialog() {
        if ( getActivity() != null ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(ResourceIds2.forgotPinTitle);
            builder.setMessage(ResourceIds2.forgotPinMessage);

            builder.setPositiveButton(ResourceIds2.forgotPinConfirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Confirming the forgot-PIN dialog clears the stored PIN and reports failure;
                    // the negative button just closes the alert.
                    SessionManager.clearPin();

                    dismissWithFailure();
                }
            });
            builder.setNegativeButton(ResourceIds2.cancel, null);

            builder.create().show();
        }
    }

    void cancelEntry() {
        if ( listener != null ) {
            listener.onSelectDefault();
        }

        // The attempt count is stored so the next dialog continues from it rather than from 0.
        SessionManager.setIncorrectAttemptCount(incorrectAttempts);

        closeDialog();
    }

    void dismissWithFailure() {
        if ( listener != null ) {
            // Unlike cancelEntry, failure does not store the attempt count.
            listener.onLoginRequired();
        }

        closeDialog();
    }

    void dismissWithSuccess() {
        if ( listener != null ) {
            listener.refresh();
        }

        // Success resets the stored attempt count to 0.
        SessionManager.setIncorrectAttemptCount(0);

        closeDialog();
    }

    void setDigitsEnabled(boolean enabled) {
        // rootView is used without a null check. Disabled digits show their 1-based child index as
        // a hint (child 0 shows "1"), and enabled digits get an empty hint.
        ViewGroup layout = (ViewGroup) rootView.findViewById(IdRes.pinDigits);

        for ( int i = 0; i < layout.getChildCount(); ++i ) {
            View child = layout.getChildAt(i);

            if ( child != null && child instanceof EditText ) {
                EditText digit = (EditText) child;

                digit.setEnabled(enabled);

                digit.setFocusable(enabled);
                digit.setFocusableInTouchMode(enabled);

                digit.setHint("" + ( !enabled ? i + 1 : ""));
            }
        }
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTabId() {
        return ResourceIds2.enterPinTitle;
    }

    //=====================================================================================
    //  States
    //=====================================================================================

    void showConfirmPinState() {
        // Does not call setDigitsEnabled, so the digits keep the enabled state that create mode
        // gave them.
        setViewVisible(IdRes.pinEntrySection, true);

        setViewVisible(IdRes.createPinButton, false);
        setViewVisible(IdRes.cancelPinButton, false);
        setViewVisible(android.R.id.text1, false);
        setViewVisible(android.R.id.text2, true);
        setViewVisible(IdRes.pinError, false);

        setDialogTitle(getString(ResourceIds2.confirmPinTitle));

        createDivider();

        if ( firstDigit != null ) {
            KeyboardUtils.showKeyboard(firstDigit);
        }
    }

    void showCreatePinState() {
        setViewVisible(IdRes.pinEntrySection, true);

        setViewVisible(IdRes.createPinButton, false);
        setViewVisible(IdRes.cancelPinButton, false);
        setViewVisible(android.R.id.text1, false);
        setViewVisible(android.R.id.text2, true);
        setViewVisible(IdRes.pinError, false);

        setDialogTitle(getString(ResourceIds2.setPinTitle));

        pinToMatch = null;

        setDigitsEnabled(true);

        createDivider();

        if ( firstDigit != null ) {
            KeyboardUtils.showKeyboard(firstDigit);
        }
    }

    void showEnterPinState() {
        setViewVisible(IdRes.pinEntrySection, true);

        setViewVisible(IdRes.createPinButton, true);
        setViewVisible(IdRes.cancelPinButton, true);
        setViewVisible(android.R.id.text1, true);
        setViewVisible(android.R.id.text2, false);
        setViewVisible(IdRes.pinError, false);

        setDialogTitle(getString(ResourceIds2.setPinTitle));
        // Entry mode disables the digits; the create button that enables them is the only way to
        // enter digits from here.
        setDigitsEnabled(false);

        createDivider();
    }

    void showError(String message) {
        TextView errorPane = (TextView) rootView.findViewById(IdRes.pinError);

        if ( errorPane != null ) {
            // The error style is applied to the error pane and all four digit fields.
            ViewUtils.applyErrorStyle(ViewUtils.ErrorType.Generic, errorPane, firstDigit, secondDigit, thirdDigit, fourthDigit);

            ViewUtils.showMessage(message, errorPane);
        }
    }

    void showLockedState() {
        setViewVisible(IdRes.pinLockedView, true);

        setViewVisible(IdRes.pinEntrySection, false);
        setViewVisible(IdRes.pinDigits, false);

        setDialogTitle("");
    }

    void showAttemptsRemaining() {
        int attemptsLeft = 5 - incorrectAttempts;

        showError("Incorrect PIN. " + attemptsLeft + " Remaining Attempt" + ( attemptsLeft == 1 ? "" : "s"));
    }

    //=====================================================================================
    //  States
    //=====================================================================================

    @Override
    public boolean onBackPressed() {
        // Unlock backs out as a cancel, confirm goes back to create, and create goes back to
        // entry. Success, locked and entry states return false, leaving the back press unhandled
        // here.
        if ( state == 5 ) {
            cancelEntry();

            return true;
        } else if ( state == 2 ) {
            setState(1);

            return true;
        } else if ( state == 1 ) {
            setState(0);

            return true;
        }

        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Dismissing the dialog is treated the same as the cancel button.
        cancelEntry();
    }

    void showSuccessState() {
        // Like the locked state, success hides the digits and clears the title.
        setViewVisible(IdRes.pinSuccessView, true);

        setViewVisible(IdRes.pinEntrySection, false);
        setViewVisible(IdRes.pinDigits, false);

        setDialogTitle("");
    }

    //=====================================================================================
    //  Utils
    //=====================================================================================

    void showContinueState() {
        // Hides the entry section but enables and focuses the digits, and shows the forgot-PIN
        // button.
        setViewVisible(IdRes.pinEntrySection, false);
        setViewVisible(IdRes.forgotPinButton, true);

        setDialogTitle(getString(ResourceIds2.enterPinTitle));

        setDigitsEnabled(true);

        if ( firstDigit != null ) {
            KeyboardUtils.showKeyboard(firstDigit);
        }
    }

    void setViewVisible(int resourceId, boolean visible) {
        if ( rootView != null ) {
            View view = rootView.findViewById(resourceId);
            if ( view != null ) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
