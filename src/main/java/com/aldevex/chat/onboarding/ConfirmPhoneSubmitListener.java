/*
 * Forwards a submitted phone number from the confirmation screen to the onboarding controller.
 * Each submission is logged to analytics. The payload is dispatched through the stored action only
 * while the host reports itself active, together with a nested Callback. That Callback turns
 * whatever action results into a request, and the callback given at construction receives the
 * request's outcome.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.aldevex.chat.onboarding.tasks.OnBoardingRequestTask;
import com.aldevex.fragments.ConfirmPhoneNumberFragment;

class ConfirmPhoneSubmitListener implements ConfirmPhoneNumberFragment.PhoneCallback {
    
    final OnBoardingAction action;
    final OnBoardingRequestTask.OnBoardingCallback callback;
    final OnBoardingController controller;
    
    ConfirmPhoneSubmitListener(OnBoardingController controller, OnBoardingAction action, OnBoardingRequestTask.OnBoardingCallback callback) {
        this.controller = controller;
        
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void onPhoneSubmitted(JsonElement payload) {
        HsAnalytics.trackEvent("onboarding", "submit phone number");
        if(controller.host.isActive()) {
            controller.dispatchEvent((OnBoardingEventHandler) action, payload, new ConfirmPhoneSubmitListener.Callback(this),true);
        }
    }
    
    /**
     * Ignores clearProgress and passes the action to startRequest, which cancels any running
     * request and shows progress. The phone screen's own callback, not the controller, then gets
     * the error or completion.
     */
    static class Callback implements OnBoardingAction.ActionListener {
        private final ConfirmPhoneSubmitListener listener;

        Callback(ConfirmPhoneSubmitListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleAction(OnBoardingAction action, JsonElement payload, boolean clearProgress) {
            listener.controller.startRequest(action, payload, listener.callback);
        }
    }
}
