/*
 * Shows one chat conversation in a RecyclerView, lets the user pick participants through a contact
 * bar, and sends typed text or a shared property draft. A conversation starts as a placeholder
 * until its first send in onSubmit, and onSendResult then stores the id the server returned.
 * LoadMessagesTask results arrive in onMessagesLoaded, which rebuilds the adapter and sets the
 * scroll position. Older pages load when the list reaches the top. Event-bus handlers open deep
 * links and reload after updates or read receipts. createContentView must run first, since the
 * handlers use the views and adapter it sets up, and currentConversation is replaced along many of
 * these paths.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.DimenIds;
import com.aldevex.IdRes;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.agent.AccountUtils;

import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatContacts;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.ChatStateManager;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.adapters.ContactsListAdapter;
import com.aldevex.chat.adapters.MessageClickListener;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.chat.push.PushNotificationManager;
import com.aldevex.chat.tasks.ContactVerificationTask;
import com.aldevex.chat.tasks.LoadMessagesTask;
import com.aldevex.chat.tasks.MarkReadTask;
import com.aldevex.chat.tasks.SendMessageTask;
import com.aldevex.config.AppConfig;
import com.aldevex.events.ActionBarTitleEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.models.Agent;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.AgentLookupTask;
import com.aldevex.branding.TaskUtils;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.LinkHelper;
import com.aldevex.viewmodel.AskForReviewPrefs;
import com.aldevex.widgets.ChatContactBar;
import com.aldevex.widgets.ChatEditText;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Dialog fragment that is also the listener for the contact bar, the input field, the message
 * loader, message clicks and contact verification, so those widgets and tasks call back into it
 * directly.
 */
