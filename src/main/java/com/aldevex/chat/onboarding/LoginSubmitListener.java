/*
 * Passes credentials from the login-options screen into the onboarding controller. A submission is
 * tracked in analytics, then, only if the host is still active, it is dispatched through the
 * stored action with a nested Callback. That Callback starts a request whose result goes to the
 * login-specific callback given when the listener was built.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.aldevex.chat.onboarding.tasks.OnBoardingRequestTask;
import com.aldevex.fragments.LoginWithOptionsFragment;

class LoginSubmitListener implements LoginWithOptionsFragment.LoginCallback {

    final OnBoardingAction action;
    final OnBoardingRequestTask.OnBoardingCallback callback;
    final OnBoardingController controller;
    
    LoginSubmitListener(OnBoardingController controller, OnBoardingAction action, OnBoardingRequestTask.OnBoardingCallback callback) {
        this.controller = controller;
        
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void onCredentialsReady(JsonElement payload) {
        HsAnalytics.trackEvent("onboarding", "submit login");
        if(controller.host.isActive()) {
            controller.dispatchEvent((OnBoardingEventHandler) action, payload, new Callback(this),true);
        }
    }
    
    /**
     * Whatever action arrives is turned into a request via startRequest, which replaces any
     * running request and shows progress. The login sheet's callback then handles the error or
     * success.
     */
    static class Callback implements OnBoardingAction.ActionListener {
        private final LoginSubmitListener listener;

        Callback(LoginSubmitListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleAction(OnBoardingAction action, JsonElement payload, boolean clearProgress) {
            listener.controller.startRequest(action, payload, listener.callback);
        }
    }
}
