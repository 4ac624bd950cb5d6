/*
 * Base for screens shown either as an embedded fragment or as a dialog, where setAlertDialogMode
 * picks between a framework dialog and an AlertDialog that wraps the subclass content. onAttach
 * builds a theme wrapper for the chosen mode, and both onCreateView and createAlertDialog inflate
 * createContentView through it. The title and mode are saved in onSaveInstanceState and read back
 * in onCreate. Helper methods show one-off alerts, kept in a single dialog field that
 * onDestroyView dismisses, and a non-cancelable alert that leads to a login activity.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.ResourceIds2;
import com.aldevex.Styles;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;

import timber.log.Timber;

import java.lang.reflect.Field;

@SuppressWarnings("unused")
public abstract class BaseDialogFragment extends DialogFragment
        implements DialogInterface.OnKeyListener {

    private static final String TAG2 = BaseDialogFragment.class.getSimpleName();

    /**
     * Dialog title, where null or empty means no title row; it survives recreation under the
     * saved-state key "title" and comes back as an empty string when it was empty.
     */
    private String title;
    /**
     * True when content is hosted in an AlertDialog; onAttach reads it for the theme and
     * onCreateDialog for the dialog kind.
     */
    private boolean alertDialog;
    /**
     * Read only by createAlertDialog, so it does nothing in non-alert mode or once the dialog is
     * built.
     */
    private boolean adjustResize;
    /**
     * Created in onAttach and cleared in onDetach; all content inflation goes through it, so
     * content can only be built while attached.
     */
    private ContextThemeWrapper themeWrapper;
    /**
     * Last alert opened by showAlertDialog or showBlockingAlert; a newer alert replaces the
     * reference, and onDestroyView dismisses whichever one is held.
     */
    private AlertDialog dialog;

    protected BaseDialogFragment() {
    }

    public int getThemeResId() {
        return FragmentNavigator.isPhone() ? getTabletThemeResId() : getPhoneThemeResId();
    }

    public int getTabletThemeResId() {
        return FragmentNavigator.CONTAINER_ID;
    }

    /**
     * Fragment.getString needs an attached context and throws without one, so a detached fragment
     * gets null here instead.
     */
    protected String getStringOrNull(int resId) {
        return getActivity() != null ? getString(resId) : null;
    }

    public int getPhoneThemeResId() {
        return FragmentNavigator.DEFAULT_CONTAINER_ID;
    }

    public abstract String getScreenTitle();

    public int getExtraMenuResId() {
        return 0;
    }

    protected String getAnalyticsScreenName() {
        return null;
    }

    public abstract int getTabId();

    /** The title string id; by default the tab id, which most screens give as their title. */
    public int getTitleResId() {
        return getTabId();
    }

    /** The title text, readable before the fragment is attached (null without a title). */
    public String getTitle() {
        int titleResId = getTitleResId();
        return titleResId != 0 ? BaseApplication.getInstance().getString(titleResId) : null;
    }

    public int getNavigationItemId() {
        return 0;
    }

    public boolean isDismissible() {
        return true;
    }

    /** Reloads what the screen shows; screens with data override it. */
    public void refresh() {
    }

    public boolean isAlertDialog() {
        return alertDialog;
    }

    /**
     * Alert-mode fragments close themselves through dismiss(); otherwise the navigator pops the
     * fragment back stack.
     */
    protected void dismissOrGoBack() {
        if (isAlertDialog()) {
            dismiss();
        } else {
            FragmentNavigator.handleBackPressed(getFragmentManager());
        }
    }

    protected void closeDialog() {
        dismissOrGoBack();
    }

    protected void dismissDialog() {
        dismissOrGoBack();
    }

    /**
     * Keeps the title for dialogs created later and for saved state, and retitles a dialog that is
     * already showing.
     */
    public void setDialogTitle(String dialogTitle) {
        title = dialogTitle;
        if (getDialog() != null) {
            getDialog().setTitle(dialogTitle);
        }
    }

    /**
     * Call before the dialog is created; when true, createAlertDialog makes the window focusable
     * for input and asks for the keyboard.
     */
    protected void setSoftInputAdjust(boolean adjust) {
        adjustResize = adjust;
    }

    /**
     * Call before the fragment is attached, because the flag decides both the theme in onAttach
     * and the dialog built by onCreateDialog.
     */
    public void setAlertDialogMode(boolean alertMode) {
        alertDialog = alertMode;
    }

    public boolean onMenuItemClicked(MenuItem item) {
        return false;
    }

    /**
     * Hook called last on the builder in createAlertDialog, after the view, key listener and title
     * are set, so overrides can replace any of them.
     */
    protected void configureDialogBuilder(AlertDialog.Builder builder) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean isCancelable() {
        return true;
    }

    protected void showAlert(int titleResId, int messageResId) {
        showAlert(titleResId, messageResId, false);
    }

    /**
     * When detached, the strings resolve to null, but showAlertDialog then does nothing, so no
     * alert appears. With goBackOnClose, OK also closes this screen through dismissOrGoBack.
     */
    protected void showAlert(int titleResId, int messageResId, boolean goBackOnClose) {
        showAlertDialog(getStringOrNull(titleResId), getStringOrNull(messageResId), goBackOnClose);
    }

    protected void showErrorAlert(int messageResId, boolean goBackOnClose) {
        showAlert(ResourceIds2.errorTitle, messageResId, goBackOnClose);
    }

    protected void showAlertDialog(String title, String message, boolean goBackOnClose) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Styles.alertDialogTheme);
            builder.setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(getString(ResourceIds2.okLabel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (goBackOnClose) dismissOrGoBack();
                                }
                            });
            dialog = builder.create();
            dialog.show();

            AppConfig config = AppConfig.getInstance();
            int color = getResources().getColor(ColorRes.alertTint);
            config.tintDialog(getResources(), dialog, color);
        }
    }

    protected void showMessage(String message, boolean goBackOnClose) {
        showAlertDialog(null, message, goBackOnClose);
    }

    @SuppressWarnings("SameParameterValue")
    protected void showErrorMessage(String message, boolean goBackOnClose) {
        showAlertDialog(getStringOrNull(ResourceIds2.errorTitle), message, goBackOnClose);
    }

    /**
     * While attached, the message is resolved through the activity; a detached fragment shows
     * nothing.
     */
    protected void showBlockingAlertRes(int titleResId, int messageResId) {
        if(getActivity() != null)
            showBlockingAlert(titleResId, getActivity().getString(messageResId));
    }

    /**
     * setCancelable(false) blocks back presses and outside touches, so the OK button, which starts
     * the login flow, is the only way out.
     */
    protected void showBlockingAlert(int titleResId, String message) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Styles.alertDialogTheme);
            builder.setTitle(titleResId)
                    .setMessage(message)
                    .setNeutralButton(ResourceIds2.okLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            navigateToLogin();
                        }
                    })
                    .setCancelable(false);
            dialog = builder.create();
            dialog.show();

            AppConfig config = AppConfig.getInstance();
            int color = getResources().getColor(ColorRes.alertTint);
            config.tintDialog(getResources(), dialog, color);
        }
    }

    /**
     * The config flag "mraEnableChat" picks which of two activity class names is started by name;
     * request code 1 is returned to the activity's onActivityResult, not to this fragment.
     */
    protected void navigateToLogin() {
        if ( getActivity() != null ) {
            String loginClass = AppConfig.getInstance().getBoolean("mraEnableChat") ?
                    "com.aldevex.activities.ChatOnBoardingActivity" :
                    "com.aldevex.activities.AgentLoginActivity";
            Intent intent = new Intent().setClassName(getActivity(), loginClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivityForResult(intent, 1);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Context getContext() {
        // From API 23 the fragment's own context is returned; older versions fall back to the
        // hosting activity.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? super.getContext() : getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The mode at the moment the dialog is requested decides the result; changing it later
        // does not rebuild the dialog.
        if (alertDialog) {
            return createAlertDialog(savedInstanceState);
        } else {
            return createFragmentDialog(savedInstanceState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        int themeResId = alertDialog ? Styles.alertContentTheme : Styles.contentTheme;
        themeWrapper = new ContextThemeWrapper(activity, themeResId);

		// Only hosts that implement DialogHostListener are told about attach and detach.
		if (activity instanceof DialogHostListener)
        	hostListener = (DialogHostListener) activity;

        if (hostListener != null)
            hostListener.onHostAttached();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved values override whatever the new instance was given before creation.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            if(TextUtils.isEmpty(title)) title = "";
            alertDialog = savedInstanceState.getBoolean("alert_dialog");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // In alert mode shown as a dialog, the content already sits inside the AlertDialog from
        // createAlertDialog, so no separate themed view is inflated here.
        if (getShowsDialog() && alertDialog) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // always use the cloned inflater
            inflater = inflater.cloneInContext(themeWrapper);
            return createContentView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onDestroyView() {
        // Closes any helper alert so it does not outlive the view.
        if(dialog != null) {
            dialog.dismiss();
        }
        // For a retained fragment, clearing the dismiss message stops the dialog, torn down with
        // the view, from reporting a dismiss back to the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
		// Dropped so the wrapper, which holds the old activity, is not kept after detach.
		themeWrapper = null;

		if (hostListener != null)
            hostListener.onHostDetached();
		hostListener = null;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only the key release counts, so one press reaches onBackPressed once; key downs and
        // other keys return false and the dialog handles them as usual.
        return keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putBoolean("alert_dialog", alertDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart() was called");

        // Below Lollipop the fragment's current dialog gets the alert tint each time the fragment
        // starts; newer versions are not tinted here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && getDialog() != null) {
            AppConfig config = AppConfig.getInstance();

            int color = getResources().getColor(ColorRes.alertTint);
            config.tintDialog(getResources(), getDialog(), color);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("onStop() was called");
    }

    protected Dialog createAlertDialog(Bundle savedInstanceState) {
        // Content is inflated without a parent because the builder attaches it, and the key
        // listener routes back presses to onBackPressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper, Styles.alertDialogTheme);
        builder.setView(createContentView(LayoutInflater.from(themeWrapper), null, savedInstanceState));
        builder.setOnKeyListener(this);

        if(!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        configureDialogBuilder(builder);

        Dialog dialog = builder.create();
        if(dialog != null && adjustResize) {
            //let the window take focus and keyboard input
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            //show the keyboard
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    protected Dialog createFragmentDialog(Bundle savedInstanceState) {
        // 1 and 0 are DialogFragment's STYLE_NO_TITLE and STYLE_NORMAL: an empty title removes the
        // title row, and otherwise the title is set on the created dialog.
        setStyle(TextUtils.isEmpty(title) ? 1 : 0, Styles.contentTheme);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        return dialog;
    }

    /**
     * Builds the screen view; it is called from onCreateView, or in alert mode from
     * createAlertDialog with a null container.
     */
    protected abstract View createContentView(LayoutInflater inflater,
                                              @Nullable ViewGroup container,
                                              Bundle savedInstanceState);

    ///////////////////////////////////////////////////////////////////////////
    // Private members
    ///////////////////////////////////////////////////////////////////////////
	private DialogHostListener hostListener;

    /**
     * Tracks the screen on every attach when getAnalyticsScreenName returns a name; the base
     * returns null, so only screens that override it are tracked.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getAnalyticsScreenName() != null && getActivity() != null) {
            HsAnalytics.trackScreen(getActivity(), getAnalyticsScreenName());
        }
    }

    /**
     * Looked up once when the class loads; it stays null, after the error is logged, if the field
     * is not found.
     */
    private static final Field childFragmentManagerField;

    static {
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Timber.e(e, "Error getting mChildFragmentManager field");
        }
        childFragmentManagerField = f;
    }
    /**
     * Implemented by host activities that need to know when one of these fragments attaches or
     * detaches.
     */
    public interface DialogHostListener {
        void onHostDetached();

        void onHostAttached();
    }
}
