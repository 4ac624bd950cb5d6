/*
 * Shows the user's chat conversations in a RecyclerView and lets them select, swipe-delete with
 * undo, multi-select delete, refresh and compose. Loads run through the inner ConversationLoader
 * task, which reads either the server (via ChatAccountChecker) or the ChatService cache depending
 * on the shared requiresServerUpdate flag. When a load finishes, it fades the empty, error,
 * loading and list containers in or out and posts ChatListEvent messages so the hosting screen can
 * react. onCreate must run before createContentView because the view wires the adapter created
 * there. Saved instance state carries the selection, the temporary-conversation flag and whether a
 * load was pending across re-creation.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.aldevex.BaseApplication;
import com.aldevex.BoolRes;
import com.aldevex.ColorRes;
import com.aldevex.DrawableIds;
import com.aldevex.IdRes;
import com.aldevex.PluralIds;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.adapters.swipe.SwipeToDeleteCallback;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatAccountChecker;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.ChatStateManager;
import com.aldevex.chat.adapters.ConversationAdapter;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.push.PushNotificationManager;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.branding.TaskUtils;
import com.aldevex.util.KeyboardUtils;

import java.util.List;

import timber.log.Timber;

/**
 * Displays a list of the conversations for the currently logged in user and allows them to manage and select a
 * conversation to be displayed in the conversation details fragment.
 */
public class ConversationListFragment extends BaseDialogFragment implements ConversationAdapter.ConversationAdapterListener
{
    /**
     * Also returned as the screen title by getScreenTitle.
     */
    public static final String TAG = ConversationListFragment.class.getSimpleName();

    /**
     * Created in onCreate, so methods called before that see null and most of them guard for it.
     */
    protected ConversationAdapter adapter;

    /**
     * Inflated in createContentView; all the visibility helpers look their child views up through
     * it on every call and do nothing while it is null.
     */
    protected View rootView;

    protected RecyclerView recyclerView;

    /**
     * The most recent conversation load. Each new load first passes the old task to
     * TaskUtils.isTaskRunning with true before overwriting this field, and a load that completes
     * normally sets it back to null.
     */
    protected ConversationLoader loadTask;

    /**
     * Chooses the data source of the next ConversationLoader run: true fetches from the server,
     * false reads ChatService's in-memory list. It is cleared only after a successful server
     * fetch, so a failed fetch tries the server again on the next load.
     */
    protected boolean requiresServerUpdate;

    /**
     * Set when restoring from saved state so that createContentView applies the initial empty,
     * error, loading, refresh and compose visibility once and then clears it.
     */
    protected boolean pendingInitialSetup;

    /**
     * Computed once in onCreate; it decides whether the empty view can ever be shown and whether
     * the list keeps a selected conversation (landscape only).
     */
    protected boolean isPortrait;

    /**
     * Becomes true once the conversationId argument has led to a selection, so later loads stop
     * re-selecting it.
     */
    protected boolean argConsumed;

    /**
     * Written by both setActive (inverted) and setConversationVisible; read only through
     * isConversationShown.
     */
    protected boolean conversationShown;

    @Override
    public String getScreenTitle()
    {
        return TAG;
    }

    @Override
    public int getPhoneThemeResId()
    {
        return IdRes.conversationListContent;
    }

    @Override
    public int getTabId()
    {
        return ResourceIds2.conversationsTitle;
    }

    /**
     * The default for requiresServerUpdate comes from a boolean app resource, so whether the first
     * load hits the server is decided per build configuration rather than here.
     */
    public ConversationListFragment()
    {
        super();
        requiresServerUpdate = BaseApplication.getAppResources().getBoolean(BoolRes.conversationListRequiresServerReload);
    }

