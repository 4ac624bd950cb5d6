/*
 * Gets a push token on a background thread, passing PushNotificationManager.onMessageReceived as
 * the handler for incoming pushes, then posts the token to the server's devices endpoint. The
 * outcome goes back to the listener on the main thread.
 */
package com.aldevex.chat.tasks;

import android.os.Handler;
import android.os.Looper;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.push.PushNotificationManager;
import com.aldevex.http.BaseHttpService;

import java.util.Collections;

import stubs.firebase.PushHost;

/** Registers this device's push token with the chat server. */
public class FcmRegisterDeviceTask {

    public enum Result { SUCCESS, ERROR }

    public interface ResultListener {
        void onResult(Result result, String resultText);
    }

    public static void register(ResultListener listener, boolean force) {
        registerDevice(listener);
    }

    public static void registerDevice(final ResultListener listener) {
        new Thread(() -> {
            // Only an exception from either step turns this to ERROR, with the exception's message
            // as the text; on success the text stays null.
            Result result = Result.SUCCESS;
            String text = null;
            try {
                String token = PushHost.register(PushNotificationManager::onMessageReceived);
                ChatService.request(BaseHttpService.HttpMethod.POST, "devices", Collections.singletonMap("token", token));
            } catch (Exception e) {
                result = Result.ERROR;
                text = e.getMessage();
            }
            // Copied to final locals because the lambda posted to the main looper can only capture
            // effectively final variables.
            final Result done = result;
            final String doneText = text;
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(done, doneText));
        }).start();
    }
}
