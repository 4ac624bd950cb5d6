package com.aldevex.chat.onboarding.tasks;

import android.os.AsyncTask;

import com.aldevex.BaseApplication;
import com.aldevex.auth.AuthUtils;
import com.aldevex.chat.ChatAccountChecker;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatModel;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.http.BaseHttpService.HttpMethod;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends an action and its payload to the server's onboarding flow (POST /chat/onboarding with this
 * device's id, the action's JSON, the value and the credentials so far). The answer's "action"
 * comes next; its "value", when given, replaces the payload. Once logged in, the chat account is set up.
 */
public class OnBoardingRequestTask extends AsyncTask<Void, Void, JsonObject> {

    public interface OnBoardingCallback {
        void onError(Exception e, OnBoardingAction action, JsonElement payload);

        void onComplete(OnBoardingAction action, JsonElement payload, OnBoardingAction nextAction);
    }

    private final OnBoardingCallback callback;
    private final JsonElement payload;
    private final OnBoardingAction action;
    private final Map<String, String> params = new HashMap<>();
    private Exception error;

    public OnBoardingRequestTask(OnBoardingCallback callback, JsonElement payload, OnBoardingAction action, String username, String password) {
        this.callback = callback;
        this.payload = payload;
        this.action = action;
        String device = BaseApplication.getPreferences().getString("onBoardingDevice", UUID.randomUUID().toString());
        BaseApplication.getPreferences().edit().putString("onBoardingDevice", device).apply();
        params.put("device", device);
        params.put("action", ChatModel.GSON.toJson(action, OnBoardingAction.class));
        params.put("value", String.valueOf(payload));
        params.put("username", username);
        params.put("password", password);
    }

    @Override
    protected JsonObject doInBackground(Void... voids) {
        try {
            JsonObject answer = ChatService.request(HttpMethod.POST, "onboarding", params);
            if (AuthUtils.isLoggedIn() && !ChatService.getInstance().isAuthenticated()) {
                // a login on the way (an agent's MLS or broker login) sets up the chat account, as the chat's own check does
                ChatAccountChecker.getInstance().checkAccount();
            }
            return answer;
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JsonObject answer) {
        if (answer == null) {
            callback.onError(error, action, payload);
        } else {
            callback.onComplete(action, answer.has("value") ? answer.get("value") : payload,
                    ChatModel.GSON.fromJson(answer.get("action"), OnBoardingAction.class));
        }
    }
}
