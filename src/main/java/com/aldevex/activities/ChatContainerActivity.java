/*
 * Hosts the chat screens in one activity, swapping fragments in a single content container and
 * tracking the visible screen in a ChatState value whose title labels the action bar. onCreate
 * picks the first screen from the launch intent extras: the share flow, a direct conversation, or
 * the conversation list. Handlers for list and contact events push forward screens through
 * showFragment, which records each on the back stack under the fragment class's simple name.
 * handleBackNavigation moves currentState back and pops that stack. A shared annotation held by
 * ChatService is saved and restored with instance state and cleared when the activity is
 * destroyed.
 */
package com.aldevex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.TransitionAnims;
import com.aldevex.IdRes;
import com.aldevex.ColorRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.TransitionRes;
import com.aldevex.config.AppConfig;
import com.aldevex.auth.AuthUtils;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatAccountChecker;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushNotificationManager;
import com.aldevex.events.ActionBarTitleEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.ChatFragment;
import com.aldevex.fragments.ContactListFragment;
import com.aldevex.fragments.ContactPhonesFragment;
import com.aldevex.fragments.ConversationListFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MessageSeenDialogFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.PermissionUtil;

import java.util.List;

public class ChatContainerActivity extends BaseActivity {

    /**
     * Each constant carries the action bar title shown while that screen is active; the
     * screen-changing methods pass it to setActionBarTitle after updating currentState.
     */
    private enum ChatState {

        Contacts("Find Contacts"),
        ContactDetails("Contact"),
        List("Messages"),
        Message("Message");

        final String title;

        ChatState(String title) {
            this.title = title;
        }
    }

    /**
     * Set to List in onCreate, moved forward by showContactPicker, showConversationFragment and
     * showContactDetails, and moved back by handleBackNavigation.
     */
    private ChatState currentState;

    /**
     * Read from the isShareThisApp extra in onCreate; while true, ConversationSelected events are
     * ignored and a ListLoaded event reopens the default screen.
     */
    private boolean shareThisApp;
    /**
     * True when launched straight into a conversation or in share mode; makes back from the
     * Message state finish the activity and routes a RESULT_OK for request 99 to
     * openConversationFromIntent.
     */
    private boolean openMessageFragment;

    /**
     * Set before the contacts permission request so that request is made at most once per activity
     * instance.
     */
    private boolean contactsPermissionRequested;

    /**
     * Returns true when it consumed the back press and false when the default handling should run.
     * The screens map back as ContactDetails to Contacts, Contacts to Message and Message to List.
     * From List the list fragment gets the first chance to handle it, otherwise the activity
     * finishes. When the state moved, the title is updated and the top back-stack entry is popped.
     */
    private boolean handleBackNavigation() {

        // Returns false after finishing, so onBackPressed still calls the superclass handler.
        if (currentState == ChatState.Message && openMessageFragment) {
            // Opened directly into a conversation: back press closes this activity
            if (!isFinishing()) { finish(); }
            return false;
        }

        boolean shouldUpdateFragmentContainer = false;

        switch (currentState) {
            case ContactDetails:
                currentState = ChatState.Contacts;
                shouldUpdateFragmentContainer = true;

                // Looked up by class simple name, the tag showFragment uses, so the contact list
                // can reapply its search when it shows again.
                ContactListFragment contactFrag = (ContactListFragment) getSupportFragmentManager().findFragmentByTag(ContactListFragment.class.getSimpleName());

                if (contactFrag != null) {
                    contactFrag.applySearchDelayed();
                }

              break;
            case Contacts:
                // Leaving the contact picker returns to the Message state.
                currentState = ChatState.Message;
                shouldUpdateFragmentContainer = true;

                break;
            case Message:
                currentState = ChatState.List;
                shouldUpdateFragmentContainer = true;

                // Before the chat screen is popped, the list fragment is flagged for its pending
                // initial setup.
                ConversationListFragment listFrag = (ConversationListFragment) getSupportFragmentManager().findFragmentByTag(ConversationListFragment.class.getSimpleName());
                if (listFrag != null) { listFrag.setPendingInitialSetup(true); }

                break;
            case List:
                ConversationListFragment fragment = (ConversationListFragment) getSupportFragmentManager().findFragmentByTag(ConversationListFragment.class.getSimpleName());
                if (fragment != null && fragment.onBackPressed()) {
                    // The list fragment handled the back press itself
                    return true;
                }

                // No fragment handled the press, so the activity closes;
                // shouldUpdateFragmentContainer stays false and the caller also runs the default
                // handling.
                if (!isFinishing()) { finish(); }

                break;
        }

        if (shouldUpdateFragmentContainer) {
            setActionBarTitle(currentState.title);

            // This otherwise empty transaction only carries the close transition;
            // popBackStackImmediate then removes the top entry synchronously before the method
            // returns.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.commit();
            getSupportFragmentManager().popBackStackImmediate();
        }
        return shouldUpdateFragmentContainer;
    }

