/*
 * Connects the create-profile screen's sign-up event to the onboarding controller. It logs the
 * submission, and while the host is active it dispatches the form payload through the stored
 * action. The nested Callback then starts a request for the resulting action, and the
 * screen-specific callback passed in at construction gets the outcome.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.aldevex.chat.onboarding.tasks.OnBoardingRequestTask;
import com.aldevex.fragments.SignUpFragment;

class CreateProfileSubmitListener implements SignUpFragment.SignUpListener {
    final OnBoardingAction action;
    final OnBoardingRequestTask.OnBoardingCallback callback;
    final OnBoardingController controller;
    
    CreateProfileSubmitListener(OnBoardingController controller, OnBoardingAction action, OnBoardingRequestTask.OnBoardingCallback callback) {
        this.controller = controller;
        
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void onSignUp(JsonElement payload) {
        HsAnalytics.trackEvent("onboarding", "submit create profile");
        if(controller.host.isActive()) {
            controller.dispatchEvent((OnBoardingEventHandler) action, payload, new CreateProfileSubmitListener.Callback(this), true);
        }
    }
    
    /**
     * clearProgress is dropped here. Any action reported back becomes a request through
     * startRequest, so errors stay on the sign-up sheet instead of turning into a chat retry
     * message.
     */
    static class Callback implements OnBoardingAction.ActionListener {
        private final CreateProfileSubmitListener listener;

        Callback(CreateProfileSubmitListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleAction(OnBoardingAction action, JsonElement payload, boolean clearProgress) {
            listener.controller.startRequest(action, payload, listener.callback);
        }
    }
}
