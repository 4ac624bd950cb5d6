/*
 * Runs a fingerprint check inside an alert dialog and falls back to password login when the
 * sensor, the key or the cipher is unavailable, or after repeated rejected scans.
 * createContentView looks up the platform FingerprintManager and builds a pulse animation for the
 * icon. onResume then starts a scan with a fresh CancellationSignal and a cipher from
 * FingerprintHelper, and onPause cancels it. The callback from createDivider drives the status
 * text, the failure counter and the success path, which informs SessionManager and the listener
 * before dismissing. Cancel, password fallback and success each end in dismissOrGoBack.
 */
package com.aldevex.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.auth.ErrorHandler;
import com.aldevex.auth.security.FingerprintHelper;
import com.aldevex.auth.session.SessionManager;

import timber.log.Timber;

import javax.crypto.Cipher;

public class FingerprintDialogFragment extends BaseDialogFragment {

    public static final String TAG = FingerprintDialogFragment.class.getSimpleName();

    TextView errorText;
    ImageView iconView;

    ErrorHandler listener;
    FingerprintManager fingerprintManager;
    CancellationSignal cancellationSignal;
    ObjectAnimator pulseAnimator;

    /**
     * Counts rejected scans for retryAllowed; it is never reset, so the count carries over pauses
     * and rescans while the instance lives.
     */
    int failedAttempts = 0;


    /**
     * The listener is kept in a field rather than in the arguments; with setRetainInstance(true)
     * the same instance, and with it the listener, is kept across configuration changes.
     */
    public static FingerprintDialogFragment newInstance(ErrorHandler listener) {
        final FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        fragment.setRetainInstance(true);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTabId() {
        return R.string.fingerprint_dialog_title;
    }

    /**
     * The negative button cancels the scan and notifies the listener; the positive button switches
     * to password login.
     */
    @Override
    protected void configureDialogBuilder(final AlertDialog.Builder builder) {
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAuthentication();
            }
        });
        builder.setPositiveButton("MLS Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                usePassword();
            }
        });
    }

    /**
     * Cancels only once a manager exists and a scan has been started; the next startAuthentication
     * replaces the signal with a new one.
     */
    void stopListening() {
        if(fingerprintManager != null && cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    void cancelAuthentication() {
        stopListening();
        if(listener != null) {
            listener.onFingerprintCancelled();
        }
        dismissOrGoBack();
    }

    /**
     * Tells SessionManager first, then the listener, then closes. Reached from the button, after
     * too many failures, and when no manager, key or cipher is available.
     */
    void usePassword() {
        SessionManager.onPasswordFallback();
        if(listener != null) {
            listener.onUsePassword();
        }
        dismissOrGoBack();
    }

    // After too many failed scans, fall back to the password login
    boolean retryAllowed() {
        // Post-increment compares the old count, so the fifth rejected scan is the first to fail
        // the check: counts 0 to 3 return true, count 4 switches to the password path.
        if(failedAttempts++ < 4) {
            return true;
        }
        usePassword();
        return false;
    }

    public void setListener(ErrorHandler listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when createContentView found no manager, in which case usePassword has already
     * run.
     */
    void startListening() {
        if(fingerprintManager != null) {
            setStatus(true, false);
            startAuthentication();
        }
    }

    /**
     * success picks the listening text and starts the pulse; otherwise error chooses the not
     * recognized text over the hint and the pulse stops. E.g. setStatus(false, true) shows not
     * recognized with a still icon.
     */
    void setStatus(boolean success, boolean error) {
        int resId = error ? R.string.fingerprint_not_recognized : R.string.fingerprint_hint;
        errorText.setText(success ? R.string.fingerprint_listening : resId);

        if(pulseAnimator != null) {
            if(success) {
                pulseAnimator.start();
            } else {
                pulseAnimator.end();
            }
        }
    }

    /**
     * Only onAuthSucceeded calls this, with true; the success color and icon are applied whichever
     * text is chosen, and the pulse is stopped.
     */
    void updateView(boolean success) {
        if(errorText != null) {
            errorText.setText(success ? R.string.fingerprint_success : R.string.fingerprint_hint);
            if(getResources() != null) {
                errorText.setTextColor(getResources().getColor(R.color.fingerprint_success));
            }
        }
        if(pulseAnimator != null) {
            pulseAnimator.end();
        }
        if(iconView != null) {
            iconView.setImageResource(R.drawable.ic_fingerprint_success);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected FingerprintManager.AuthenticationCallback createDivider() {
        return new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError (int errorCode, CharSequence errString) {
                Timber.e("Error " + errorCode + ": " + errString);
                errorText.setText(errString);
            }

            @Override
            public void onAuthenticationFailed () {
                if(retryAllowed()) {
                    setStatus(false, true);
                }
            }
            @Override
            public void onAuthenticationHelp (int helpCode, CharSequence helpString) {
                errorText.setText(helpString);
            }
            @Override
            public void onAuthenticationSucceeded (FingerprintManager.AuthenticationResult result) {
                onAuthSucceeded();
            }
        };
    }

    void onAuthSucceeded() {
        updateView(true);
        SessionManager.onFingerprintVerified();
        if(listener != null) {
            listener.onFingerprintAuthenticated();
        }
        // Dismissal waits 750 ms so the success text and icon set by updateView stay on screen
        // first; the Handler posts to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissOrGoBack();
            }
        }, 750);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void startAuthentication() {
        try {
            // Any exception from preparing the key, creating the cipher or starting the scan lands
            // in the catch and falls back to the password path.
            FingerprintHelper.prepareKey();
            Cipher cipher = FingerprintHelper.initCipher();

            // A null cipher means no scan is started, so the dialog switches to the password
            // path in that case.
            if (cipher != null) {
                // A new signal for each scan, since a CancellationSignal stays cancelled once
                // cancel is called; onPause cancels this one.
                cancellationSignal = new CancellationSignal();
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                FingerprintManager.AuthenticationCallback callback = createDivider();
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, callback, null);
            } else {
                usePassword();
            }
        } catch(Exception ex) {
            Timber.e(ex, "Unable to start finger print authentication");
            usePassword();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelAuthentication();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlertDialogMode(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        startListening();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.item_fingerprint, container, false);
        if(root != null) {
            errorText = (TextView) root.findViewById(android.R.id.text1);
            iconView = (ImageView) root.findViewById(android.R.id.icon);

            // Scales the icon to 110% and fades it to 70% alpha over 350 ms, reversing without
            // end; setStatus and updateView start and stop it.
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(iconView,
                    PropertyValuesHolder.ofFloat("scaleX",1.1f),
                    PropertyValuesHolder.ofFloat("scaleY",1.1f),
                    PropertyValuesHolder.ofFloat("alpha",0.7f));
            pulseAnimator.setDuration(350);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);

            fingerprintManager = FingerprintHelper.getFingerprintManager(getActivity());
            // Without a manager the dialog goes straight to the password path, and startListening
            // later does nothing.
            if(fingerprintManager == null) {
                usePassword();
            }
        }
        return root;
    }
}
