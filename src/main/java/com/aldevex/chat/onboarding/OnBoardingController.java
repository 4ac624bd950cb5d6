/*
 * Drives a scripted, chat-style onboarding flow: processAction renders each action by type as a
 * chat message, a button row, a text input or a full-screen sheet fragment in the onboarding
 * frame. User responses come back through dispatchEvent, which routes request actions to
 * startRequest and other actions back into processAction, so the flow loops until a terminator
 * action ends it. Requests run one at a time on an OnBoardingRequestTask whose callback is either
 * this controller (retry chat messages) or a per-sheet callback that shows errors inline. Fields
 * hold the shown fragment's tag, captured credentials and a pending wait timer, and the host's
 * isActive flag gates the UI steps.
 */
package com.aldevex.chat.onboarding;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.AnimRes;
import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds2;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingActionSheet;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.aldevex.chat.on_boarding.models.OnBoardingMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.on_boarding.models.OnBoardingStackedButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;
import com.aldevex.chat.on_boarding.models.OnBoardingWaitForFirstLaunch;
import com.aldevex.chat.onboarding.tasks.OnBoardingRequestTask;
import com.aldevex.events.AccountEvent;
import com.aldevex.exceptions.NoNetworkException;
import com.aldevex.fragments.AccountEventFragment;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ConfirmPhoneNumberFragment;
import com.aldevex.fragments.ContactMethodDialogFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.LoginFragment;
import com.aldevex.fragments.LoginFragment3;
import com.aldevex.fragments.LoginWithOptionsFragment;
import com.aldevex.fragments.MlsListFragment;
import com.aldevex.fragments.PhoneCodeFragment;
import com.aldevex.fragments.ResetPasswordFragment;
import com.aldevex.fragments.ShowTitleFragment;
import com.aldevex.fragments.SignUpFragment;
import com.aldevex.models.MLS;
import com.aldevex.auth.security.FingerprintHelper;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PhoneActions;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatButtonContainer;
import com.aldevex.widgets.ChatEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the default request callback and the default action listener, used whenever a dispatch
 * or request is given no other one.
 */
public class OnBoardingController implements OnBoardingRequestTask.OnBoardingCallback, OnBoardingAction.ActionListener {

    /**
     * Hosts every sheet fragment. Its background colour fades to show the overlay, and
     * getFrameVisibility reads its visibility for back handling.
     */
    FrameLayout contentFrame;
    ChatButtonContainer buttonContainer;

    FragmentManager fragmentManager;
    /**
     * Tag of the last fragment committed through commitFragment. dismissCurrentFragment and
     * handleBackPressed act on it, and null means no sheet is open.
     */
    String currentFragmentTag;
    /**
     * Captured by startRequest from the sms, email and password keys of object payloads. Username
     * and password go to each request task and to the host on termination, and the chooser clears
     * them. All three survive recreation through saveState and restoreState.
     */
    String phoneNumber, password, username;

    ChatEditText.ChatEditTextListener inputListener;
    OnBoardingHost host;
    /**
     * At most one request runs, because startRequest cancels the previous task before starting
     * another.
     */
    OnBoardingRequestTask requestTask;
    /**
     * Pending timer of a WAIT_FOR_FIRST_LAUNCH_DETAILS action. It clears itself when it runs, so a
     * non-null value means a wait is still scheduled.
     */
    Runnable waitRunnable;

    public OnBoardingController(View root, FragmentActivity activity, OnBoardingHost host, ChatEditText.ChatEditTextListener listener) {
        super();
        this.fragmentManager = activity.getSupportFragmentManager();
        this.inputListener = listener;
        this.host = host;

        // The button row comes from the given root view, while the frame is looked up in the
        // activity. The row stays hidden until showButtons is called.
        this.buttonContainer = root.findViewById(IdRes.chatButtonContainer);
        this.buttonContainer.setVisibility(View.GONE);
        this.contentFrame = activity.findViewById(IdRes.onBoardingFrame);
    }