public class ChatFragment extends BaseDialogFragment implements ChatContactBar.ContactBarListener,
        ChatEditText.ChatEditTextListener, LoadMessagesTask.Listener, MessageClickListener.Listener, ContactVerificationFragment.VerificationListener {

    /**
     * Also returned as the screen title.
     */
    public static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Read from arguments only on a fresh create. While true, a greeting is prefilled and a
     * conversation with more than two participants stays a placeholder in reloadConversation. A
     * successful send clears it in onSendResult.
     */
    protected boolean shareThisApp;

    /**
     * Read in onCreate. When true, a conversation with no id does not get the compose-mode header
     * in updateConversationHeader.
     */
    protected boolean fromLdp;

    /**
     * Replaced by argument restore, participant changes, list selection and message loads.
     * Anonymous callbacks read the field when they run, so they see whichever conversation is
     * current at that moment.
     */
    protected ChatConversation currentConversation;

    /**
     * Passed to TaskUtils.isRunning in onPause and before a new lookup starts in
     * fetchBrandedAgent.
     */
    protected AgentLookupTask agentLookupTask;

    /**
     * Checked with TaskUtils.isRunning before paging or an update reload starts another load, and
     * reassigned each time a new load begins.
     */
    protected LoadMessagesTask loadMessagesTask;

    /**
     * onSubmit checks this task and skips starting another verification while one is running.
     */
    protected ContactVerificationTask contactVerificationTask;

    protected View rootView;

    protected ChatContactBar contactBar;

    protected RecyclerView messageList;

    protected LinearLayoutManager layoutManager;

    protected ChatMessageAdapter messageAdapter;

    protected ListView autocompleteList;

    protected ChatEditText messageInput;

    protected View agentBrandingView;

    protected View scrollToBottomButton;

    protected ChatService chatService;

    protected boolean agentMode;

    /**
     * Index of the last fully visible row, recorded at each scroll state change or set to the last
     * index after a load of at most one message. The layout-change listener uses it to decide
     * whether the user was at the bottom.
     */
    protected int lastItemPosition;

    @Override
    protected String getAnalyticsScreenName() {
        return "chat";
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    /**
     * Only fromLdp is read from arguments here. The conversation and the other flags are read in
     * createContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatService = ChatService.getInstance();
        agentMode = BaseApplication.isAgentApp();
        Bundle args = getArguments();
        if (args != null) {
            fromLdp = args.getBoolean("fromLdp");
        }
    }

    /**
     * Only DeepLink annotation events are acted on. A null annotation means the property could not
     * be resolved, so an alert is shown. Otherwise the listing details screen opens with the
     * annotation and its JSON URL, using request code 51, but only while attached to an activity.
     */
    public void onEventMainThread(AnnotationEvent event) {
        if (event.getType() == AnnotationEvent.Type.DeepLink) {
            if (event.getAnnotation() == null) {
                showAlertDialog("Property Unavailable", "We're sorry. We cannot show you more details on this property at this time.", false);
            } else if (getActivity() != null) {
                HomeAnnotation annotation = event.getAnnotation();
                Intent intent = new Intent(getActivity(), ListingDetailsActivity.class);
                intent.putExtra("com.aldevex.URL", annotation.getDetailsJsonUrl());
                intent.putExtra("com.aldevex.ANNOTATION", annotation);
                startActivityForResult(intent, 51);
            }
        }
    }

    /**
     * Undoes onResume: drops the push listener, clears the active conversation id set there, and
     * pauses the chat state manager. The branded-agent lookup task is also passed to
     * TaskUtils.isRunning.
     */
    @Override
    public void onPause() {
        super.onPause();
        TaskUtils.isRunning(agentLookupTask, true);
        PushNotificationManager.unregisterListener(this, false);
        PushNotificationManager.setActiveConversationId("");
        ChatStateManager.getInstance().pause();
    }

    /**
     * The conversation is marked active with the push manager only when one exists. Chat state
     * then resumes, notifications for this conversation are cleared, and this fragment is
     * registered again as the push listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentConversation != null) {
            PushNotificationManager.setActiveConversationId(currentConversation.getId());
        }
        ChatStateManager.getInstance().resume();
        PushNotificationManager.clearNotifications(getActivity(), currentConversation);
        PushNotificationManager.registerListener(this, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Convenience factory with both the listing-page and share-app flags off.
     */
    public static ChatFragment newInstance(ChatConversation conversation, boolean loadRecentContacts) {
        return newInstanceWithFlags(conversation, loadRecentContacts, false, false);
    }

    /**
     * A null conversation is replaced by a new placeholder, so createContentView always finds one
     * under the "conversations" key. The argument keys written here are the same ones read back in
     * onCreate and createContentView.
     */
    public static ChatFragment newInstanceWithFlags(ChatConversation conversation, boolean loadRecentContacts, boolean isFromLdp, boolean isShareThisApp) {

        ChatFragment fragment = new ChatFragment();
        if (conversation == null) {
            conversation = new ChatConversation();
            conversation.setIsPlaceHolderConversation(true);
        }
        Bundle args = new Bundle();
        args.putParcelable("conversations", conversation);
        args.putBoolean("showRecentContacts", loadRecentContacts);
        args.putBoolean("fromLdp", isFromLdp);
        args.putBoolean("isShareThisApp", isShareThisApp);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing without a pending draft. Otherwise it removes the draft from the model, saves
     * the conversation, and drops the last adapter row, because the draft message is always the
     * one appended last by addPropertyDraftToConversation and reloadConversation.
     */
    private void clearPendingPropertyDraft() {
        if (currentConversation != null && currentConversation.hasPendingPropertyDraft()) {
            currentConversation.removePendingPropertyDraft();
            chatService.saveConversation(currentConversation);

            if (getMessageCount() > 0) {
                messageAdapter.removeItemAt(getMessageCount() - 1);
            }
        }
    }

    /**
     * Resets the list for a new participant set. It clears the adapter and the model's messages,
     * then adopts a stored conversation for these participants or a new placeholder. If a shared
     * property exists, its draft is added again. A reload task then starts, and its result lands
     * in onMessagesLoaded.
     */
    protected void reloadConversation(Set<ChatParticipant> participants) {
        // The running load task is passed to TaskUtils.isRunning before the field is replaced
        // below.
        TaskUtils.isRunning(loadMessagesTask, true);

        messageAdapter.clear();
        // Swapping in the same, now empty adapter with removeAndRecycleExistingViews set to true
        // makes the RecyclerView drop its current item views.
        messageList.swapAdapter(messageAdapter, true);
        currentConversation.clearMessages();

        ChatConversation conversation = null;
        // && binds tighter than ||, so no lookup happens for a share-app send to more than two
        // participants or for any placeholder. Example: a placeholder with two participants still
        // gets a new placeholder below.
        if (shareThisApp && participants.size() > 2 || currentConversation.isPlaceholderConversation()) {
            conversation = null;
        } else {
            conversation = chatService.findConversation(participants);
        }
        if (conversation != null) {
            currentConversation = conversation;
        } else {
            currentConversation = ChatConversation.getNewConversationPlaceholder();
            currentConversation.setParticipants(participants);
        }
        // In share-app mode the empty state shows only when no stored conversation was found.
        if (shareThisApp) {
            setEmptyStateVisible(conversation == null);
        }
        HomeAnnotation annotation = chatService.getSharedAnnotation();
        if (annotation != null) {
            // The draft is added to both the model and the adapter, as two separate instances from
            // getPropertyDraftMessage.
            currentConversation.addMessage(ChatMessage.getPropertyDraftMessage(chatService.getCurrentUser(), annotation));
            messageAdapter.addMessage(ChatMessage.getPropertyDraftMessage(chatService.getCurrentUser(), annotation));
        }

        // The count passed here already includes the draft row added just above, if there is one.
        loadMessagesTask = new LoadMessagesTask(getMessageCount(), false, false, this);
        loadMessagesTask.setReload(true);
        loadMessagesTask.execute(currentConversation);
    }

    /**
     * Adds the shared property as a draft message to the model only. createContentView calls this
     * before createMessageAdapter, which receives the conversation.
     */
    protected void addPropertyDraftToConversation() {
        if (currentConversation != null) {
            HomeAnnotation annotation = chatService.getSharedAnnotation();
            if (annotation != null) {
                currentConversation.addMessage(ChatMessage.getPropertyDraftMessage(chatService.getCurrentUser(), annotation));
            }
        }
    }

    /**
     * Overridable factory. The adapter is built from the current conversation, with this fragment
     * as its callback.
     */
    protected ChatMessageAdapter createMessageAdapter(Context ctx) {
        return new ChatMessageAdapter(ctx, currentConversation, this);
    }

    /**
     * Builds the screen. It restores the conversation from arguments and wires the message list,
     * input, scroll button, autocomplete list and contact bar. It then shows the conversation
     * header and starts an initial load for a real conversation. Every view step is skipped if
     * inflation returned null.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        rootView = inflater.inflate(ResourceIds.fragment_chat, container, false);

        boolean showRecentContactsList = true;
        Bundle args = getArguments();
        Context ctx = getActivity();

        if (args != null) {
            // The conversation is always taken from arguments, but the share-app and
            // recent-contacts flags are read only on a fresh create. After a restore,
            // showRecentContactsList keeps its default of true.
            currentConversation = args.getParcelable("conversations");
            if (savedInstanceState == null) {
                shareThisApp = args.getBoolean("isShareThisApp");
                showRecentContactsList = args.getBoolean("showRecentContacts");
            }
        }

        addPropertyDraftToConversation();
        messageAdapter = createMessageAdapter(ctx);
        if (rootView != null) {
            layoutManager = createLayoutManager(ctx);
            // With a pending draft, the list stacks from the end so the draft, which is the last
            // row, is in view.
            if (currentConversation.hasPendingPropertyDraft()) {
                layoutManager.setStackFromEnd(true);
            }
            messageList = rootView.findViewById(IdRes.message_list);
            messageList.setHasFixedSize(true);
            messageList.setItemAnimator(new DefaultItemAnimator());
            messageList.setLayoutManager(layoutManager);
            messageList.setAdapter(messageAdapter);
            messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Previous scroll state. It is kept so that a drag turning into a fling (DRAGGING
                // followed by SETTLING) can be spotted and the keyboard hidden.
                private int scrollState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING && newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        KeyboardUtils.hideKeyboard(recyclerView);
                    }
                    scrollState = newState;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Once the last row becomes visible, the scroll-to-bottom button slides away.
                    if (layoutManager.findLastVisibleItemPosition() == getMessageCount() - 1) {
                        animateScrollButton(false);
                    }

                    // load older messages when the top of the list is reached
                    if (getMessageCount() < currentConversation.getTotalMessages() && layoutManager.findFirstVisibleItemPosition() < 1 && !TaskUtils.isRunning(loadMessagesTask, false)) {
                        // The first child's top offset (0 when no child is laid out) is captured
                        // and handed to the new task along with the current row count. The
                        // isRunning check keeps a second page load from starting while one is in
                        // progress.
                        View startView = recyclerView.getChildAt(0);
                        int scrollY = startView == null ? 0 : startView.getTop();
                        loadMessagesTask = new LoadMessagesTask(getMessageCount(), scrollY, 1, ChatFragment.this);
                        loadMessagesTask.execute(currentConversation);
                    }
                }
            });
            messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // When the list is resized, for example by the keyboard, it is pinned to the
                    // newest message. This happens only if the input is visible and the last
                    // recorded fully visible row was the final one.
                    if (messageInput.getVisibility() == View.VISIBLE && lastItemPosition == (getMessageCount() - 1)) {
                        scrollToLatest();
                    }
                }
            });

            setupContactsList(ctx, rootView);

            messageInput = rootView.findViewById(IdRes.message_input);
            // The input can be missing from the layout, hence the check. Its draft mode follows
            // whether the conversation holds a pending property draft.
            if (messageInput != null) {
                messageInput.setChatEditTextListener(this);
                if (currentConversation != null) {
                    messageInput.setPropertyDraftMode(currentConversation.hasPendingPropertyDraft());
                }
            }
            scrollToBottomButton = rootView.findViewById(IdRes.scroll_to_bottom);
            scrollToBottomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageList != null) {
                        scrollToLatest();
                    }
                }
            });
            autocompleteList = rootView.findViewById(IdRes.autocomplete_list);
            if (autocompleteList != null) {
                autocompleteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each autocomplete row is a ChatParticipant from ParticipantAdapter.
                        // Picking one goes through onParticipantAdded, exactly as a contact bar
                        // addition does, and the selection is logged.
                        ChatParticipant participant = (ChatParticipant) parent.getAdapter().getItem(position);
                        if (participant != null) {
                            onParticipantAdded(participant);
                        }
                        HsAnalytics.trackEvent("chat", "select contact", "from autocomplete list");
                    }
                });
            }
            contactBar = rootView.findViewById(IdRes.contact_bar);
            contactBar.setContactBarListener(this);

            displayConversation(currentConversation);

            // Recent contacts are offered only when requested and only while the conversation has
            // no server id.
            if (showRecentContactsList) {
                if (currentConversation != null && currentConversation.getId() == null) {
                    contactBar.showRecentContacts();
                }
            }

            // When shown as a dialog, a placeholder conversation forces the contact bar visible so
            // participants can be chosen.
            if (isAlertDialog() && currentConversation.isPlaceholderConversation()) {
                contactBar.setVisibility(View.VISIBLE);
            }

            // The initial load runs on a fresh create, and only for a real conversation without
            // the bot user that has an id or more than one participant. Example: a conversation
            // with no id and one participant loads nothing. On a restore with a conversation,
            // nothing loads and only the message count is logged.
            if (savedInstanceState == null || currentConversation == null) {
                if (currentConversation != null && !currentConversation.isPlaceholderConversation() &&
                        !currentConversation.getParticipants().contains(ChatService.getBotUser()) &&
                        (currentConversation.getId() != null || currentConversation.getParticipants().size() > 1)) {
                    loadMessagesTask = new LoadMessagesTask(getMessageCount(), false, true, this);
                    loadMessagesTask.setReload(false);
                    // Runs on the thread-pool executor, so it is not queued behind other
                    // AsyncTasks on the default serial executor.
                    loadMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentConversation);
                }
            } else {
                Timber.d("Restoring state and conversation has " + currentConversation.getMessages().size() + " messages");
            }

            agentBrandingView = rootView.findViewById(IdRes.agent_branding);

            // The greeting is filled in after the input and the empty-state view have been looked
            // up.
            if (shareThisApp) {
                prefillGreeting();
            }
        }
        return rootView;
    }


    /**
     * Overridable. Auto-scroll is off here, so the AutoScrollLayoutManager hooks do nothing unless
     * a subclass passes true.
     */
    protected LinearLayoutManager createLayoutManager(Context ctx) {
        return new AutoScrollLayoutManager(ctx, false);
    }

    /**
     * Moves the button by its own height, upward (negative) to show it and downward to hide it.
     * Example: a 48 px button goes to translationY -48 to show and 48 to hide. The target is
     * absolute, so repeating a call with the same flag has no further effect.
     */
    protected void animateScrollButton(boolean show) {
        if (scrollToBottomButton != null) {
            float translation = scrollToBottomButton.getHeight() * (show ? -1 : 1);
            scrollToBottomButton.animate().translationY(translation);
        }
    }

    /**
     * Layout manager that jumps to the newest message whenever items are added or updated, or the
     * list is measured, but only while its autoScroll flag is set.
     */
    class AutoScrollLayoutManager extends LinearLayoutManager {

        private boolean autoScroll;

        public AutoScrollLayoutManager(Context context, boolean autoScroll) {
            super(context);
            this.autoScroll = autoScroll;
        }

        @Override
        public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsAdded(recyclerView, positionStart, itemCount);
            if (autoScroll) {
                scrollToLatest();
            }
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsUpdated(recyclerView, positionStart, itemCount);
            if (autoScroll) {
                scrollToLatest();
            }
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            if (autoScroll) {
                scrollToLatest();
            }
        }
    }

    /**
     * Nothing is sent unless both arguments are non-null. On success, a positive action is
     * recorded for the review prompt, but only for this exact class (not subclasses) and only
     * while a context is attached.
     */
    private void sendMessage(ChatConversation conversation, ChatMessage message) {
        if (conversation != null && message != null) {
            new SendMessageTask(conversation, new SendMessageTask.Listener() {
                @Override
                public void onMessageSent(boolean success, ChatMessage chatMessage, ChatConversation conversation) {
                    if (success && ChatFragment.this.getClass() == ChatFragment.class && getContext() != null) {
                        AskForReviewPrefs.recordPositiveActionTaken();
                    }
                }
            }).execute(message);
        }
    }

    /**
     * Sets the starting status code by conversation kind (5 for groups, 0 otherwise) and marks the
     * message as read by its sender before sending it.
     */
    protected void prepareOutgoingMessage(ChatMessage message) {
        message.setStatusState(currentConversation.isGroupConversation() ? 5 : 0);
        message.setHasBeenRead(true);
        sendMessage(currentConversation, message);
    }

    /**
     * Sends the typed text or the pending property draft once participants are valid. The first
     * message of a conversation started from contacts goes through verification instead, and that
     * path later calls back here with addFromContacts false. Otherwise the message is built, sent,
     * added locally and scrolled to. A placeholder conversation is then promoted and its header
     * updated.
     */
    @Override
    public void onSubmit(CharSequence message, boolean addFromContacts) {
        if (contactBar.hasPendingInput()) {
            Timber.d("Adding participant from contact from bar");
        }
        if (!validateParticipants()) {
            return;
        }
        // If any recipient is unverifiable, the verification dialog opens. If all are verifiable,
        // a server check starts through onParticipantsVerified, unless one is already running.
        // Either way nothing is sent on this call.
        if (addFromContacts && currentConversation.getLastMessage() == null) {
            List<ChatParticipant> participants = new ArrayList<>(currentConversation.getRecipients());
            boolean hasUnverifiableParticipant = false;
            for (ChatParticipant participant : participants) {
                if (!participant.isVerifiable()) {
                    hasUnverifiableParticipant = true;
                    break;
                }
            }
            if (hasUnverifiableParticipant) {
                ContactVerificationFragment fragment = ContactVerificationFragment.newInstance(participants, this);
                FragmentNavigator.show(getFragmentManager(), fragment);
            } else if (!TaskUtils.isRunning(contactVerificationTask, false)) {
                onParticipantsVerified(participants, false);
            }
            return;
        }
        setEmptyStateVisible(false);
        messageInput.setText("");
        ChatProperty shareProperty = currentConversation.getPendingPropertyDraft();
        // A send needs either a draft property or non-empty text. A draft with empty text still
        // goes through.
        if (shareProperty == null && (message == null || TextUtils.isEmpty(message.toString()))) {
            Timber.e("Message was empty, not sending it to the server.");
            return;
        }
        // The draft placeholder message is taken to be the conversation's last message and is
        // removed from both the model and the adapter. The real message built below carries the
        // property instead.
        if (shareProperty != null) {
            shareProperty.setDraft(false);
            ChatMessage chatMessage = currentConversation.getLastMessage();
            currentConversation.removeMessage(chatMessage);
            messageAdapter.removeMessage(chatMessage);

            HsAnalytics.trackEvent("chat", "share property", null, null, null, chatService.getSharedAnnotation());
            HsAnalytics.track(AnalyticsEvent.createFromAnnotation("Connect LDP Shared", chatService.getSharedAnnotation(), "shared_via", "chat"));
        }
        // The message is stamped one second before the current time. Example: if now is T ms, the
        // stamp is T - 1000.
        Date messageTime = new Date(Calendar.getInstance().getTimeInMillis() - 1000);
        ChatMessage chatMessage = new ChatMessage(chatService.getCurrentUser(), message.toString(), "", shareProperty, messageTime, null);
        if (shareThisApp) {
            chatMessage.setIsShareAppMessage(true);
            HsAnalytics.trackEvent("menu", "send share this app", (AccountUtils.isAgent() ? "agent sharing" : "consumer sharing") + " - chat");
            HsAnalytics.track(AnalyticsEvent.createFromAnnotation("Connect App Shared", chatService.getSharedAnnotation(), "shared_via", "chat"));
        }
        prepareOutgoingMessage(chatMessage);

        //used to update UI with new UI elements
        boolean wasNewConversation = currentConversation.isPlaceholderConversation();
        // A placeholder becomes a real conversation on its first send, and the shared placeholder
        // participant is removed from its participant set.
        if (wasNewConversation) {
            currentConversation.setIsPlaceHolderConversation(false);
            Set<ChatParticipant> participants = currentConversation.getParticipants();
            if (participants != null) {
                participants.remove(ChatParticipant.getPlaceholder());
            }
        }
        // The message is added to the model, saved, shown and scrolled to. The server id for a new
        // conversation arrives later through onSendResult.
        currentConversation.addMessage(chatMessage);
        chatService.saveConversation(currentConversation);
        messageAdapter.addMessage(chatMessage);
        scrollToLatest();
        messageInput.setPropertyDraftMode(false);
        // For a newly promoted conversation, the contact bar is fixed to the chosen participants
        // and locked, and the header switches to the one-to-one or group title.
        if (wasNewConversation) {
            contactBar.setParticipants(currentConversation.getParticipants(), chatService.getCurrentUser());
            contactBar.setReadOnlyMode(true);
            updateConversationHeader(currentConversation, true);
        }
    }

    /**
     * Slides the branding banner by animating its top margin over 425 ms, from the current value
     * to 0 to show it or to the banner height to hide it. The banner is made visible when a show
     * starts and invisible when a hide ends. Nothing happens if the banner view is absent.
     */
    @TargetApi(12)
    protected void setAgentBrandingVisible(boolean visible) {
        if (agentBrandingView != null) {
            int topMargin = visible ? 0 : getResources().getDimensionPixelSize(DimenIds.agent_branding_height);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) agentBrandingView.getLayoutParams();
            ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, topMargin);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int newMargin = (Integer) valueAnimator.getAnimatedValue();
                    params.topMargin = newMargin;
                    agentBrandingView.requestLayout();
                    // Only while showing, the list scrolls by the negative of the current margin
                    // on each frame. Example: a frame with margin 30 scrolls the list by -30.
                    if (messageList != null && visible) {
                        messageList.scrollBy(0, -newMargin);
                        messageList.requestLayout();
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (visible) {
                        agentBrandingView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!visible) {
                        agentBrandingView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.setDuration(425);
            animator.start();
        }
    }

    /**
     * Any event that is not a read receipt restarts the chat state manager. Only updates, local
     * events and read receipts are handled further, and none while a placeholder is shown.
     * Example: an external new message that is neither an update nor a receipt is ignored after
     * the restart.
     */
    public void onEventMainThread(ChatMessageEvent event) {
        Timber.d("ChatMessageEvent was received in ChatMessageFragment");
        if (!event.isReadReceipt()) {
            ChatStateManager.getInstance().pause();
            ChatStateManager.getInstance().resume();
        }
        if (event.isUpdate() || !event.isExternal() || event.isReadReceipt()) {
            if (currentConversation != null && currentConversation.isPlaceholderConversation()) {
                return; //ignore messages if In placeholder mode
            }
            if (!event.isReadReceipt() && !event.isUpdate()) {
                // A successful share-app send to more than one recipient ends the activity with
                // loadConversationList set, instead of updating this screen.
                if (shareThisApp && event.getMessage() != null && event.getConversation().getRecipients().size() > 1 && event.isSuccess()) {
                    //Return back to conversation list
                    if (getActivity() != null) {
                        Intent data = new Intent();
                        data.putExtra("loadConversationList", true);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                } else {
                    onSendResult(event.isSuccess(), event.getMessage());
                }
            } else {
                Timber.d("ChatMessageEvent is an update");
                // A reload is scheduled only for a conversation with an id and no load already
                // running. Read receipts reload at once and other updates after 1000 ms. The task
                // is built inside the runnable, so it uses the row count at the moment it runs.
                if (currentConversation != null && !TextUtils.isEmpty(currentConversation.getId()) && !TaskUtils.isRunning(loadMessagesTask, false)) {
                    int delayTime = event.isReadReceipt() ? 0 : 1000;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMessagesTask = new LoadMessagesTask(getMessageCount(), true, false, ChatFragment.this);
                            loadMessagesTask.execute(currentConversation);
                        }
                    }, delayTime);
                }
            }
        }
    }

    /**
     * With an empty adapter nothing happens, which also keeps the target position from becoming
     * -1.
     */
    protected void scrollToLatest() {
        if (getMessageCount() > 0) {
            messageList.smoothScrollToPosition(getMessageCount() - 1);
        }
    }

    /**
     * A tap on a message with status 4 resends it. Any other tap outside the property area toggles
     * its status text. A tap on the property area of a message that has a property opens it
     * through a deep link and shows a loading toast. Both status branches notify the row with a
     * partial-update payload.
     */
    @Override
    public void onMessageClicked(View v, int position) {
        if (messageAdapter != null && position >= 0) {
            ChatMessage message = messageAdapter.getMessage(position);
            if (message != null) {
                boolean isPropertyTap = v.getId() == IdRes.message_property;
                if (message.getStatusState() == 4) {
                    message.resendMessage();
                    messageAdapter.notifyItemChanged(position, "status_view_only_updates");
                    sendMessage(currentConversation, message);
                } else if (!isPropertyTap) {
                    message.setShowStatusMessage(!message.showStatusMessage());
                    messageAdapter.notifyItemChanged(position, "status_view_only_updates");
                }
                if (isPropertyTap && message.hasProperty() && getActivity() != null) {
                    DeepLink deepLink = DeepLink.fromProperty(message.getProperty());
                    LinkHelper.open(deepLink);
                    Toast.makeText(BaseApplication.getContext(), "Loading property data...", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Empty text hides the suggestions. Otherwise, contacts are searched and shown in a new
     * ParticipantAdapter, or hidden when nothing matches. A null search result leaves the list
     * unchanged.
     */
    @Override
    public void onContactSearchTextChanged(CharSequence input) {
        if (TextUtils.isEmpty(input)) {
            autocompleteList.setVisibility(View.GONE);
        } else {
            List<ChatParticipant> contacts = ChatContacts.search(getActivity(), String.valueOf(input), false);
            if (contacts != null) {
                if (contacts.size() > 0) {
                    autocompleteList.setVisibility(View.VISIBLE);
                    autocompleteList.setAdapter(new ParticipantAdapter(contacts));
                } else {
                    autocompleteList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Null participants are ignored. A new conversation object is built from the old participants
     * plus this one, keeping the placeholder flag, so the old id and messages are not carried
     * over. reloadConversation then looks up a stored conversation for the new set.
     */
    @Override
    public void onParticipantAdded(ChatParticipant participant) {
        if (participant != null) {
            boolean wasNewConversation = currentConversation.isPlaceholderConversation();
            Set<ChatParticipant> participants = new HashSet<>(currentConversation.getParticipants());
            currentConversation = new ChatConversation();
            currentConversation.setIsPlaceHolderConversation(wasNewConversation);
            currentConversation.setParticipants(participants);
            currentConversation.addParticipant(participant);
            contactBar.addParticipant(participant, chatService.getCurrentUser());
            reloadConversation(currentConversation.getParticipants());
        }
    }

    @Override
    public void onMessagesUpdated() {
        // Removes the info row added by showInfoMessage, such as the verification-pending notice.
        if (messageAdapter != null) {
            messageAdapter.removeInfoMessage();
        }
    }

    /**
     * Moving focus to the root before hiding the keyboard takes focus off the message input.
     */
    @Override
    public void onDismiss() {
        if (rootView != null) {
            rootView.requestFocus();
            KeyboardUtils.hideKeyboard(rootView);
        }
    }

    /**
     * With invalidate true, the verified list replaces the conversation's participants and the
     * message is submitted again with addFromContacts false, so it is sent this time. With
     * invalidate false, a server check runs with a pending notice shown. When it completes, a
     * server-check verification dialog opens and calls back here. Any verification dialog already
     * open is dismissed immediately.
     */
    @Override
    public void onParticipantsVerified(List<ChatParticipant> participants, boolean invalidate) {
        contactBar.setParticipants(new HashSet<ChatParticipant>(participants), ChatService.getInstance().getCurrentUser());
        contactBar.setReadOnlyMode(currentConversation);
        if (invalidate) {
            currentConversation.updateParticipants(participants);
            onSubmit(messageInput.getMessage(), false);
        } else {
            // The list stacks from the end while verification runs. When verification completes,
            // it goes back to normal stacking unless a property draft still needs to stay in view.
            layoutManager.setStackFromEnd(true);
            showInfoMessage(getStringOrNull(ResourceIds2.contact_verification_pending));
            contactVerificationTask = new ContactVerificationTask(participants, new ContactVerificationTask.Listener() {
                @Override
                public void onVerificationComplete(List<ContactVerification> results) {
                    onMessagesUpdated();
                    if (!currentConversation.hasPendingPropertyDraft()) {
                        layoutManager.setStackFromEnd(false);
                    }
                    ContactVerificationFragment fragment = ContactVerificationFragment.newServerCheckInstance(participants, results, ChatFragment.this);
                    FragmentNavigator.show(getFragmentManager(), fragment);
                }
            });
            contactVerificationTask.execute();
        }
        ContactVerificationFragment fragment = (ContactVerificationFragment) FragmentNavigator.findFragment(getFragmentManager(), ContactVerificationFragment.TAG);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public int getPhoneThemeResId() {
        return IdRes.chat_container;
    }

    /**
     * Lists the user's conversations. Tapping one makes it current with a new message adapter and
     * refreshes the contact bar and header, but no load task is started here.
     */
    private void setupContactsList(final Context context, View rootView) {
        ListView contactsList = rootView.findViewById(IdRes.contacts_list);

        final ContactsListAdapter adapter = new ContactsListAdapter(context, chatService.getCurrentUser(), chatService.getConversations());
        contactsList.setAdapter(adapter);

        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentConversation = (ChatConversation) adapter.getItem(position);
                messageAdapter = createMessageAdapter(context);
                messageList.setAdapter(messageAdapter);
                displayConversation(currentConversation);
            }
        });
    }

    /**
     * Finds the participant by id, and an unknown id leaves the set unchanged. Every participant
     * needs a non-null id for the comparison. A stored conversation for the remaining set is used
     * unless the current one was a placeholder or none exists. In that case a new conversation
     * with the same placeholder flag is made. reloadConversation repeats the lookup.
     */
    @Override
    public void onParticipantRemoved(String participantId) {
        ChatParticipant participant = null;
        for (ChatParticipant cp : currentConversation.getParticipants()) {
            if (cp.getId().equals(participantId)) {
                participant = cp;
                break;
            }
        }
        Set<ChatParticipant> newParticipants = new HashSet<>();
        newParticipants.addAll(currentConversation.getParticipants());
        if (participant != null) {
            newParticipants.remove(participant);
        }
        boolean wasNewConversation = currentConversation.isPlaceholderConversation();
        currentConversation = chatService.findConversation(newParticipants);
        if (wasNewConversation || currentConversation == null) {
            currentConversation = new ChatConversation();
            currentConversation.setParticipants(newParticipants);
            currentConversation.setIsPlaceHolderConversation(wasNewConversation);
        }
        reloadConversation(newParticipants);
    }

    /**
     * Sends the participants and the read-only state to the contact bar when it exists, then
     * refreshes the header without treating the conversation as new.
     */
    protected void displayConversation(ChatConversation conversation) {
        if (contactBar != null) {
            contactBar.setParticipants(conversation.getParticipants(), chatService.getCurrentUser());
            contactBar.setReadOnlyMode(conversation);
        }
        updateConversationHeader(conversation, false);
    }

    /**
     * Does nothing while detached. Otherwise it picks compose mode, a one-to-one title, or the
     * group title. A conversation marked new, or a real one with more than one participant and at
     * least one message, gets a chat title. Any other conversation leaves the header unchanged.
     */
    private void updateConversationHeader(ChatConversation conversation, boolean newConversation) {
        if (getActivity() != null && isAdded()) {
            // Reads as !newConversation && (shareThisApp || (id == null && !fromLdp)). Example: a
            // conversation with no id opened from a listing page skips compose mode.
            if (!newConversation && (shareThisApp || conversation.getId() == null && !fromLdp)) {
                contactBar.setVisibility(View.VISIBLE);
                contactBar.showComposeMode();
                int mode = AccountUtils.isAgent() ? ResourceIds2.share_app_title_agent : ResourceIds2.share_app_title_consumer;
                int resId = !shareThisApp ? ResourceIds2.new_message : mode;
                EventBusManager.post(new ActionBarTitleEvent(resId));
            } else if (newConversation || (!conversation.isPlaceholderConversation()
                    && conversation.getParticipants().size() > 1 && conversation.getMessages().size() > 0)) {
                if (conversation.getParticipants().size() == 2) {
                    contactBar.setVisibility(View.GONE);
                    // The name comes from currentConversation, not from the parameter. The span
                    // covers characters 0 to 3, so the formatted title must be at least four
                    // characters long.
                    String title = String.format("%s %s", getString(ResourceIds2.chat_with),
                            currentConversation.getConversationTitle(chatService.getCurrentUser()));
                    String chatTitle = getString(ResourceIds2.chat);
                    SpannableString conversationTitle = new SpannableString(title);
                    conversationTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, 4,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    EventBusManager.post(new ActionBarTitleEvent(chatTitle, conversationTitle, false));
                } else {
                    //group conversation
                    contactBar.setVisibility(View.VISIBLE);
                    contactBar.showGroupMode();
                    EventBusManager.post(new ActionBarTitleEvent(ResourceIds2.group_chat, false));
                }
            }
        }
    }

    /**
     * Switches the empty-state view between VISIBLE and GONE, and does nothing if the root or that
     * view is missing.
     */
    protected void setEmptyStateVisible(boolean visible) {
        if (rootView != null) {
            View emptyState = rootView.findViewById(IdRes.empty_state);
            if (emptyState != null) {
                emptyState.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Clearing the shared annotation stops a later chat from reading this property back as a new
     * draft.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ChatService.getInstance().setSharedAnnotation(null);
    }

    /**
     * Only posts an AddContact event carrying the current conversation. No participant is added
     * here.
     */
    @Override
    public void onAddContactClicked() {
        EventBusManager.post(new ChatContactEvent(null, currentConversation, ChatContactEvent.EventType.AddContact, null));
    }

    /**
     * Authentication failures go to the shared auth error handler while attached. Any other error,
     * or an auth error while detached, hides the list and input and shows the error view.
     */
    @Override
    public void onLoadError(Exception ex) {
        if (ex instanceof ChatAuthenticationException && getActivity() != null) {
            ChatService.showAuthError(getActivity(), (ChatAuthenticationException) ex, true);
        } else {
            rootView.findViewById(IdRes.error_view).setVisibility(View.VISIBLE);
            messageInput.setVisibility(View.GONE);
            messageList.setVisibility(View.GONE);
        }
    }

    /**
     * Counts adapter rows, which can include draft and info rows as well as messages. Returns 0
     * before the adapter exists.
     */
    protected int getMessageCount() {
        return messageAdapter != null ? messageAdapter.getItemCount() : 0;
    }

    /**
     * Share-app mode ends on success and stays on after a failure. A successful send to a
     * conversation without an id adopts the message's conversation id and saves it. The header and
     * the message row are refreshed in every case.
     */
    protected void onSendResult(boolean success, ChatMessage message) {
        if (shareThisApp) {
            shareThisApp = !success;
        }
        if (success && message != null) {
            if (currentConversation != null && currentConversation.getId() == null) {
                currentConversation.setId(message.getConversationId());
                chatService.saveConversation(currentConversation);
            }
        }
        updateConversationHeader(currentConversation, false);
        messageAdapter.updateMessage(message);
    }

    /**
     * Marks unread messages as read in the background, rebuilds the adapter from the
     * conversation's full message list, and positions the list. scrollOnly results either follow
     * to the newest message or reveal the scroll button. Other results scroll to a computed row,
     * then update the header and the branded agent, and finally make the loaded conversation
     * current.
     */
    @Override
    public void onMessagesLoaded(ChatConversation conversation, int adapterPosition, int loadCount, boolean scrollOnly) {
        Timber.d("Has unread messages? " + conversation.hasUnreadMessages() + " (" + conversation.getUnreadMessageCount() + ")");
        if (conversation.hasUnreadMessages()) {
            new MarkReadTask(new MarkReadTask.Listener() {
                @Override
                public void onConversationRead(ChatConversation chatConversation) {
                    ChatService.getInstance().refreshUnreadCount();
                    EventBusManager.post(new ChatMessageEvent(true, chatConversation));
                }
            }).execute(conversation);
        }
        setEmptyStateVisible(false);
        messageAdapter.clear();
        messageAdapter.addMessages(conversation.getMessages());
        int messageCount = getMessageCount();

        // A load of zero or one message treats the last row as the one in view, so later resizes
        // keep the list at the bottom.
        if (loadCount <= 1) {
            lastItemPosition = messageCount - 1;
        }
        // Example: 50 rows after loading 20 older messages gives position 30. 50 rows with
        // loadCount 0 gives 49.
        int messageLoadPosition = messageCount - (loadCount == 0 ? 1 : loadCount);
        if (scrollOnly) {
            // Example: with loadCount 1 and the first row as the last fully visible one, the list
            // follows to the newest message. Otherwise the button appears while the final row is
            // not fully in view.
            if (loadCount - 1 == layoutManager.findLastCompletelyVisibleItemPosition()) {
                scrollToLatest();
            } else if (layoutManager.findLastCompletelyVisibleItemPosition() < messageCount - 1) {
                animateScrollButton(true);
            }
            return;
        } else if (loadCount > 1) {
            // For multi-message pages, the adapter's scroll offset replaces the offset passed in.
            // Its absolute value is used below.
            adapterPosition = messageAdapter.getScrollOffset();
        }
        layoutManager.scrollToPositionWithOffset(messageLoadPosition, Math.abs(adapterPosition));

        if (!conversation.isPlaceholderConversation()) {
            updateConversationHeader(conversation, false);
        }

        // Branding is fetched only for consumers. Agent and broker accounts never look it up.
        if (conversation.hasBrandedAgentId() && !(AccountUtils.isAgent() || AccountUtils.isBroker())) {
            fetchBrandedAgent(conversation.getBrandedAgentId());
        }
        this.currentConversation = conversation;
    }

    @Override
    public void onPropertyDraftRemoved() {
        clearPendingPropertyDraft();
    }

    @Override
    public int getTabId() {
        return ResourceIds2.chat;
    }

    /**
     * The previous lookup task is passed to TaskUtils.isRunning before a new one starts. When the
     * agent is found, the banner is filled and slid in unless the mraDisableIdx config flag is set
     * or the agent reports isIdxDisabled. A failed lookup shows a short toast.
     */
    private void fetchBrandedAgent(String brandedAgentId) {
        TaskUtils.isRunning(agentLookupTask, true);
        agentLookupTask = new AgentLookupTask(new AgentLookupTask.Listener() {
            @Override
            public void onLookupFailed() {
                Toast.makeText(getActivity(), "ERROR FINDING AGENT", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAgentFound(Agent agent) {
                if (!AppConfig.getInstance().getBoolean("mraDisableIdx") && !agent.isIdxDisabled()) {
                    showBrandedAgent(agent);
                    setAgentBrandingVisible(true);
                }
            }
        });
        agentLookupTask.execute(brandedAgentId);
    }

    /**
     * Posted to the list's message queue, so it runs after pending layout work. If the adapter
     * exists, the info row is added and the list scrolls to position 0.
     */
    @Override
    public void showInfoMessage(final String message) {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter != null) {
                    messageAdapter.addInfoMessage(message);
                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(0);
                    }
                }
            }
        });
    }

    /**
     * Returns false and, while attached, shows an alert with a single OK button if the
     * conversation's participants are not valid. onSubmit stops on false.
     */
    protected boolean validateParticipants() {
        if (!currentConversation.hasValidParticipants()) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(ResourceIds2.invalid_participants_title);
                builder.setMessage(ResourceIds2.invalid_participants_message);
                builder.setNeutralButton(ResourceIds2.ok, null);
                builder.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Fills the banner with the agent photo (an empty URL when none exists) and a button naming
     * the agent by first name when present, otherwise the generic label. Tapping it opens a
     * full-screen branding dialog and hides the banner. Declining slides the banner back in, and
     * accepting only logs analytics.
     */
    protected void showBrandedAgent(final Agent agent) {
        if (agentBrandingView != null && getActivity() != null) {
            WebImage agentImage = (WebImage) agentBrandingView.findViewById(IdRes.agent_image);
            if (agentImage != null) {
                agentImage.setImageUrl((agent.getPhotoUrl() != null) ? agent.getPhotoUrl() : "");
            }
            String buttonText = getActivity().getString(ResourceIds2.set_as_your_agent);
            String agentName = agent.getFirstName();
            if (!TextUtils.isEmpty(agentName)) {
                buttonText = String.format("Set %s as your agent", agentName);
            }

            ProgressButton brandButton = (ProgressButton) agentBrandingView.findViewById(IdRes.agent_brand_button);
            if (brandButton != null) {
                brandButton.setText(buttonText);
                brandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AgentBrandingFragment2 brandingFragment = AgentBrandingFragment2.newInstance(agent, new AgentBrandingFragment2.BrandingListener() {
                            @Override
                            public void onDecline() {
                                setAgentBrandingVisible(true);
                            }

                            @Override
                            public void onAccept() {
                                HsAnalytics.trackEvent("agent branding", "set branded agent from chat", AccountUtils.getAgentLabel(agent), "AgentBrandingViaChat");
                            }
                        });
                        brandingFragment.setFullScreen(true);
                        brandingFragment.show(getFragmentManager(), AgentBrandingFragment2.class.getSimpleName());
                        setAgentBrandingVisible(false);
                    }
                });
            }
        }
    }

    /**
     * The empty state shows only while there are no rows. The greeting is formatted with the
     * user's name, then the agency name. The name comes from the stored "fullName" preference,
     * falling back to the current user's display name, and a null name leaves the input alone. The
     * agency name falls back to a default string when the "AgencyName" config value is null.
     */
    protected void prefillGreeting() {
        setEmptyStateVisible(getMessageCount() == 0);
        if (messageInput != null && getActivity() != null) {
            String userFullName = BaseApplication.getPreferences().getString("fullName", chatService.getCurrentUser().getDisplayName());
            if (userFullName != null) {
                String greetingFormat = getActivity().getResources().getString(ResourceIds2.share_app_greeting);
                String brandName = AppConfig.getInstance().getString("AgencyName");
                if (brandName == null) {
                    brandName = getString(ResourceIds2.default_agency_name);
                }
                messageInput.setText(String.format(greetingFormat, userFullName, brandName));
            }
        }
    }

    /**
     * Adapter for the autocomplete list, over a fixed list of search results. Each row shows the
     * display name with email and phone beneath it, and every item id is 0.
     */
    class ParticipantAdapter extends BaseAdapter {
        List<ChatParticipant> participants;

        public ParticipantAdapter(List<ChatParticipant> data) {
            participants = data;
        }

        @Override
        public int getCount() {
            return participants.size();
        }

        @Override
        public Object getItem(int position) {
            return participants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // No row can be inflated without an activity, so null is returned while detached.
            if (getActivity() == null) {
                return null;
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(ResourceIds.item_participant, parent, false);
            }

            ChatParticipant participant = (ChatParticipant) getItem(position);
            if (participant != null) {
                TextView label = (TextView) convertView.findViewById(android.R.id.text1);
                if (label != null) {
                    label.setText(participant.getDisplayName());
                }
                TextView subtitle = (TextView) convertView.findViewById(android.R.id.text2);
                if (subtitle != null) {
                    String lastLine = participant.getEmail() != null ? participant.getEmail() : "";
                    // A null email or phone is left out.
                    lastLine += " " + (participant.getPhone() != null ? participant.getPhone() : "");
                    // trim drops the joining space when one part is missing. Example: no email and
                    // phone 12345 gives "12345".
                    subtitle.setText(lastLine.trim());
                }
            }
            return convertView;
        }
    }
}