    /**
     * Swaps the compose FAB and the selection-mode FAB with a 300 ms rotation of the compose FAB
     * (0 to 225 degrees when opening, 225 back to 0 when closing). Opening swaps the FABs only
     * when the animation ends; closing swaps them when it starts, so the rotating compose FAB is
     * the one visible during the animation either way.
     */
    private void animateToggle(final boolean openingSelectionMode)
    {
        // find the views that need to be transitioned
        final View fabNormal = rootView.findViewById(IdRes.composeFab);
        final View fabSelectionMode = rootView.findViewById(IdRes.selectionFab);

        // Layouts without either FAB skip the animation entirely, leaving visibility untouched.
        if(fabNormal == null || fabSelectionMode == null)
        {
            return;
        }

        // animate the rotation property of the normal mode fab
        ObjectAnimator animator = ObjectAnimator.ofFloat(fabNormal,
                "rotation", openingSelectionMode ? 0 : 225, openingSelectionMode ? 225 : 0);

        // set the duration of the animation
        animator.setDuration(300);

        // register a listener for the animation to change the visible mode after the animation completes
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                if(!openingSelectionMode)
                {
                    // make sure the normal mode fab is visible at the start of the animation
                    fabNormal.setVisibility(View.VISIBLE);
                    fabSelectionMode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // change fabs after animation completes
                if(openingSelectionMode)
                {
                    fabNormal.setVisibility(View.GONE);
                    fabSelectionMode.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                // no action
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
                // no action
            }
        });