    private void showVerifyPhoneNumber(OnBoardingAction action) {
        // An existing fragment under the tag is reused. A new one is built with phoneNumber, which
        // startRequest captured from an earlier payload's sms key.
        PhoneCodeFragment fragment = findFragment("VerifyPhoneNumberFragment");
        if(fragment == null)
            fragment = PhoneCodeFragment.newInstance(phoneNumber);

        final OnBoardingAction fAction = action;
        // Per-sheet callback: errors stay on the code screen instead of becoming a retry chat
        // message, while success still goes through the controller's onComplete to dismiss the
        // sheet and advance.
        OnBoardingRequestTask.OnBoardingCallback callback = new OnBoardingRequestTask.OnBoardingCallback() {
            @Override
            public void onError(Exception e, OnBoardingAction action, JsonElement payload) {
                if(host.isActive()) {
                    host.hideProgress();
                    final PhoneCodeFragment fragment = findFragment("VerifyPhoneNumberFragment");
                    if(fragment != null) {
                        fragment.hideProgress();
                        String msg;
                        // A null exception or an empty message falls back to the verify-code error
                        // string.
                        if(e != null && !TextUtils.isEmpty(e.getMessage()))
                            msg = e.getMessage();
                        else
                            msg = fragment.getString(ResourceIds2.verifyCodeError);

                        fragment.showError(msg);
                    }
                }
            }

            @Override
            public void onComplete(OnBoardingAction action, JsonElement payload, OnBoardingAction nextAction) {
                final PhoneCodeFragment fragment = findFragment("VerifyPhoneNumberFragment");
                if(fragment != null) {
                    fragment.hideProgress();
                }

                OnBoardingController.this.onComplete(action, payload, nextAction);
            }
        };

        // The listener is attached on every show, so a reused fragment reports to the newest
        // action and callback.
        fragment.setCodeListener(new VerifyCodeSubmitListener(this, fAction, callback));
        showFragment(fragment, "VerifyPhoneNumberFragment");
    }

    /*
        Fragments
     */
    private void showFragment(BaseDialogFragment fragment, String tag) {
        commitFragment(fragment, tag, true);
    }

    private void commitFragment(BaseDialogFragment fragment, String tag, boolean replace) {
        currentFragmentTag = tag;

        // The same enter and exit animations serve both forward and pop transitions.
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(AnimRes.fragmentIn, AnimRes.fragmentOut, AnimRes.fragmentIn, AnimRes.fragmentOut);
        // Replace swaps out the shown sheet. Add keeps it underneath, which is how the
        // forgot-password sheet stacks over the login sheet.
        if(replace)
            transaction.replace(IdRes.onBoardingFrame, fragment, tag);
        else
            transaction.add(IdRes.onBoardingFrame, fragment, tag);

        // Each back stack entry is named by its tag so dismissCurrentFragment can pop to it.
        // Allowing state loss keeps the commit from throwing after the activity has saved its
        // state.
        transaction.addToBackStack(tag).commitAllowingStateLoss();
    }