    /**
     * Builds extras for launching this activity. selectedConversation is put only when non-null,
     * so the readers see it as absent otherwise; isPushNotification drives the analytics event in
     * onCreate. Example: createArgs(null, true) yields a bundle holding only
     * isPushNotification=true.
     */
    public static Bundle createArgs(String conversationId, boolean isFromPush) {
        Bundle bundle = new Bundle();
        if (conversationId != null) {
            bundle.putString("selectedConversation", conversationId);
        }
        bundle.putBoolean("isPushNotification", isFromPush);
        return bundle;
    }

    /**
     * Replaces the container's content and records a back-stack entry named after the fragment's
     * class, which handleBackNavigation and addParticipant later pop. Shared elements are attached
     * only on Lollipop and newer and only for a non-empty list; null means no shared-element
     * transition.
     */
    private void showFragment(Fragment newFragment, List<Pair<View, String>> sharedElements) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (sharedElements != null && sharedElements.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Check for shared elements
            for (Pair<View, String> view : sharedElements) {
                transaction.addSharedElement(view.first, view.second);
            }
        }

        transaction.replace(IdRes.contentContainer, newFragment
                , newFragment.getClass().getSimpleName())
                .addToBackStack(newFragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * With an existing list fragment and no selectedConversation extra, it only reloads. Otherwise
     * any existing list fragment is removed and a new one is built for the selected conversation
     * (or null). It is added to the container rather than replacing it, and any chat fragment is
     * hidden. Example: an intent carrying selectedConversation "abc" always rebuilds the list,
     * even when one exists.
     */
    private void showConversationList(Intent intent) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        String conversation = null;
        ConversationListFragment frag = (ConversationListFragment) fragmentManager.findFragmentByTag(ConversationListFragment.TAG);

        if (intent.getExtras() != null && intent.getExtras().containsKey("selectedConversation")) {
            conversation = intent.getExtras().getString("selectedConversation");
        }

        if (frag != null && conversation == null) {
            frag.reloadConversations();
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (frag != null) {
                transaction.remove(frag);
            }

            frag = ConversationListFragment.newInstance(conversation);

            // Add the list fragment, hide any chat fragments
            transaction.add(IdRes.contentContainer, frag, ConversationListFragment.TAG);

            ChatFragment chatFrag = (ChatFragment) fragmentManager.findFragmentByTag(ChatFragment.TAG);
            if (chatFrag != null) {
                transaction.hide(chatFrag);
            }

            transaction.commit();

            frag.reloadConversations();
        }
    }