        // start animating
        animator.start();
    }

    /**
     * Animates alpha to 1 or 0 over 275 ms. A fade-in makes the view VISIBLE at the start so the
     * alpha change can be seen; a fade-out sets GONE only at the end so the view stops taking
     * layout space after it has faded. Cancelled animations leave visibility as it was.
     */
    private void fadeView(final View view, final boolean fadeIn)
    {
        view.animate().alpha(fadeIn ? 1.0f : 0.0f).setDuration(275).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                if (fadeIn)
                {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (!fadeIn)
                {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {}

            @Override
            public void onAnimationRepeat(Animator arg0) {}
        })
        .start();
    }

    /**
     * The conversationId argument is read later by ConversationLoader.getConversationIdArg, which
     * selects that conversation after the first successful load; null means no preselection.
     */
    public static ConversationListFragment newInstance(String conversationId)
    {
        ConversationListFragment fragment = new ConversationListFragment();

        Bundle args = new Bundle();
        args.putString("conversationId", conversationId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Clears the adapter's selection before scrolling; does nothing until onCreate has created the
     * adapter.
     */
    public void scrollToTop()
    {
        if (adapter != null)
        {
            adapter.resetSelection();
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Called by the adapter listener when selection mode toggles. previouslySelectedCount is the
     * number of items removed on exit; for example, leaving with 3 shows the plural "conversations
     * deleted" text formatted with 3 and then rechecks the empty state, while 0 shows nothing.
     */
    @Override
    public void setSelectionMode(boolean selectionMode, int previouslySelectedCount)
    {
        // when the selection mode changes some of the elements like the delete FAB and pull to refresh
        // are deactivated or re-activated

        if(recyclerView != null)
        {
            // The Boolean selection mode is kept as the RecyclerView's tag so other code holding
            // only the view can read it.
            recyclerView.setTag(selectionMode);
        }

        // manage the delete fab
        FloatingActionButton fabDelete = (FloatingActionButton)rootView.findViewById(IdRes.deleteFab);

        if(fabDelete != null)
        {
            if (selectionMode)
            {
                fabDelete.show();
            }
            else
            {
                fabDelete.hide();
            }
        }

        animateToggle(selectionMode);

        // manage pull-to-refresh
        View refreshLayout = rootView.findViewById(IdRes.refreshLayout);

        if(refreshLayout != null)
        {
            // Pull-to-refresh is disabled while selecting so a refresh cannot reload the list
            // under the user's selection.
            refreshLayout.setEnabled(!selectionMode);
        }

        // show status if some items were deleted
        if(!selectionMode && previouslySelectedCount > 0)
        {
            String itemsDeletedText = BaseApplication.getAppResources().getQuantityString(PluralIds.conversationsDeleted, previouslySelectedCount, previouslySelectedCount);
            CharSequence text = formatSnackbarText(itemsDeletedText);
            Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();

            // manage the list view to show the empty message or not
            updateEmptyState();
        }
    }

    /**
     * Wraps the text in a font tag and parses it with Html.fromHtml, returning styled text for
     * snackbars.
     */
    protected CharSequence formatSnackbarText(CharSequence input)
    {
        return Html.fromHtml("<font color=\"#ffffff\">" + input + "</font>"); // forcing the color to be white
    }

    public boolean hasConversations()
    {
        // Counts the adapter's conversation list, which can differ from isAdapterEmpty's answer
        // when the adapter hides swiped or temporary items.
        return adapter != null ? adapter.getConversations().size() > 0 : false;
    }

    public boolean isAdapterEmpty()
    {
        return adapter != null && adapter.isEmpty();
    }

    public void setPendingInitialSetup(boolean pendingInitialSetup)
    {
        this.pendingInitialSetup = pendingInitialSetup;
    }

    public void reloadConversations()
    {
        loadConversations(false);
    }

    /**
     * showRefreshing is passed to ConversationLoader as refreshRequested; when false the loader
     * schedules the delayed full-screen loading state, when true it does not.
     */
    public void loadConversations(boolean showRefreshing)
    {
        // manage the background task used to fetch the conversation list from the server
        TaskUtils.isTaskRunning(loadTask, true);

        loadTask = new ConversationLoader(showRefreshing);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skips everything once the view is gone, since the loader can finish after the view is
     * destroyed.
     */
    protected void handleAuthError(ChatAuthenticationException error)
    {
        if(getView() == null)
        {
            return;
        }

        // let the chat service handle the authentication failure
        if(getActivity() != null)
        {
            ChatService.showAuthError(getActivity(), error, true);
        }
    }

    /**
     * Acts only when the adapter is empty. In portrait the empty container fades in and the list
     * fades out; in landscape the list stays and the empty view stays hidden (setEmptyVisible also
     * requires portrait). Either way a ChatListEvent(true, false) tells listeners the list is
     * empty.
     */
    protected void updateEmptyState()
    {
        boolean hasItems = adapter.getItemCount() > 0;

        if(!hasItems)
        {
            setRefreshVisible(!isPortrait);
            setEmptyVisible(isPortrait);

            // let the listeners know that the list is now empty
            EventBusManager.post(new ChatListEvent(true, false));
        }
    }

    /**
     * Used after an undo; when the adapter has items again it brings the list back over the empty
     * view and posts a ChatListEvent carrying the restored conversation.
     */
    protected void showConversation(ChatConversation conversation)
    {
        boolean hasItems = adapter.getItemCount() > 0;

        if (hasItems)
        {
            setRefreshVisible(true);
            setEmptyVisible(false);

            EventBusManager.post(new ChatListEvent(true, true, conversation));
        }
    }

    /**
     * Swipe-to-delete with undo. The item is only hidden via markSwiped; the server delete waits
     * until the snackbar is dismissed by timeout, by another snackbar replacing it, or manually.
     * Dismissal through the undo action or a user swipe of the snackbar does not delete.
     */
    protected void onItemSwiped(RecyclerView.ViewHolder viewHolder)
    {
        if (adapter != null)
        {
            final Resources resources = BaseApplication.getAppResources();
            final CharSequence deleteText = formatSnackbarText(resources.getText(ResourceIds2.conversationDeleted));
            // The position is captured now so that undo can reinsert the conversation where it
            // was, even after the list shifts.
            final int position = viewHolder.getAdapterPosition();
            final ChatConversation conversation = adapter.getConversations().get(position);

            // setup an undo deleting action
            final Snackbar snackbar = Snackbar.make(rootView, deleteText, Snackbar.LENGTH_LONG);
            snackbar.setCallback(new Snackbar.Callback()
            {
                @Override
                public void onDismissed(Snackbar snackbar, int event)
                {
                    super.onDismissed(snackbar, event);

                    if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT
                            || event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE
                            || event == Snackbar.Callback.DISMISS_EVENT_MANUAL)
                    {
                        // only when the snackbar is dismissed in these ways will actually delete from the server
                        deleteConversations(conversation);
                    }
                }

                @Override
                public void onShown(Snackbar snackbar)
                {
                    super.onShown(snackbar);
                    // By the time the snackbar is shown markSwiped has run, so this is where the
                    // last swiped item can switch the screen to the empty state.
                    updateEmptyState();
                }
            }).setActionTextColor(ContextCompat.getColor(getActivity(), ColorRes.snackbarActionColor));

            snackbar.setAction(ResourceIds2.undo, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Removing the callback first stops the dismissal caused by pressing undo from
                    // reaching onDismissed.
                    snackbar.setCallback(null);

                    if (adapter != null)
                    {
                        adapter.restoreConversation(conversation, position);
                    }

                    showConversation(conversation);

                    // Only a restored first item needs the scroll, so it is not left above the
                    // visible area.
                    if (recyclerView != null && position == 0)
                    {
                        recyclerView.scrollToPosition(0);
                    }

                    CharSequence restoredText = formatSnackbarText(resources.getText(ResourceIds2.conversationRestored));
                    Snackbar.make(rootView, restoredText, Snackbar.LENGTH_SHORT).show();
                }
            });

            snackbar.show();

            // temporarily hide the item from the list until undone
            adapter.markSwiped(conversation);
        }
    }

    /**
     * The empty and list views are recalculated only when a temporary conversation was actually
     * removed; otherwise visibility is left alone.
     */
    public void removeTemporaryConversation()
    {
        if (adapter != null && adapter.hasTemporaryConversation())
        {
            adapter.removeTemporaryConversation();
            setEmptyVisible(!hasConversations());
            setRefreshVisible(hasConversations());
        }
    }

    public void setRequiresServerUpdate(boolean requiresServerUpdate)
    {
        this.requiresServerUpdate = requiresServerUpdate;
    }

    /**
     * Stores the inverse of active, so setActive(true) reports no conversation shown.
     */
    public void setActive(boolean active)
    {
        conversationShown = !active;
    }

    public void setConversationVisible(boolean visible)
    {
        conversationShown = visible;
    }

    public boolean isConversationShown()
    {
        return conversationShown;
    }

    public boolean hasSelectedConversation()
    {
        return adapter != null && adapter.getSelectedConversation() != null;
    }

    public void setSelectedConversation(ChatConversation conversation)
    {
        if (adapter != null)
            adapter.setSelectedConversationId(conversation == null ? null : conversation.getId());
    }

    public void clearSelection()
    {
        if (adapter != null)
            adapter.resetSelection();
    }

    /**
     * Only sets the flag; the recipients are re-read on the next load, from the server when
     * fromServer is true.
     */
    public void reloadRecipients(boolean fromServer)
    {
        requiresServerUpdate = fromServer;
    }

    /**
     * Selection highlighting is a landscape feature, so portrait ignores this.
     */
    public void notifyConversationSelected(ChatConversation item)
    {
        if (!isPortrait && adapter != null)
        {
            adapter.selectConversation(item);
        }
    }

    /**
     * Deletes on a background AsyncTask and then starts a fresh ConversationLoader with
     * refreshRequested true. That reload reads from the server only if requiresServerUpdate is
     * already set; otherwise it reads ChatService's list. A null or empty argument does nothing.
     */
    protected void deleteConversations(final ChatConversation... conversations)
    {
        if(conversations == null || conversations.length <= 0)
        {
            return;
        }

        Timber.d("Starting server delete request");

        // delete the conversations in a background thread
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... params)
            {
                ChatAccountChecker.getInstance().deleteConversations(conversations);
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid)
            {
                // onPostExecute runs on the main thread, so replacing loadTask here stays in step
                // with the other places that start loads.
                TaskUtils.isTaskRunning(loadTask, true);
                loadTask = new ConversationLoader(true);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        task.execute();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (getAnalyticsScreenName() != null && getActivity() != null)
        {
            HsAnalytics.trackScreen(getActivity(), getAnalyticsScreenName());
        }
    }

    /**
     * Returns true to consume Back. The delete FAB being visible is used as the sign that
     * selection mode is on; Back then leaves selection mode without reporting deleted items (count
     * 0).
     */
    @Override
    public boolean onBackPressed()
    {
        if (rootView == null)
        {
            return false;
        }

        View fab = rootView.findViewById(IdRes.deleteFab);

        if (fab != null && fab.getVisibility() == View.VISIBLE) // selection mode is on
        {
            // if the client is currently in selection mode, back exits that mode
            setSelectionMode(false, 0);

            if(adapter != null)
            {
                adapter.setSelectionMode(false);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Cancelling the dialog form of this list means no conversation is active in ChatService
        // any more.
        ChatService.getInstance().setActiveConversation(null);
    }

    /**
     * Restores the selected conversation ID and the temporary-conversation flag. A server update
     * is needed only if the saved state says the list was empty. pendingInitialSetup is forced
     * true so createContentView resets the container visibility. Without saved state, only the
     * adapter is created with defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate() was called: " + (savedInstanceState != null));

        String selectedConversationId = null;
        boolean hasTemporaryConversation = false;

        if(savedInstanceState != null)
        {
            selectedConversationId = savedInstanceState.getString("selectedConversation");
            requiresServerUpdate = !savedInstanceState.getBoolean("hasConversationList", false);
            pendingInitialSetup = true;
            hasTemporaryConversation = savedInstanceState.getBoolean("hasTemporaryConversation", false);

            Timber.d("Requires Server Update? " + requiresServerUpdate);
        }

        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The adapter keeps a visible selection only in landscape and not when shown as an alert
        // dialog.
        adapter = new ConversationAdapter(getActivity(), (!isPortrait && !isAlertDialog()), this);
        adapter.setSelectedConversationId(selectedConversationId);
        adapter.setHasTemporaryConversation(hasTemporaryConversation);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        TaskUtils.isTaskRunning(loadTask, true);
    }

    /**
     * Any unsent temporary conversation is dropped whenever the dialog is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        removeTemporaryConversation();
    }

    /**
     * Reacts to chat updates. Added or removed conversations force a server reload. Read receipts
     * just refresh the adapter's data. Other conversation updates drop a temporary conversation,
     * or select the updated conversation and scroll to the top.
     */
    public void onEvent(ChatMessageEvent event)
    {
        Timber.d("ChatMessageEvent: " + event.isUpdate() + " " + event.hasNewConversations() + " " + event.hasRemovedConversations());

        // While a temporary conversation exists none of the branches below run, including reloads
        // for new conversations.
        if(adapter != null && adapter.hasTemporaryConversation())
        {
            // the conversation items are not updated while a temporary conversation is active
            return;
        }

        if(event.isUpdate() && (event.hasNewConversations() || event.hasRemovedConversations()))
        {
            // the data for the loaded conversations has been updated in the
            // background and needs to be re-loaded
            requiresServerUpdate = true;

            TaskUtils.isTaskRunning(loadTask, true);
            loadTask = new ConversationLoader(true);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (event.isConversationUpdate())
        {
            if (event.isReadReceipt())
            {
                // a conversation has been marked as read, so update the list in real time
                Timber.d("Updating conversation after it was marked as read");
                // adapter is not null-checked in this branch; the events are expected only after
                // onCreate has run.
                adapter.refreshData();
            }
            else if (adapter.hasTemporaryConversation())
            {
                adapter.removeTemporaryConversation();
                adapter.notifyDataSetChanged();
            }
            else if (event.getConversation() != null)
            {
                adapter.refreshData();
                adapter.selectConversation(event.getConversation());
                // Scrolls to the top without animation after selecting the updated conversation.
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume so push callbacks reach this fragment only
        // while it is in the foreground.
        PushNotificationManager.unregisterListener(this, true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        KeyboardUtils.hideKeyboard(getView());
        PushNotificationManager.registerListener(this, true);

        // Notifications for conversations already on screen are cleared, since the user can now
        // see them.
        if(adapter != null && getActivity() != null && PushNotificationManager.hasNotifications(adapter.getConversations()))
        {
            PushNotificationManager.clearNotifications(getActivity(), adapter.getConversations());
        }
    }

    /**
     * Saves the selected conversation ID, whether the adapter had items, and the
     * temporary-conversation flag, all read back in onCreate. loadConversationList is read back in
     * createContentView to restart a load that was interrupted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Timber.d("onSaveInstanceState() was called");

        // adapter is dereferenced without a check here, relying on onCreate having created it.
        ChatConversation selectedConversation = adapter.getSelectedConversation();

        if(selectedConversation != null)
        {
            outState.putString("selectedConversation", selectedConversation.getId());
        }

        outState.putBoolean("hasConversationList", adapter != null && adapter.getItemCount() > 0);
        outState.putBoolean("hasTemporaryConversation", adapter != null && adapter.hasTemporaryConversation());

        // if the conversation list has not populated the client may be loading it:
        if (!hasConversations())
        {
            // save whether the list was still loading so that loading can resume when the view is re-created
            outState.putBoolean("loadConversationList", TaskUtils.isTaskRunning(loadTask, false));
        }
    }

    /**
     * The empty container can only fade in in portrait; in landscape any call fades it out.
     */
    protected void setEmptyVisible(boolean visible)
    {
        if(rootView != null)
        {
            // find the views that need to be transitioned
            View emptyContainer = rootView.findViewById(IdRes.emptyContainer);

            if (emptyContainer != null)
            {
                fadeView(emptyContainer, visible && isPortrait);
            }
        }
    }

    protected void setErrorVisible(boolean visible)
    {
        if(rootView != null)
        {
            View errorContainer = rootView.findViewById(IdRes.errorContainer);

            if (errorContainer != null)
            {
                fadeView(errorContainer, visible);
            }
        }
    }

    public void setRefreshVisible(boolean visible)
    {
        if(rootView != null)
        {
            View refresher = rootView.findViewById(IdRes.refreshLayout);

            if (refresher != null)
            {
                fadeView(refresher, visible);
            }
        }
    }

    /**
     * Fades the progress view in or out and, in both cases, stops the SwipeRefreshLayout spinner,
     * so a pull-to-refresh spinner never stays on while the loading view is shown or after a load
     * ends.
     */
    protected void setLoadingVisible(boolean visible)
    {
        if(rootView != null)
        {
            View loading = rootView.findViewById(android.R.id.progress);

            if (loading != null)
            {
                fadeView(loading, visible);
            }

            SwipeRefreshLayout refreshContainer = (SwipeRefreshLayout)rootView.findViewById(IdRes.refreshLayout);

            if (refreshContainer != null)
            {
                refreshContainer.setRefreshing(false);
            }
        }
    }

    protected void setComposeFabVisible(boolean visible)
    {
        if(rootView != null)
        {
            FloatingActionButton compose = (FloatingActionButton)rootView.findViewById(IdRes.composeFab);

            if(compose != null)
            {
                // When the mraDisableIdx config flag is set the compose FAB is always hidden,
                // whatever visible asks for.
                if (AppConfig.getInstance().getBoolean("mraDisableIdx"))
                {
                    compose.hide(); // hide the compose fab
                    return;
                }

                if (visible)
                {
                    compose.show();
                }
                else
                {
                    compose.hide();
                }
            }
        }
    }

    /**
     * Refreshes the display of the conversation list.
     * @param showError only logged.
     */
    public void refreshList(boolean showError)
    {
        Timber.d("updateList(" + showError + ")");

        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates the layout, wires the error retry, pull-to-refresh, swipe-to-delete and the three
     * FABs to the adapter and the load logic, then restores visibility. A pending initial setup
     * applies the saved-state look. A re-created view without conversations (not in a dialog)
     * shows the empty state. A load that was running at save time is restarted.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(ResourceIds.conversationListLayout, container, false);

        if(rootView != null)
        {
            View emptyContainer = rootView.findViewById(IdRes.emptyContainer);

            if(emptyContainer != null)
            {
                TextView emptyContainerTitle = (TextView)emptyContainer.findViewById(IdRes.emptyTitle);
                TextView emptyContainerSubtitle = (TextView)emptyContainer.findViewById(IdRes.emptySubtitle);

                // Under mraDisableIdx the empty state uses alternative title and subtitle strings,
                // matching the hidden compose FAB.
                if(AppConfig.getInstance().getBoolean("mraDisableIdx"))
                {
                    emptyContainerTitle.setText(ResourceIds2.emptyTitleNoIdx);
                    emptyContainerSubtitle.setText(ResourceIds2.emptySubtitleNoIdx);
                }
            }

            View errorContainer = rootView.findViewById(IdRes.errorContainer);

            if(errorContainer != null)
            {
                errorContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Tapping the error container retries with refreshRequested false, so a
                        // slow retry shows the delayed loading state.
                        TaskUtils.isTaskRunning(loadTask, true);
                        loadTask = new ConversationLoader(false);
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }

            SwipeRefreshLayout refresher = (SwipeRefreshLayout)rootView.findViewById(IdRes.refreshLayout);

            if (refresher != null)
            {
                refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        // A pull-to-refresh always forces a server fetch, then loads with
                        // refreshRequested true so the delayed loading state is skipped.
                        requiresServerUpdate = true;
                        loadConversations(true);
                    }
                });
            }

            recyclerView = (RecyclerView)rootView.findViewById(IdRes.conversationList);
            RecyclerView.LayoutManager _layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(_layoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);

            // Only left swipes (ItemTouchHelper.LEFT) with no drag directions trigger
            // onItemSwiped; the colour and drawable IDs style the background revealed behind the
            // item.
            SwipeToDeleteCallback _swipeCallback = new SwipeToDeleteCallback(0, ItemTouchHelper.LEFT,
                    ColorRes.swipeDeleteBackground,
                    DrawableIds.swipeDeleteIcon,
                    new SwipeToDeleteCallback.OnSwipeListener()
                    {
                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
                        {
                            onItemSwiped(viewHolder);
                        }
                    });

            ItemTouchHelper helper = new ItemTouchHelper(_swipeCallback);
            helper.attachToRecyclerView(recyclerView);

            FloatingActionButton fabSelectionMode = (FloatingActionButton)rootView.findViewById(IdRes.selectionFab);

            if (fabSelectionMode != null)
            {
                fabSelectionMode.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (adapter != null)
                        {
                            // The selection FAB leaves selection mode through the adapter, which
                            // is expected to report back through setSelectionMode.
                            adapter.setSelectionMode(false);
                        }
                    }
                });
            }

            FloatingActionButton fabDelete = (FloatingActionButton) rootView.findViewById(IdRes.deleteFab);

            if(fabDelete != null)
            {
                fabDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (adapter != null)
                        {
                            // The selected conversations are sent for deletion before the
                            // adapter's selection mode is set, so they are read while still
                            // selected.
                            deleteConversations(adapter.getSelectedConversations());
                            adapter.setSelectionMode(true);
                            updateEmptyState();
                        }
                    }
                });
            }

            FloatingActionButton fabAdd = (FloatingActionButton)rootView.findViewById(IdRes.composeFab);

            if(fabAdd != null)
            {
                fabAdd.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A ChatListEvent with a null conversation is the signal used here to
                        // start composing a new chat.
                        EventBusManager.post(new ChatListEvent(null, false));
                        HsAnalytics.trackEvent("chat", "compose chat", "from conversation list");
                    }
                });
            }

            // Uses hasConversations, which at this point reflects only the adapter's current list,
            // since no load has run yet in this view.
            if (pendingInitialSetup)
            {
                setEmptyVisible(!hasConversations());
                setErrorVisible(false);
                setLoadingVisible(false);
                setRefreshVisible(hasConversations());
                setComposeFabVisible(true);

                setPendingInitialSetup(false);
            }

            // when the view is re-created without any conversations, show the empty state
            if (savedInstanceState != null && !hasConversations() && !isAlertDialog())
            {
                setEmptyVisible(true);
                setRefreshVisible(false);
            }

            // if the conversation list was loading when the activity was destroyed, load the list again
            if (savedInstanceState != null && savedInstanceState.getBoolean("loadConversationList", false))
            {
                loadConversations(false);
            }
        }

        return rootView;
    }

    /**
     * Loads conversations off the main thread and applies the result to the fragment's views in
     * onPostExecute. Errors from the server fetch are kept in error rather than thrown.
     */
    class ConversationLoader extends AsyncTask<Void, Long, List<ChatConversation>>
    {
        /**
         * Set only when the server result reports an error; an authentication error leads to
         * handleAuthError instead of the error view.
         */
        private Exception error;

        private boolean refreshRequested;

        public ConversationLoader(boolean refreshRequested)
        {
            this.refreshRequested = refreshRequested;
        }

        /**
         * Returns the conversationId argument until argConsumed is set, then null.
         */
        private String getConversationIdArg()
        {
            return !argConsumed && getArguments() != null && getArguments().containsKey("conversationId")
                    ? getArguments().getString("conversationId")
                    : null;
        }

        /**
         * Posts a ChatListEvent whose flag tells whether this is already the adapter's selected
         * conversation, highlights it in landscape, and marks the argument consumed. A null
         * conversation (unknown ID) leaves argConsumed false, so later loads try again.
         */
        private void selectConversation(ChatConversation conversation)
        {
            if(conversation != null)
            {
                EventBusManager.post(new ChatListEvent(conversation,
                        conversation.equals(adapter.getSelectedConversation())));
                notifyConversationSelected(conversation);
                argConsumed = true;
            }
        }

        /**
         * True only for a pull-to-refresh in landscape while the adapter shows nothing; then the
         * adapter refreshes in place instead of selecting the argument conversation.
         */
        private boolean shouldReselectCurrent()
        {
            return adapter.isEmpty() && refreshRequested && !isPortrait;
        }

        /**
         * True in landscape outside dialogs when both the adapter and the loaded list have items;
         * the first loaded conversation is then announced for display.
         */
        private boolean shouldSelectFirst(final List<ChatConversation> conversations)
        {
            return !adapter.isEmpty() && conversations != null && conversations.size() > 0
                    && !isPortrait && !isAlertDialog();
        }

        @Override
        protected List<ChatConversation> doInBackground(Void... params)
        {
            if(requiresServerUpdate)
            {
                final ChatResult<List<ChatConversation>> result = ChatAccountChecker.getInstance().fetchConversations();

                // A successful fetch with data clears requiresServerUpdate so the next load reads
                // ChatService's list; a null result with no error returns null and leaves the flag
                // set.
                if (!result.hasError() && result.getData() != null)
                {
                    requiresServerUpdate = false;
                    return result.getData();
                }
                else
                {
                    if (result.hasError())
                    {
                        error = result.getError();
                    }

                    return null;
                }
            }

            return ChatService.getInstance().getConversations();
        }

        /**
         * A null result (server error or no data) shows the error view instead of the list. An
         * authentication error returns right after hiding the loading view, before any event or
         * other visibility change.
         */
        @Override
        protected void onPostExecute(List<ChatConversation> conversations)
        {
            setLoadingVisible(false);

            if(error != null && error instanceof ChatAuthenticationException)
            {
                handleAuthError((ChatAuthenticationException)error);
                return;
            }

            if (conversations != null && shouldSelectFirst(conversations))
            {
                // select the first conversation in the list
                EventBusManager.post(new ChatListEvent(true, conversations.size() > 0, conversations.get(0)));
                Timber.d("Selecting first conversation in list after successful load");
            }
            else
            {
                // let the activity know that loading has finished
                EventBusManager.post(new ChatListEvent(conversations != null, conversations != null && conversations.size() > 0));
            }

            if(conversations != null)
            {
                setErrorVisible(false);

                setEmptyVisible(conversations.size() == 0 && !isAlertDialog());
                // The list stays visible even with zero conversations in a dialog or in landscape;
                // only portrait outside a dialog switches entirely to the empty view.
                setRefreshVisible(conversations.size() > 0 || isAlertDialog() || !isPortrait);
                setComposeFabVisible(true);

                refreshList(refreshRequested);

                String conversationId = getConversationIdArg();

                if(shouldReselectCurrent())
                {
                    adapter.refreshData();
                    ChatStateManager.getInstance().setRequiresUpdate(false);
                    Timber.d("Updating the currently selected conversation in list");
                }
                else if(!TextUtils.isEmpty(conversationId))
                {
                    // select the conversation with the ID passed in as an argument
                    selectConversation(ChatService.getInstance().getConversation(conversationId));
                }
            }
            else
            {
                setRefreshVisible(false);
                setErrorVisible(true);
            }

            // Clearing the field lets TaskUtils checks and the delayed loading runnable see that
            // no load is in progress.
            loadTask = null;
        }

        @Override
        protected void onPreExecute()
        {
            Timber.d("Requires Server Update (Background)? " + requiresServerUpdate);

            // if this is automatic, do not show the loading indicator until
            // after 250ms. This will ensure that quick loads do not give
            // the appearance of the background process hanging
            if(!refreshRequested)
            {
                // The runnable checks whether this loader is still running after 250 ms; a load
                // that finished sooner never switches the screen to the loading state.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (TaskUtils.isTaskRunning(ConversationLoader.this, false))
                        {
                            // switching to the loading state fades out all the other contents
                            setEmptyVisible(false);
                            setErrorVisible(false);
                            setRefreshVisible(false);
                            setLoadingVisible(true);
                        }
                    }
                }, 250);
            }
        }
    }
}
