/*
 * Routes a submitted verification code from the code screen to the onboarding controller. The
 * submission is logged, and the payload is dispatched through the stored action only while the
 * host is active, with a nested Callback. That Callback makes the resulting action a request, and
 * the code-screen callback given at construction receives the outcome.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.aldevex.chat.onboarding.tasks.OnBoardingRequestTask;
import com.aldevex.fragments.PhoneCodeFragment;

class VerifyCodeSubmitListener implements PhoneCodeFragment.CodeSubmitListener {
    final OnBoardingAction action;
    final OnBoardingRequestTask.OnBoardingCallback callback;
    final OnBoardingController controller;
    
    VerifyCodeSubmitListener(OnBoardingController controller, OnBoardingAction action, OnBoardingRequestTask.OnBoardingCallback callback) {
        this.controller = controller;
        
        this.action = action;
        this.callback = callback;
    }
    
    @Override
    public void onCodeSubmitted(JsonElement payload) {
        HsAnalytics.trackEvent("onboarding", "submit verification code");
        if(controller.host.isActive()) {
            controller.dispatchEvent((OnBoardingEventHandler) action, payload, new VerifyCodeSubmitListener.Callback(this), true);
        }
    }
    
    /**
     * Drops clearProgress and starts a request for any action reported back. startRequest cancels
     * a running request first, and the code sheet's callback shows errors inline.
     */
    static class Callback implements OnBoardingAction.ActionListener {
        private final VerifyCodeSubmitListener listener;

        Callback(VerifyCodeSubmitListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleAction(OnBoardingAction action, JsonElement payload, boolean clearProgress) {
            listener.controller.startRequest(action, payload, listener.callback);
        }
    }
}
