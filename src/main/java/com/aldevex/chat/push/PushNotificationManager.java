package com.aldevex.chat.push;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import android.os.Handler;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.chat.ChatAccountChecker;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.events.EventBusManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;
import java.util.Map;

/**
 * New-message notifications, one per conversation (tagged with its id), and the screens that take
 * new messages themselves while they show (bus subscribers).
 */
public class PushNotificationManager {

    public static final String CHANNEL_ID = "chat";

    private static String activeConversationId = "";

    private static boolean reloadRecipients;

    private static NotificationManager notifications() {
        return (NotificationManager) BaseApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void initialize() {
        notifications().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_HIGH));
    }

    /** Push needs Google Play services. */
    public static boolean isAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void registerListener(Object listener, boolean isHandler) {
        EventBusManager.registerPushHandler(listener, isHandler);
    }

    public static void unregisterListener(Object listener, boolean isHandler) {
        EventBusManager.unregisterPushHandler(listener, isHandler);
    }

    /** The conversation on screen, whose messages need no notification ("" for none). */
    public static void setActiveConversationId(String conversationId) {
        activeConversationId = conversationId;
    }

    public static String getActiveConversationId() {
        return activeConversationId;
    }

    /**
     * A push's data (conversationId): the conversations are updated from the server in the
     * background, then the screens showing chat reload it (one not loaded before is a new one).
     */
    public static void onMessageReceived(Map<String, String> data) {
        new Thread(() -> {
            boolean known = ChatService.getInstance().getConversation(data.get("conversationId")) != null;
            ChatAccountChecker.getInstance().fetchConversations();
            new Handler(Looper.getMainLooper()).post(() -> {
                ChatConversation conversation = known ? ChatService.getInstance().getConversation(data.get("conversationId")) : null;
                reloadRecipients |= conversation == null;
                EventBusManager.post(new ChatMessageEvent(true, true, conversation));
            });
        }).start();
    }

    /** Whether a push came for a conversation not loaded yet (asked once). */
    public static boolean shouldReloadRecipients() {
        boolean reload = reloadRecipients;
        reloadRecipients = false;
        return reload;
    }

    public static void clearNotifications(Activity activity, ChatConversation conversation) {
        if (conversation != null && conversation.getId() != null) {
            notifications().cancel(conversation.getId(), 0);
        }
    }

    public static void clearNotifications(Activity activity, List<ChatConversation> conversations) {
        for (ChatConversation conversation : conversations) {
            clearNotifications(activity, conversation);
        }
    }

    public static boolean hasNotifications(List<ChatConversation> conversations) {
        for (StatusBarNotification notification : notifications().getActiveNotifications()) {
            for (ChatConversation conversation : conversations) {
                if (notification.getTag() != null && notification.getTag().equals(conversation.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the device is registered for push messages, after a registration's outcome. */
    public static void handleSuccess() {
        BaseApplication.getPreferences().edit().putBoolean("pushRegistered", true).apply();
    }

    public static void handleError() {
        BaseApplication.getPreferences().edit().putBoolean("pushRegistered", false).apply();
    }
}