    protected void setOverlayVisible(final boolean visible) {
        // Without a background there is nothing to fade, so only the visibility change below
        // applies.
        if(contentFrame.getBackground() != null) {
            BaseApplication app = BaseApplication.getInstance();
            int start = ContextCompat.getColor(app, visible ? android.R.color.transparent : ColorRes.onBoardingOverlay);
            int end = ContextCompat.getColor(app, visible ? ColorRes.onBoardingOverlay : android.R.color.transparent);
            // Interpolates ARGB values over 300 ms between transparent and the overlay colour, in
            // the requested direction, and writes each frame's value into the frame background.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), start, end);
            colorAnimation.setDuration(300);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    contentFrame.setBackgroundColor((int)animator.getAnimatedValue());
                }

            });

            colorAnimation.start();
        }

        // Showing makes the frame visible; hiding only fades the colour and leaves the visibility
        // as it is.
        if(visible) {
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewrites the first element of the payload's agent array in place so its ids carry their
     * prefixes. For example, mls 123, agent 45 and mls-agent 9 become mls:123, a:45 and
     * mls:123.a:45. Values that already have a prefix are kept but still count as known ids for
     * the combined key. The method returns early when there is no agent key, the array is empty or
     * its first element is not an object.
     */
    private void normalizeAgentPayload(JsonElement payload) {
        if(!payload.getAsJsonObject().has("agent"))
            return;

        JsonArray agentArray = payload.getAsJsonObject().get("agent").getAsJsonArray();
        if(agentArray.size() == 0)
            return;

        if(!agentArray.get(0).isJsonObject())
            return;

        final JsonObject agentJson = agentArray.get(0).getAsJsonObject();
        String mlsId = null, agentId = null;
        if(agentJson.has("mls")) {
            JsonElement mls = agentJson.get("mls");
            if(mls.isJsonPrimitive()) {
                mlsId = mls.getAsString();
                if(!mlsId.startsWith("mls:")) {
                    mlsId = String.format("mls:%s", mlsId);
                    agentJson.add("mls", new JsonPrimitive(mlsId));
                }
            }
        }

        if(agentJson.has("agent")) {
            JsonElement agent = agentJson.get("agent");
            if(agent.isJsonPrimitive()) {
                agentId = agent.getAsString();
                if(!agentId.startsWith("a:")) {
                    agentId = String.format("a:%s", agentId);
                    agentJson.add("agent", new JsonPrimitive(agentId));
                }
            }
        }

        if(agentJson.has("mls-agent")) {
            JsonElement id = agentJson.get("mls-agent");
            if(id.isJsonPrimitive()) {
                String mlsAgentId = id.getAsString();
                // The combined id is rebuilt unless it already contains both prefixes. It is
                // rebuilt only when both parts were read as primitives above; otherwise it is left
                // untouched.
                if(!mlsAgentId.contains("a:") || !mlsAgentId.contains("mls:")) {
                    if(mlsId != null && agentId != null) {
                        mlsAgentId = String.format("%s.%s", mlsId, agentId);
                        agentJson.add("mls-agent", new JsonPrimitive(mlsAgentId));
                    }
                }
            }
        }
    }

    private void dismissCurrentFragment() {
        if(currentFragmentTag != null) {
            // Popping the back stack after state is saved would throw IllegalStateException, so
            // the fragment is removed directly in a transaction that allows state loss.
            if(fragmentManager.isStateSaved()) {
                Fragment f = fragmentManager.findFragmentByTag(currentFragmentTag);
                if(f != null) {
                    fragmentManager.beginTransaction()
                            .remove(f)
                            .commitAllowingStateLoss();
                }
            } else {
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE: the entry named by the tag
                // and every entry above it are popped.
                fragmentManager.popBackStack(currentFragmentTag, 1);
            }
            // The forgot-password sheet was added on top of the login sheet, so closing it leaves
            // login current and the overlay up. Closing any other sheet leaves nothing open and
            // fades the overlay.
            if("ForgotPassword".equals(currentFragmentTag))
                currentFragmentTag = "LoginFragment";
            else {
                currentFragmentTag = null;
                setOverlayVisible(false);
            }
        }
    }

    private void showAuthTypeChooser(OnBoardingAction action, JsonElement payload) {
        // Choosing a contact method starts over, so captured credentials and the phone number
        // saved by text input are dropped.
        username = null;
        password = null;

        SharedPreferences.Editor edit = BaseApplication.getPreferences().edit();
        edit.remove("requestPhone");
        edit.apply();

        final OnBoardingAction authAction = action;
        final JsonElement originalPayload = payload;
        ContactMethodDialogFragment fragment = findFragment(ContactMethodDialogFragment.TAG);
        if(fragment == null)
            fragment = ContactMethodDialogFragment.createDivider();

        fragment.setListener(new ContactMethodDialogFragment.OnContactMethodSelectedListener() {
            @Override
            public void onMethodSelected(String method) {
                if(host.isActive()) {
                    // A null method sends the original payload with clearProgress false. A chosen
                    // method is sent as a string primitive with clearProgress true.
                    JsonElement json = originalPayload;
                    if(method != null)
                        json = new JsonPrimitive(method);

                    dispatchEvent((OnBoardingEventHandler) authAction, json, null, method != null);
                }
            }
        });
        showFragment(fragment, ContactMethodDialogFragment.TAG);
    }

    private void showConfirmPhone(OnBoardingAction action, JsonElement payload) {
        ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");
        if(fragment == null) {
            // Only a newly built fragment is seeded from an object payload; a reused one keeps its
            // own state.
            if(payload != null && payload.isJsonObject())
                fragment = ConfirmPhoneNumberFragment.newInstance(payload.getAsJsonObject());
            else
                fragment = ConfirmPhoneNumberFragment.newInstance();
        }

        final OnBoardingAction fAction = action;
        OnBoardingRequestTask.OnBoardingCallback callback = new OnBoardingRequestTask.OnBoardingCallback() {
            @Override
            public void onError(Exception e, OnBoardingAction action, JsonElement payload) {
                if(host.isActive()) {
                    host.hideProgress();
                    final ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");
                    if(fragment != null) {
                        fragment.hideProgress();
                        String msg;
                        // Null or empty exception messages fall back to the confirm-phone error
                        // string.
                        if(e != null && !TextUtils.isEmpty(e.getMessage()))
                            msg = e.getMessage();
                        else
                            msg = fragment.getString(ResourceIds2.confirmPhoneError);

                        fragment.showError(msg);
                    }
                }
            }

            @Override
            public void onComplete(OnBoardingAction action, JsonElement payload, OnBoardingAction nextAction) {
                final ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");
                if(fragment != null) {
                    fragment.hideProgress();
                }

                OnBoardingController.this.onComplete(action, payload, nextAction);
            }
        };

        fragment.setPhoneCallback(new ConfirmPhoneSubmitListener(this, fAction, callback));
        showFragment(fragment, ConfirmPhoneNumberFragment.TAG);
    }

    private void showCreateAccount(OnBoardingAction action, JsonElement payload) {
        // The tag is shared with the MLS login sheet, which may still be registered under it.
        Fragment shown = findFragment("MlsAccountFragment");
        SignUpFragment fragment = shown instanceof SignUpFragment ? (SignUpFragment) shown : null;
        if(fragment == null) {
            if(payload != null && payload.isJsonObject())
                fragment = SignUpFragment.newInstance(payload.getAsJsonObject());
            else
                fragment = SignUpFragment.newInstance();
        }

        final OnBoardingAction fAction = action;
        OnBoardingRequestTask.OnBoardingCallback callback = new OnBoardingRequestTask.OnBoardingCallback() {
            @Override
            public void onError(Exception e, OnBoardingAction action, JsonElement payload) {
                if(host.isActive()) {
                    host.hideProgress();
                    final SignUpFragment fragment = findFragment("MlsAccountFragment");
                    if(fragment != null) {
                        fragment.hideProgress();
                        String msg;
                        // Same fallback rule, using the create-account error string.
                        if(e != null && !TextUtils.isEmpty(e.getMessage()))
                            msg = e.getMessage();
                        else
                            msg = fragment.getString(ResourceIds2.createAccountError);

                        fragment.showError(msg);
                    }
                }
            }

            @Override
            public void onComplete(OnBoardingAction action, JsonElement payload, OnBoardingAction nextAction) {
                final SignUpFragment fragment = findFragment("MlsAccountFragment");
                if(fragment != null) {
                    fragment.hideProgress();
                }

                OnBoardingController.this.onComplete(action, payload, nextAction);
            }
        };

        fragment.setSignUpListener(new CreateProfileSubmitListener(this, fAction, callback));
        showFragment(fragment, "MlsAccountFragment");
    }

    /**
     * Posts the message as a bot chat line, or the generic error when it is null or empty, and
     * offers one retry button bound to the failed action. A click clears the row, echoes the
     * button text as the user's reply, and dispatches the button itself with the original payload
     * and no listener. What follows is therefore handled by processAction, and by startRequest
     * with the controller as callback.
     */
    void showRetryError(OnBoardingAction action, JsonElement payload, String message) {
        final Resources r = BaseApplication.getAppResources();
        showErrorMessage(message);

        List<ChatButton> buttons = new ArrayList<>();
        buttons.add(new ChatButton(r.getString(ResourceIds2.retry), action));

        buttonContainer.setButtons(buttons, new ChatButtonContainer.ButtonClickListener() {
            @Override
            public void onButtonClick(ChatButton button) {
                buttonContainer.clearButtons();
                inputListener.onSubmit(button.getText(), false);
                dispatchEvent(button, payload, null, true);
            }
        });
        // The row is hidden now and revealed after 350 ms, the same delay given to the error
        // message, so the button appears together with it.
        buttonContainer.hideButtons();
        buttonContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                buttonContainer.showButtons();
            }
        }, 350);
    }

    /**
     * Unlike showRetryError, the button carries no action. A click repeats the exact dispatch that
     * failed, with its handler, payload, listener and progress flag, and the message is always the
     * generic error.
     */
    void showRetryButton(final OnBoardingEventHandler action, final JsonElement payload, final OnBoardingAction.ActionListener callback, final boolean clearProgress) {
        final Resources r = BaseApplication.getAppResources();
        showErrorMessage(null);

        List<ChatButton> buttons = new ArrayList<>();
        buttons.add(new ChatButton(r.getString(ResourceIds2.retry)));

        buttonContainer.setButtons(buttons, new ChatButtonContainer.ButtonClickListener() {
            @Override
            public void onButtonClick(ChatButton button) {
                buttonContainer.clearButtons();
                inputListener.onSubmit(button.getText(), false);
                dispatchEvent(action, payload, callback, clearProgress);
            }
        });
        buttonContainer.hideButtons();
        buttonContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                buttonContainer.showButtons();
            }
        }, 350);
    }

    void showErrorMessage(String message) {
        // Any open sheet is closed first so the chat line is visible.
        dismissCurrentFragment();

        Resources r = BaseApplication.getAppResources();
        // Each error becomes a bot message with a random UUID id and the current time.
        ChatMessage msg = new ChatMessage(ChatService.getBotUser(), TextUtils.isEmpty(message) ? r.getString(ResourceIds2.genericError) : message,
                UUID.randomUUID().toString(), new Date());
        host.addMessage(msg, 350);
    }

    void showForgotPassword() {
        BaseDialogFragment fragment;
        fragment = findFragment("ForgotPassword");

        if(fragment == null)
            fragment = ResetPasswordFragment.newInstance(true);

        // Added on top of the current sheet instead of replacing it. dismissCurrentFragment relies
        // on this when it falls back to the login tag.
        commitFragment(fragment, "ForgotPassword", false);
    }

    void showLogin(OnBoardingAction action, JsonElement payload) {
        LoginWithOptionsFragment fragment;
        // A new fragment is built from the raw payload on every call; unlike the other sheets,
        // nothing is reused.
        fragment = LoginWithOptionsFragment.newInstance(payload);

        OnBoardingRequestTask.OnBoardingCallback callback = new OnBoardingRequestTask.OnBoardingCallback() {
            @Override
            public void onError(Exception e, OnBoardingAction action, JsonElement payload) {
                if(host.isActive()) {
                    host.hideProgress();
                    final LoginWithOptionsFragment fragment = findFragment("LoginFragment");
                    if(fragment != null) {
                        fragment.hideProgress();
                        fragment.showError(e.getMessage());
                    }
                }
            }

            @Override
            public void onComplete(OnBoardingAction action, JsonElement payload, OnBoardingAction nextAction) {
                LoginWithOptionsFragment fragment = findFragment("LoginFragment");
                if(fragment != null) {
                    fragment.hideProgress();
                }

                OnBoardingController.this.onComplete(action, payload, nextAction);
                // The login event is tracked only after onComplete has dismissed the sheet and
                // scheduled any next action.
                HsAnalytics.trackEvent("onboarding", "log in");
            }
        };

        fragment.setLoginCallback(new LoginSubmitListener(this, action, callback));
        fragment.setLoginListener(new LoginFragment.LoginListener() {
            @Override
            public void onForgotPassword() {
                if(host.isActive())
                    showForgotPassword();
            }

            @Override
            public void onNoChat(OnBoardingAction action) {}

            @Override
            public void onLoginSuccess() {}
        });
        showFragment(fragment, "LoginFragment");
    }

    void showMlsCredentials(final OnBoardingAction action, JsonElement payload) {
        JsonObject json = null;
        if(payload != null && payload.isJsonObject())
            json = payload.getAsJsonObject();

        // The session manager is prepared before the credential sheet appears; a session starts
        // only once onLogin delivers a token.
        SessionManager.prepare();

        LoginFragment3 fragment = LoginFragment3.newInstance(json);
        fragment.setLoginListener(new LoginFragment3.LoginListener() {
            @Override
            public void onLogin(String agent, String auth) {
                if(host.isActive()) {
                    LoginFragment3 fragment = findFragment("MlsAccountFragment");
                    if(fragment != null) {
                        fragment.hideProgress();
                    }

                    // The returned token is stored in a fresh session. Fingerprint login is turned
                    // on and saved when the device runs API 23 or later and a fingerprint is
                    // available.
                    SessionManager.startSession();
                    SessionManager.getInstance().setAuthToken(auth);

                    if(Build.VERSION.SDK_INT >= 23) {
                        if(FingerprintHelper.isAvailable()) {
                            SessionManager.enableFingerprint();
                            SessionManager.saveFingerprint();
                        }
                    }

                    // The action receives a new object holding the agent and auth strings, not the
                    // sheet's original payload.
                    JsonObject json = new JsonObject();
                    json.add("agent", new JsonPrimitive(agent));
                    json.add("auth", new JsonPrimitive(auth));

                    dispatchEvent((OnBoardingEventHandler) action, json, null, true);
                    HsAnalytics.trackEvent("onboarding", "log in mls");
                }
            }
        });
        showFragment(fragment, "MlsAccountFragment");
    }

    void showChooseMls(final OnBoardingAction action) {
        ShowTitleFragment fragment;
        fragment = findFragment("SelectMlsFragment");
        if(fragment == null)
            fragment = ShowTitleFragment.newInstance(true);

        fragment.setOnMlsSelectedListener(new MlsListFragment.OnMlsSelectedListener() {
            @Override
            public void onMlsSelected(MLS mls) {
                ShowTitleFragment titleFragment = findFragment("SelectMlsFragment");
                if(titleFragment != null)
                    titleFragment.hideProgress();

                HsAnalytics.trackEvent("onboarding", "choose mls", mls.getName());
                if(host.isActive()) {
                    // The MLS id is sent as a string primitive, so id 12 becomes "12".
                    JsonElement json = new JsonPrimitive(String.valueOf(mls.getId()));
                    dispatchEvent((OnBoardingEventHandler) action, json, null, true);
                }
            }
        });
        showFragment(fragment, "SelectMlsFragment");
    }

    void showBrokerLogin(final OnBoardingAction action, final JsonElement payload) {
        AccountEventFragment fragment;
        AccountEvent accountEvent = new AccountEvent(2, 0);
        fragment = AccountEventFragment.newInstance(accountEvent);
        // Shown through FragmentNavigator rather than commitFragment, so currentFragmentTag and
        // the overlay are not touched for this sheet.
        FragmentNavigator.show(fragmentManager, fragment);
    }

    public void showButtons() {
        buttonContainer.setVisibility(View.VISIBLE);
    }

    /*
        Actions
     */
    void processAction(final OnBoardingAction action, final JsonElement payload, final OnBoardingAction.ActionListener callback, boolean clearProgress) {

        if(clearProgress)
            host.onActionStarting(action, payload);

        switch (action.getType()) {
            case ACTION_SHEET:
                // Any open sheet is closed and the button row hidden even when the host is
                // inactive; the new sheet is shown only while active.
                dismissCurrentFragment();
                buttonContainer.hideButtons();

                final OnBoardingActionSheet chatAction = (OnBoardingActionSheet) action;

                if(host.isActive()) {
                    // The broker login sheet is the only one shown without the dark overlay.
                    if(contentFrame != null && chatAction.getSheetType() != OnBoardingActionSheet.ActionSheetType.BROKER_LOGIN)
                        setOverlayVisible(true);
                    switch (chatAction.getSheetType()) {
                        case BROKER_LOGIN:
                            showBrokerLogin(action, payload);
                            break;
                        case CHOOSE_MLS:
                            showChooseMls(action);
                            break;
                        case CONFIRM:
                            showConfirmPhone(action, payload);
                            break;
                        case CREATE_ACCOUNT:
                            showCreateAccount(action, payload);
                            break;
                        case LOGIN:
                            showLogin(action, payload);
                            break;
                        case MLS_CREDENTIALS:
                            showMlsCredentials(action, payload);
                            break;
                        case VERIFY:
                            showVerifyPhoneNumber(action);
                            break;
                    }
                }

                break;
            case BUTTON:
                // Button type 0 here versus 1 in the STACKED_BUTTONS case is the only difference
                // between the two branches.
                buttonContainer.setButtonType(0);
                final OnBoardingButtons buttonAction = (OnBoardingButtons) action;
                buttonContainer.setButtons(buttonAction.getButtons(), new ChatButtonContainer.ButtonClickListener() {
                    @Override
                    public void onButtonClick(ChatButton button) {
                        // A click echoes the button text as the user's message, then dispatches
                        // the button as the next event handler with the original payload and
                        // listener.
                        buttonContainer.hideButtons();
                        inputListener.onSubmit(button.getText(), false);
                        dispatchEvent(button, payload, callback, true);
                    }
                });
                break;
            case CHOOSE_AUTH_TYPE:
                if(host.isActive()) {
                    dismissCurrentFragment();
                    if(contentFrame != null)
                        setOverlayVisible(true);
                    showAuthTypeChooser(action, payload);
                }
                break;
            case MESSAGE:
                final OnBoardingMessage message = (OnBoardingMessage) action;
                message.setSentTime(new Date());

                // Longer messages hold the next step longer: 150 characters give 1000 + 350 = 1350
                // ms, and 80 give 400 + 350 = 750 ms. The message is added with this delay, and
                // the message itself is dispatched after the same delay, so the next step follows
                // it.
                int delay = message.getCharacterCount() > 100 ? 1000 : 400;
                delay += 350;
                host.addMessageDelayed((ChatMessage) action, delay);
                buttonContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(message, payload, callback, true);
                    }
                }, delay);
                break;
            case REQUEST:
                // The given callback is ignored; the controller itself handles this request's
                // result.
                startRequest(action, payload, this);
                break;
            case USER_INPUT:
                showUserInput(action);
                break;
            case STACKED_BUTTONS:
                buttonContainer.setButtonType(1);
                final OnBoardingStackedButtons stackedButtons = (OnBoardingStackedButtons) action;
                buttonContainer.setButtons(stackedButtons.getButtons(), new ChatButtonContainer.ButtonClickListener() {
                    @Override
                    public void onButtonClick(ChatButton button) {
                        buttonContainer.hideButtons();
                        inputListener.onSubmit(button.getText(), false);
                        dispatchEvent(button, payload, callback, true);
                    }
                });

                break;
            case TERMINATOR:
                // Ends onboarding by handing the captured email and password to the host.
                host.onTerminate(username, password);
                break;
            case WAIT_FOR_FIRST_LAUNCH_DETAILS:
                host.showProgress();
                // Only one wait is scheduled at a time; a newer wait replaces the older timer.
                if(waitRunnable != null) {
                    buttonContainer.removeCallbacks(waitRunnable);
                }

                // When it fires, the timer clears itself and, if the host is active, hides
                // progress and dispatches the wait action with its payload and callback.
                waitRunnable = new Runnable() {
                    @Override
                    public void run() {
                        waitRunnable = null;
                        if(host.isActive()) {
                            host.hideProgress();
                            dispatchEvent((OnBoardingEventHandler) action, payload, callback, true);
                        }
                    }
                };
                OnBoardingWaitForFirstLaunch waitAction = (OnBoardingWaitForFirstLaunch) action;
                // The delay is given in seconds and converted to milliseconds, so 3 becomes 3000.
                buttonContainer.postDelayed(waitRunnable, TimeUnit.SECONDS.toMillis(waitAction.getDelaySeconds()));
                break;
        }
    }

    @Override
    public void handleAction(OnBoardingAction action, JsonElement payload, boolean clearProgress) {
        processAction(action, payload, null, clearProgress);
    }

    @Override
    public void onError(Exception e, OnBoardingAction action, JsonElement payload) {
        if(host.isActive()) {
            String msg = e instanceof NoNetworkException ? e.getMessage() : null;
            showRetryError(action, payload, msg);
        }
    }

    @Override
    public void onComplete(OnBoardingAction action, final JsonElement payload, final OnBoardingAction nextAction) {
        if(host.isActive()) {
            if(nextAction == null || !nextAction.getType().equals(OnBoardingAction.ActionType.REQUEST))
                host.hideProgress();

            dismissCurrentFragment();

            if(nextAction == null && action != null && action.getType().equals(OnBoardingAction.ActionType.REQUEST))
                dispatchEvent((OnBoardingEventHandler)action, payload, this, false);

            if(nextAction != null) {
                buttonContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        evaluateSafely(nextAction, payload);
                    }
                }, 350);
            }
        }
    }

    public int getFrameVisibility() {
        // A missing frame reports GONE, which keeps handleBackPressed out of the sheet branch.
        return contentFrame != null ? contentFrame.getVisibility() : View.GONE;
    }

    /*
        Helpers
     */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T findFragment(String tag) {
        if(fragmentManager != null)
            return (T) fragmentManager.findFragmentByTag(tag);

        return null;
    }

    /**
     * Delivers a payload to an event handler. A request handler receives the listener unchanged.
     * Other handlers get a wrapper: request actions they produce go to the listener, or to
     * handleAction when there is none, and all other actions go to processAction with the same
     * listener. This keeps a screen's listener attached across intermediate non-request steps.
     */
    void dispatchEvent(final OnBoardingEventHandler onBoardingEventHandler, final JsonElement payload, final OnBoardingAction.ActionListener listener, final boolean clearProgress) {
        try {
            if(onBoardingEventHandler instanceof OnBoardingRequest)
                onBoardingEventHandler.onEvent(payload, listener, clearProgress);
            else {
                onBoardingEventHandler.onEvent(payload, new OnBoardingAction.ActionListener() {
                    @Override
                    public void handleAction(OnBoardingAction action, JsonElement payload, boolean clearProgress) {
                        if(action instanceof OnBoardingRequest) {
                            if(listener != null)
                                listener.handleAction(action, payload, clearProgress);
                            else
                                OnBoardingController.this.handleAction(action, payload, clearProgress);
                        } else {
                            processAction(action, payload, listener, clearProgress);
                        }
                    }
                }, clearProgress);
            }
        } catch (ChatPermissionException e) {
            // When onboarding must restart, a retry error offers a fresh request with an empty
            // object payload. Otherwise a retry button repeats this exact dispatch.
            if(e.shouldRestartOnBoarding()) {
                Resources r = BaseApplication.getAppResources();
                showRetryError(new OnBoardingRequest(), new JsonObject(), r.getString(ResourceIds2.restartOnBoarding));
            } else {
                e.printStackTrace();
                showRetryButton(onBoardingEventHandler, payload, listener, clearProgress);
            }
        }
    }

    /**
     * Evaluates the action with this controller as listener. A permission failure is passed to the
     * host with the action, value and permissions it was raised for.
     */
    void evaluateSafely(OnBoardingAction action, JsonElement payload) {
        try {
            action.evaluate(payload, this);
        } catch (ChatPermissionException e) {
            host.onPermissionDenied(e.getCurrentAction(), e.getCurrentValue(), e.getPermissions());
        }
    }

    /**
     * Skips the remaining wait: the timer is removed from the queue and run at once, which clears
     * waitRunnable and dispatches the wait action if the host is active.
     */
    public void cancelPendingWait() {
        if(waitRunnable != null) {
            buttonContainer.removeCallbacks(waitRunnable);
            waitRunnable.run();
        }
    }

    public boolean handleBackPressed(OnBoardingAction action) {
        // A skippable input answers with an empty string and no progress clearing, restoring the
        // button row and hiding the text field. A required input declines the back press.
        if(action != null && action instanceof OnBoardingUserInput) {
            OnBoardingUserInput input = (OnBoardingUserInput) action;
            if(input.isSkippable()) {
                buttonContainer.setVisibility(View.VISIBLE);
                host.getInputView().setVisibility(View.GONE);
                dispatchEvent((OnBoardingEventHandler) action, new JsonPrimitive(""), null, false);
                return true;
            } else {
                return false;
            }
        } else if(getFrameVisibility() == View.VISIBLE && currentFragmentTag != null) {
            switch (currentFragmentTag) {
                case "VerifyPhoneNumberFragment":
                    HsAnalytics.trackEvent("onboarding", "cancel verification code");
                    break;
                case "ConfirmPhoneNumberFragment":
                    HsAnalytics.trackEvent("onboarding", "cancel phone number");
                    break;
                case "MlsAccountFragment":
                case "LoginFragment":
                    HsAnalytics.trackEvent("onboarding", "cancel login");
                    break;
                case "SelectMlsFragment":
                    HsAnalytics.trackEvent("onboarding", "cancel choose mls");
                    break;
            }

            BaseDialogFragment fragment = findFragment(currentFragmentTag);
            if(fragment != null && fragment.onBackPressed()) {
                return true;
            } else {
                dismissCurrentFragment();
                buttonContainer.showButtons();
                host.hideProgress();
                return true;
            }
        }

        return false;
    }

    public void saveState(Bundle outState) {
        // Only the three captured strings are kept; the phone number is stored under the key
        // smsNumber.
        outState.putString("smsNumber", phoneNumber);
        outState.putString("password", password);
        outState.putString("username", username);
    }

    public void restoreState(Bundle savedInstanceState) {
        // Keys missing from the bundle restore as null.
        phoneNumber = savedInstanceState.getString("smsNumber");
        password = savedInstanceState.getString("password");
        username = savedInstanceState.getString("username");
    }

    public void evaluateAction(OnBoardingAction action, JsonElement payload) {
        evaluateSafely(action, payload);
    }

    public void startRequest(OnBoardingAction action, JsonElement payload, OnBoardingRequestTask.OnBoardingCallback callback) {

        // Only keys that are present update the fields; absent keys keep earlier values, so
        // credentials from previous steps carry forward into later requests.
        if(payload != null && payload.isJsonObject()) {
            JsonObject json = payload.getAsJsonObject();
            if(json.has("sms"))
                phoneNumber = json.get("sms").getAsString();

            if(json.has("email"))
                username = json.get("email").getAsString();

            if(json.has("password"))
                password = json.get("password").getAsString();
        }

        // The previous task is cancelled so that only one request is in flight.
        if(requestTask != null)
            requestTask.cancel(true);

        if(callback == null)
            callback = this;

        // Runs only on JSON object payloads; normalizeAgentPayload requires it to be a JSON object.
        if(payload != null && payload.isJsonObject())
            normalizeAgentPayload(payload);

        // The task is built after normalization, so it sends the prefixed agent ids. Progress
        // shows until a callback hides it.
        requestTask = new OnBoardingRequestTask(callback, payload, action, username, password);
        requestTask.execute();
        host.showProgress();
    }

    void showUserInput(final OnBoardingAction action) {
        // Swaps the button row for the text field, configured from the input action, and raises
        // the keyboard.
        final OnBoardingUserInput input = (OnBoardingUserInput) action;
        dismissCurrentFragment();
        buttonContainer.hideButtons();
        buttonContainer.setVisibility(View.GONE);
        final ChatEditText editText = host.getInputView();
        editText.setVisibility(View.VISIBLE);
        editText.configureInput(input.getInputType(), input.getInputOptions());
        editText.setValidation(input.getValidation());
        editText.setHint(input.getHint());
        editText.reset();

        editText.setChatEditTextListener(new ChatEditText.ChatEditTextListener() {
            @Override
            public void onSubmit(CharSequence text, boolean isSpecial) {
                if(editText.isValid()) {
                    String s = text.toString();
                    // A phone number is normalized, logged and stored as requestPhone. A
                    // four-digit string such as 1234 is only logged as a verification code.
                    if(PhoneActions.isPhoneNumber(s, true)) {
                        s = PhoneActions.normalize(s);
                        HsAnalytics.trackEvent("onboarding", "submit phone number");

                        SharedPreferences.Editor edit = BaseApplication.getPreferences().edit();
                        edit.putString("requestPhone", s);
                        edit.apply();
                    } else if(s.length() == 4 && TextUtils.isDigitsOnly(s)) {
                        HsAnalytics.trackEvent("onboarding", "submit verification code");
                    }
                    // The host receives the normalized text, but the event payload below is built
                    // from the raw text.
                    host.submitInput(s, isSpecial);
                    buttonContainer.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.GONE);
                    ViewUtils.setKeyboardVisible(editText.getContext(), editText, false, 0L);
                    JsonPrimitive json = new JsonPrimitive(text.toString());
                    dispatchEvent((OnBoardingEventHandler) action, json, null, true);
                } else {
                    showErrorMessage(editText.getContext().getString(ResourceIds2.invalidInput));
                }

            }

            @Override
            public void onDismiss() {
            }
        });

        KeyboardUtils.requestFocus(editText);
        ViewUtils.setKeyboardVisible(editText.getContext(), editText, true, 0L);
    }

    /**
     * Screen hosting the onboarding flow. isActive is checked before sheets, errors and queued
     * steps are shown, and the progress, message and input calls all come from this controller.
     */
    public interface OnBoardingHost {
        boolean isActive();
        void addMessageDelayed(ChatMessage message, int delay);
        void addMessage(ChatMessage message, int delay);
        void onActionStarting(OnBoardingAction action, JsonElement payload);
        void onPermissionDenied(OnBoardingAction currentAction, JsonElement value, String ... permissions);
        void onTerminate(String email, String password);
        void submitInput(CharSequence text, boolean isSpecial);
        void hideProgress();
        void showProgress();
        ChatEditText getInputView();
    }

}