    /**
     * checkInfo tells whether the account check already ran. On the first pass, an id containing
     * the onboarding marker triggers checkAccountInfo, which calls back here with checkInfo true
     * so the marker is not acted on again. The flag passed to showConversationFragment is true
     * only for a conversation that was found and is not a placeholder.
     */
    private void openConversationFromIntent(Intent intent, final boolean checkInfo) {
        final String selectedConversation = intent.getStringExtra("selectedConversation");
        if (ChatService.getInstance().getAccount() != null) {
            if (!checkInfo && selectedConversation != null && selectedConversation.contains("?onboarding-required=1")) {
                checkAccountInfo();
            }
            else {
                ChatConversation conversation = ChatService.getInstance().getConversation(selectedConversation);
                showConversationFragment(conversation, conversation != null && !conversation.isPlaceholderConversation());
            }
        }
        else {
            // No chat account yet: show a message after a short delay
            Handler handler = new Handler();
            // Without a chat account the not-ready dialog is posted 200 ms later on this thread's
            // looper instead of being shown during the current call.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    showMessageDialog(getString(ResourceIds2.chatNotReadyMessage), true);
                }
            }, 200);
        }
    }

    /**
     * Runs the account check off the main thread, with a progress dialog shown in onPreExecute and
     * dismissed in onPostExecute. An authentication error goes to ChatService.showAuthError. Any
     * other result, including other errors, reopens the conversation from the activity's current
     * intent with checkInfo true.
     */
    private void checkAccountInfo() {
        new AsyncTask<Void, Void, ChatResult<Boolean>>() {
            ProgressDialog progressDialog;

            @Override
            public ChatResult<Boolean> doInBackground(Void... voids) {
                return ChatAccountChecker.getInstance().checkAccount();
            }

            @Override
            public void onPostExecute(ChatResult<Boolean> result) {
                progressDialog.dismiss();

                if (result.hasError() && (result.getError() instanceof ChatAuthenticationException)) {
                    ChatAuthenticationException e = (ChatAuthenticationException) result.getError();
                    ChatService.showAuthError(ChatContainerActivity.this, e, true);
                }
                else {
                    openConversationFromIntent(getIntent(), true);
                }
            }

            @Override
            public void onPreExecute() {
                progressDialog = ProgressDialog.show(ChatContainerActivity.this, "", "Checking account info...");
            }
        }.execute();
    }

    /**
     * checkState is true from onCreate only when restoring, and it skips all work if a
     * ChatFragment came back under ChatFragment.TAG. If ChatService is not loaded the list is
     * shown from the current intent; otherwise an empty conversation screen opens through
     * showMessage(null).
     */
    private void showDefaultScreen(boolean checkState) {
        // Don't need to re-load anything when the chat fragment still exists
        if (checkState) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ChatFragment frag = (ChatFragment) fragmentManager.findFragmentByTag(ChatFragment.TAG);
            if (frag != null) {
                return;
            }
        }

        if (!ChatService.getInstance().isLoaded()) {
            showConversationList(getIntent());
        }
        else {
            showMessage(null);
        }
    }

    private void showContactPicker(ChatConversation conversation) {
        currentState = ChatState.Contacts;

        setActionBarTitle(currentState.title);
        ContactListFragment contactsFragment = ContactListFragment.newInstance(conversation);
        showFragment(contactsFragment, null);
    }

    private void showMessage(ChatConversation conversation) {
        showConversationFragment(conversation, false);
    }

    /**
     * Pushes a ChatFragment. A null or placeholder conversation counts as a draft. For a draft,
     * MessageSeenDialogFragment is shown only when no fragment with its TAG exists and
     * shouldShowNotice returns true, so it is never stacked twice.
     */
    private void showConversationFragment(ChatConversation conversation, boolean isNewConversation) {
        currentState = ChatState.Message;

        setActionBarTitle(currentState.title);
        showFragment(ChatFragment.newInstanceWithFlags(conversation, true, isNewConversation, shareThisApp), null);

        boolean isDraft = conversation == null || conversation.isPlaceholderConversation();

        // Show the info notice dialog for a draft conversation when it should be shown
        if (isDraft && !FragmentNavigator.hasFragment(getSupportFragmentManager(), MessageSeenDialogFragment.TAG) && MessageSeenDialogFragment.shouldShowNotice()) {
            MessageSeenDialogFragment noticeFragment = MessageSeenDialogFragment.newInstance();
            FragmentNavigator.show(getSupportFragmentManager(), noticeFragment);
        }
    }

    /**
     * Requests only when the event reports the list loaded and no request was made before; the
     * flag is set before the call, so a thrown PermissionDeniedException does not lead to a retry.
     * The rationale uses request code 3, which onRequestPermissionsResult answers by reloading the
     * list. In share mode it then opens the default screen without the restored-state check.
     */
    private void requestContactsPermission(boolean isListLoaded) {
        if (isListLoaded && !contactsPermissionRequested) {
            try {
                contactsPermissionRequested = true;
                PermissionUtil.request(Manifest.permission.READ_CONTACTS);
            }
            catch (PermissionDeniedException e) {
                PermissionUtil.show(this, getString(ResourceIds2.contactsPermissionRationale), 3, Manifest.permission.READ_CONTACTS);
            }
        }

        if (shareThisApp) {
            showDefaultScreen(false);
        }
    }

    /**
     * Pops back to the entry named after ChatFragment's class, along with every entry above it,
     * then reopens the conversation with the participant added. With a null conversation only the
     * pop happens.
     */
    private void addParticipant(ChatParticipant participant, ChatConversation conversation) {
        getSupportFragmentManager().popBackStack(ChatFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (conversation != null) {
            conversation.addParticipant(participant);
            showMessage(conversation);
        }
    }

    /**
     * On Lollipop and newer, the details fragment gets the inflated transition for shared-element
     * enter and return plus a fade on enter. The list fragment, if found by class simple name,
     * fades out. The event's shared elements are then handed to showFragment.
     */
    @SuppressLint("NewApi")
    private void showContactDetails(ChatParticipant contact, ChatConversation conversation, List<Pair<View, String>> sharedElements) {
        currentState = ChatState.ContactDetails;

        setActionBarTitle(currentState.title);
        Fragment contactFrag = ContactPhonesFragment.newInstance(contact, conversation);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // define the entering and exit transitions
            Transition changeTransform = TransitionInflater.from(this).
                    inflateTransition(TransitionRes.sharedElementTransition);

            // attach the Transitions to the fragment
            contactFrag.setSharedElementEnterTransition(changeTransform);
            contactFrag.setEnterTransition(new Fade());
            contactFrag.setSharedElementReturnTransition(changeTransform);

            ConversationListFragment list = (ConversationListFragment) getSupportFragmentManager().findFragmentByTag(ConversationListFragment.class.getSimpleName());
            if (list != null) {
                list.setExitTransition(new Fade());
            }
        }

        showFragment(contactFrag, sharedElements);
    }

    /**
     * Also clears any subtitle, such as one set by an ActionBarTitleEvent; does nothing without an
     * action bar.
     */
    private void setActionBarTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(null);
        }
    }

    /**
     * Called from onCreate after PushNotificationManager.initialize; finish does not stop
     * onCreate, so the rest of it still runs.
     */
    private void finishIfPushUnavailable() {
        if (!PushNotificationManager.isAvailable(this)) {
          finish();
        }
    }

    /**
     * Every finish, including those from back navigation, onCreate and onActivityResult, plays the
     * custom enter and exit animations.
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(TransitionAnims.enterAnim, TransitionAnims.exitAnim);
    }

    /**
     * Only request code 99 is handled, and a cancel finishes the activity. On OK, a direct open
     * reloads the conversation from the launch intent. Otherwise the Messages title is set and the
     * list is shown from an empty Intent, so no conversation is selected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 99) {
                finish();
            }
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 99) {
            if (openMessageFragment) {
              openConversationFromIntent(getIntent(), false);
            } else {
              onEventMainThread(new ActionBarTitleEvent(ResourceIds2.messagesTitle));
              showConversationList(new Intent());
            }
        }
    }

    /**
     * The default back behaviour runs whenever handleBackNavigation returns false, including the
     * cases where it has already called finish.
     */
    @Override
    public void onBackPressed() {
        if (!handleBackNavigation()) {
            super.onBackPressed();
        }
    }

    /**
     * Exits before setting a layout when the user is not logged in and the
     * mraChatOnBoardingRequired config flag is set. Share mode forces openMessageFragment and
     * shows the default screen. A direct open loads the conversation from the intent. Otherwise
     * the list is shown only on a fresh start, because the fragment manager restores its own
     * fragments.
     */
    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        if (!AuthUtils.isLoggedIn() && AppConfig.getInstance().getBoolean("mraChatOnBoardingRequired")) {
            finish();
            return;
        }
        setContentView(ResourceIds.chatContainerLayout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(ContextCompat.getColor(this, ColorRes.accent));
        }

        // Restore shared property if available
        if (savedBundle != null) {
            // Puts back the annotation saved in onSaveInstanceState, which onDestroy clears again.
            HomeAnnotation property = (HomeAnnotation) savedBundle.getParcelable("sharedProperty");

            if (property != null) {
                ChatService.getInstance().setSharedAnnotation(property);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // Each launch starts in the List state; the screen methods below move it.
        currentState = ChatState.List;
        setActionBarTitle(currentState.title);

        PushNotificationManager.initialize();

        finishIfPushUnavailable();

        // Whether this activity was opened to share the app
        shareThisApp = getIntent().getBooleanExtra("isShareThisApp", false);

        // Whether this activity was opened straight into a conversation
        openMessageFragment = getIntent().getBooleanExtra("openMessageFragment", false);

        if (shareThisApp) {
            openMessageFragment = true;
            showDefaultScreen(savedBundle != null); // if null Activity is not being restored -> do normal flow
        }
        else if (openMessageFragment) {
            openConversationFromIntent(getIntent(), false);
        }
        else if (savedBundle == null) {
            showConversationList(getIntent());
        }

        // The flag comes from createArgs; only launches marked as push record the analytics event.
        if (getIntent().getBooleanExtra("isPushNotification", false)) {
            HsAnalytics.trackEvent("chat", "open a chat", "in app push notification");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Shared property should only exist for life of the activity
        ChatService.getInstance().setSharedAnnotation(null);
    }

    /**
     * In share mode, selecting a conversation does nothing here. ListLoaded forwards the event's
     * loaded flag to requestContactsPermission, which also reopens the default screen in share
     * mode.
     */
    public void onEventMainThread(ChatListEvent chatEvent) {
        switch (chatEvent.getType()) {
            case ConversationSelected:
                if (!shareThisApp) {
                    showMessage(chatEvent.getConversation());
                }
                break;
            case ListLoaded:
                requestContactsPermission(chatEvent.isListLoaded());
                break;
            default:
                break;
        }
    }

    /**
     * The new intent is handled by showConversationList, which rebuilds the list when it carries
     * selectedConversation; getIntent() still returns the original intent because setIntent is not
     * called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        showConversationList(intent);
    }

    /**
     * The Up arrow behaves like back, and every item is reported as handled by returning true,
     * even ones it did not act on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Acts on the first granted result only: code 2 refreshes the contact list pager, code 3
     * reloads the conversation list, and either returns at once. With no granted result, or
     * another code, nothing happens. Example: grantResults {DENIED, GRANTED} with code 3 reloads
     * the list once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                FragmentManager fragmentManager = getSupportFragmentManager();

                if (requestCode == 2) {
                    ContactListFragment contactFrag = (ContactListFragment) fragmentManager.findFragmentByTag(ContactListFragment.TAG);
                    if (contactFrag != null) {
                        contactFrag.refreshPager();
                    }
                    return;
                }
                else if (requestCode == 3) {
                    ConversationListFragment listFrag = (ConversationListFragment) fragmentManager.findFragmentByTag(ConversationListFragment.TAG);
                    if (listFrag != null) {
                        listFrag.reloadConversations();
                    }
                    return;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written even when null; onCreate restores it only when non-null.
        savedInstanceState.putParcelable("sharedProperty", ChatService.getInstance().getSharedAnnotation());
    }

    /**
     * AddContact opens the picker, and ContactSelected pushes the details screen with the event's
     * participant views as shared elements. PhoneSelected adds the chosen participant and returns
     * to the conversation.
     */
    public void onEventMainThread(ChatContactEvent contactEvent) {
        switch (contactEvent.getType()) {
            case AddContact:
                showContactPicker(contactEvent.getConversation());
                break;
            case ContactSelected:
                showContactDetails(contactEvent.getParticipant(), contactEvent.getConversation(), contactEvent.getParticipants());
                break;
            case PhoneSelected:
                addParticipant(contactEvent.getParticipant(), contactEvent.getConversation());
                break;
            default:
                break;
        }
    }

    /**
     * Resource-based events treat -1 as no subtitle. The window title joins title and subtitle
     * with a space, while the action bar gets them separately, with an empty subtitle cleared to
     * null. Example: title "Messages" and subtitle "3" give the window title "Messages 3".
     */
    public void onEventMainThread(ActionBarTitleEvent event) {
        CharSequence title;
        CharSequence subtitle = null;
        if (event.isResourceBased()) {
            title = getString(event.getTitleResId());
            if (event.getSubtitleResId() != -1) {
                subtitle = getString(event.getSubtitleResId());
            }
        }
        else {
            title = event.getTitle();
            subtitle = event.getSubtitle();
        }

        setTitle(subtitle != null ? TextUtils.concat(title, " ", subtitle) : title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(TextUtils.isEmpty(subtitle) ? null : subtitle);
        }
    }
}
