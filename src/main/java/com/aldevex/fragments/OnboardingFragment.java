/*
 * Runs an onboarding conversation inside a chat screen. OnBoardingController is built in
 * createContentView and calls back through OnBoardingHost to show bot messages, a shared progress
 * row and buttons. This fragment tracks the current and previous action, each with its JSON value.
 * onCreate seeds the current action from the arguments. onStart replays a previous button step and
 * evaluates the current action on the message list's first layout. Saved state carries these
 * fields across recreation. Account and agent events received between onStart and onStop trigger
 * registration, cancellation or an end to a pending wait. onTerminate finishes the activity,
 * logging in first when needed.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.auth.AuthUtils;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.adapters.MessageAdapter;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatProgressMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.onboarding.OnBoardingController;
import com.aldevex.chat.onboarding.tasks.LoginTask;
import com.aldevex.chat.push.PushNotificationManager;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.util.PermissionUtil;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatEditText;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class OnboardingFragment extends ChatFragment implements OnBoardingController.OnBoardingHost {

  public static final String FRAGMENT_TAG = OnboardingFragment.class.getSimpleName();

  OnBoardingController controller;
  /**
   * currentAction and currentValue describe the step being processed. lastAction and lastValue
   * hold the step before it: onActionStarting shifts them in, and onStart replays them when they
   * form a button step.
   */
  OnBoardingAction currentAction;
  OnBoardingAction lastAction;
  JsonElement currentValue;
  JsonElement lastValue;

  /**
   * Holds the action and value waiting on a permission result. They are set in onPermissionDenied,
   * evaluated again in onRequestPermissionsResult, and kept in saved state.
   */
  OnBoardingAction permissionAction;
  JsonElement permissionValue;

  /**
   * A null conversation becomes an empty ChatConversation, so the conversations argument is always
   * present. nextAction and nextValue are stored only when non-null, which onCreate detects with
   * containsKey. value must be JSON text, because onCreate parses it.
   */
  public static OnboardingFragment newInstance(ChatConversation conversations,
      boolean showRecentConvos, OnBoardingAction nextAction, String value) {
    OnboardingFragment fragment = new OnboardingFragment();
    ChatConversation cv = conversations != null ? conversations : new ChatConversation();
    Bundle args = new Bundle();
    args.putParcelable("conversations", cv);
    args.putBoolean("showRecentContacts", showRecentConvos);
    if (nextAction != null) {
      args.putParcelable("nextAction", nextAction);
    }
    if (value != null) {
      args.putString("nextValue", value);
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * @param status If true, that means the account is pending.
   */
  private void sendRegistrationRequest(boolean status) {
    if (status) {
      Timber.d("Account status is pending. User will need to manually login");
    }
    // Credentials come from preferences with empty-string defaults. The password is left out of
    // the payload when the mraPasswordNotRequired config flag is true.
    String email = BaseApplication.getPreferences().getString("username", "");
    String password = BaseApplication.getPreferences().getString("password", "");
    JsonObject json = new JsonObject();
    json.add("email", new JsonPrimitive(String.valueOf(email)));

    boolean mraPasswordNotRequired = AppConfig.getInstance().getBoolean("mraPasswordNotRequired");
    if (!mraPasswordNotRequired) {
      json.add("password", new JsonPrimitive(String.valueOf(password)));
    }
    // The nested transient object carries broker-registration-status set to true alongside the
    // credentials.
    JsonObject t = new JsonObject();
    t.addProperty("broker-registration-status", Boolean.TRUE);
    json.add("transient", t);

    controller.handleAction(new OnBoardingRequest(true), json, true);
  }

  private void registerPushDevice() {
    FcmRegisterDeviceTask.registerDevice(new FcmRegisterDeviceTask.ResultListener() {
      @Override
      public void onResult(FcmRegisterDeviceTask.Result result, String errorMsg) {
        // Only ERROR and SUCCESS are routed to PushNotificationManager; any other result does
        // nothing.
        switch (result) {
          case ERROR:
            PushNotificationManager.handleError();
            break;
          case SUCCESS:
            PushNotificationManager.handleSuccess();
            break;
        }
      }
    });
  }

  /**
   * Only a different action shifts current into last, so restarting the same action keeps the
   * older previous step. Example: with X current, starting A gives last=X, current=A; starting A
   * again changes nothing; starting B gives last=A, current=B.
   */
  @Override public void onActionStarting(OnBoardingAction action, JsonElement value) {
    if (!action.equals(currentAction)) {
      lastAction = currentAction;
      lastValue = currentValue;
      currentAction = action;
      currentValue = value;
    }
  }

  @Override public void showProgress () {
    // The progress placeholder is one shared instance, so this check keeps at most one progress
    // row in the list.
    if (!messageAdapter.containsMessage(ChatProgressMessage.getInstance()))  {
      messageAdapter.appendMessage(ChatProgressMessage.getInstance());
    }
  }

  /**
   * The progress row appears at once, and the message is posted after delay milliseconds.
   * showMessage then swaps the progress row for the message. Nothing happens before the view
   * exists.
   */
  @Override public void addMessageDelayed(final ChatMessage message, int delay) {
    if (getView() == null) return;
    messageList.postDelayed(new Runnable() {
      @Override public void run() {
        showMessage(message);
        currentConversation.addMessage(message);
      }
    }, delay);
    showProgress();
  }

  /**
   * If already logged in, the result is OK only when chatService is authenticated; the ChatService
   * singleton is then reset and the activity finishes. Otherwise LoginTask runs with the given
   * credentials. Success resets and finishes with OK, while failure posts a login_failed bot
   * message through the progress path. Push registration runs in every branch.
   */
  @Override public void onTerminate(final String user, final String pass) {
    if (AuthUtils.isLoggedIn()){
      registerPushDevice();
      if (chatService.isAuthenticated()) {
        getActivity().setResult(Activity.RESULT_OK);
      }
      else {
        getActivity().setResult(Activity.RESULT_CANCELED);
      }
      ChatService.getInstance().reset();
      getActivity().finish();
    }
    else {
      showProgress();
      new LoginTask(user, pass, new LoginTask.Callback() {
        @Override public void onLoginResult(boolean success) {
          registerPushDevice();
          hideProgress();
          // The callback can arrive after the fragment has left its activity, so the activity is
          // checked before it is used.
          if (getActivity() != null) {
            if (success) {
              ChatService.getInstance().reset();
              getActivity().setResult(Activity.RESULT_OK);
              getActivity().finish();
            } else {
              ChatMessage m = new ChatMessage(ChatService.getBotUser(),
                  getString(R.string.login_failed), UUID.randomUUID().toString());
              addMessageDelayed(m, 0);
            }
          }
        }
      }).execute();
    }
  }

  @Override protected MessageAdapter createMessageAdapter(Context context) {
    return new MessageAdapter(context, currentConversation, true, this);
  }

  @Override protected LinearLayoutManager createLayoutManager(Context context) {
    return new AutoScrollLayoutManager(context, true);
  }

  /**
   * Works like addMessageDelayed but adds no progress row first. An existing progress row is still
   * replaced by showMessage.
   */
  @Override public void addMessage(final ChatMessage message, int delay) {
    if (getView() == null) return; // make sure view is created
    messageList.postDelayed(new Runnable() {
      @Override public void run() {
        showMessage(message);
        currentConversation.addMessage(message);
      }
    }, delay);
  }

  @Override protected void addPropertyDraftToConversation() {}

  @Override public boolean isActive() {
    return getView() != null;
  }

  /**
   * The text is only added locally, as an outgoing message from the current user, to both the
   * conversation and the adapter. The input is then cleared and the list scrolled to the end.
   */
  @Override public void submitInput(CharSequence message, boolean eventType) {
    messageInput.setText("");
    ChatMessage outMessage = new ChatMessage(chatService.getCurrentUser(), message.toString(), "", null, new Date(), null);
    currentConversation.addMessage(outMessage);
    messageAdapter.appendMessage(outMessage);
    scrollToLatest();
  }

  /** A tapped answer shows as the user's message; the onboarding sends no chat message. */
  @Override public void onSubmit(CharSequence message, boolean isSpecial) {
    submitInput(message, isSpecial);
  }

  /**
   * The action and value are stored so the permission callback can evaluate them again. The
   * request uses request code 0.
   */
  @Override public void onPermissionDenied(OnBoardingAction action, JsonElement value, String ... perms) {
    permissionAction = action;
    permissionValue = value;
    PermissionUtil.requestPermissions(this, getStringOrNull(R.string.permission_rationale), 0, perms);
  }

  @Override public ChatEditText getInputView() {
    return messageInput;
  }

  @Override public void hideProgress() {
    messageAdapter.removeMessage(ChatProgressMessage.getInstance());
  }

  void showMessage(ChatMessage message) {
    // Replacing the placeholder puts the message where the progress row was, so a row shown by
    // addMessageDelayed turns into the message instead of staying below it.
    if (messageAdapter.containsMessage(ChatProgressMessage.getInstance()))  {
      messageAdapter.replaceMessage(ChatProgressMessage.getInstance(), message);
    }
    else {
      messageAdapter.appendMessage(message);
    }
  }

  @Override public void onMessageClicked(View view, int position) {}

  @Override protected String getAnalyticsScreenName() {
    return "onboarding";
  }

  @Override protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    // The controller needs rootView, so it is only created when the super view exists. contactBar
    // and messageInput must already be set by that super call.
    rootView = super.createContentView(inflater, container, savedInstanceState);

    if (rootView != null) {
      controller = new OnBoardingController(rootView, getActivity(), this, this);
      View progressView = rootView.findViewById(R.id.progress);
      if (progressView != null) {
        progressView.setVisibility(View.VISIBLE);
      }
      // Hide UI elements that are not required in onboarding scenario
      contactBar.setVisibility(View.GONE);
      messageInput.setVisibility(View.GONE);
      // Show buttons
      controller.showButtons();
    }
    return rootView;
  }

  /**
   * Delegates to the controller with the current action and returns its answer. The scroll is
   * posted so it runs after the view's pending updates. Returns false before a controller exists.
   */
  @Override public boolean onBackPressed() {
    if (controller != null) {
      boolean r = controller.handleBackPressed(currentAction);
      if (getView() != null) {
        getView().post(new Runnable() {
          @Override public void run() {
            scrollToLatest();
          }
        });
      }
      return r;
    }
    return false;
  }

  /**
   * Missing arguments fall back to a new OnBoardingRequest and an empty JSON object, so
   * currentValue and lastValue are never null here; onSaveInstanceState calls toString on both.
   * getArguments must be non-null, which newInstance ensures.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arguments may have a next action to process
    if (getArguments().containsKey("nextAction")) {
      currentAction = getArguments().getParcelable("nextAction");
    }
    else {
      currentAction = new OnBoardingRequest();
    }
    if (getArguments().containsKey("nextValue")) {
      String v = getArguments().getString("nextValue");
      currentValue = new JsonParser().parse(v);
    }
    else {
      currentValue = new JsonObject();
    }
    lastValue = new JsonObject();
  }

  /**
   * Only action code 2 is handled. Status 1 sends the registration request, with the event's
   * declined flag as the pending flag. Any other status cancels and finishes the activity.
   */
  public void onEvent(AccountEvent event) {
    if (event.getAction() == 2) {
      if (event.getStatus() == 1) {
        sendRegistrationRequest(event.isDeclined());
      }
      else {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
      }
    }
  }

  @Override public void onStart() {
    super.onStart();
    EventBusManager.register(this);

    // The listener removes itself after its first call, so the replay and evaluation run once for
    // each onStart.
    messageList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        // Don't process anything if there is an active visible frame
        if (controller.getFrameVisibility() != View.VISIBLE) {
          try {
            if (currentAction != null) {
              // Replay the last button step before processing the current action
              if (lastAction != null && lastAction.getType() == OnBoardingAction.ActionType.BUTTON) {
                controller.handleAction(lastAction, lastValue, false);
              }
              currentAction.evaluate(currentValue, controller);
            }
          }
          catch (ChatPermissionException e) {
            // If evaluation throws ChatPermissionException, the same action and value go to
            // handleAction with the flag true instead.
            controller.handleAction(currentAction, currentValue, true);
          }
          scrollToLatest();
        }
        messageList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
  }

  @Override public void onStop() {
    super.onStop();
    EventBusManager.unregister(this);
  }

  /**
   * grantResults is not inspected here; the stored permission action is evaluated again through
   * the controller whatever was granted.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (controller != null) {
      controller.evaluateAction(permissionAction, permissionValue);
    }
  }

  /**
   * Each field is restored only if its key exists, and values saved as JSON text are parsed back.
   * Controller state is restored only when the controller already exists.
   */
  @Override public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("lastAction")) {
        lastAction = savedInstanceState.getParcelable("lastAction");
      }
      if (savedInstanceState.containsKey("currentAction")) {
        currentAction = savedInstanceState.getParcelable("currentAction");
      }
      if (savedInstanceState.containsKey("currentValue")) {
        currentValue = new JsonParser().parse(savedInstanceState.getString("currentValue"));
      }
      if (savedInstanceState.containsKey("lastValue")) {
        lastValue = new JsonParser().parse(savedInstanceState.getString("lastValue"));
      }
      if (savedInstanceState.containsKey("permissionAction")) {
        permissionAction = savedInstanceState.getParcelable("permissionAction");
      }
      if (savedInstanceState.containsKey("permissionValue")) {
        permissionValue = new JsonParser().parse(savedInstanceState.getString("permissionValue"));
      }
      if (controller != null) {
        controller.restoreState(savedInstanceState);
      }
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // This dereferences controller without a check, so it requires createContentView to have built
    // it.
    outState.putInt("actionSheetVisibility", controller.getFrameVisibility());

    // Button actions have their buttons reset before being parceled. Both values are stored as
    // JSON strings that onViewStateRestored parses again.
    resetButtons(currentAction);
    outState.putParcelable("currentAction", currentAction);
    resetButtons(lastAction);
    outState.putParcelable("lastAction", lastAction);
    outState.putString("currentValue", currentValue.toString());
    outState.putString("lastValue", lastValue.toString());

    if (permissionAction != null) {
      outState.putParcelable("permissionAction", permissionAction);
    }
    if (permissionValue != null) {
      outState.putString("permissionValue", permissionValue.toString());
    }
    // Let controller save its own state
    if (controller != null) {
      controller.saveState(outState);
    }
  }

  /**
   * Only BUTTON-type actions are cast to OnBoardingButtons; null and other types are ignored.
   */
  void resetButtons(OnBoardingAction action) {
    if (action != null && action.getType() == OnBoardingAction.ActionType.BUTTON) {
      List<ChatButton> buttons = ((OnBoardingButtons)action).getButtons();
      if (buttons != null) {
        for (ChatButton b : buttons) {
          b.reset();
        }
      }
    }
  }

  /**
   * Branded agent events cancel the controller's pending wait; other types are ignored.
   */
  public void onEvent(AgentEvent event) {
    if (event.getType() == AgentEvent.Type.BRANDED) {
      controller.cancelPendingWait();
    }
  }
}
