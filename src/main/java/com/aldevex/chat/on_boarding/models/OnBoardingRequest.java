package com.aldevex.chat.on_boarding.models;

/**
 * Asks the server for the next actions, sending its "name" and the payload (OnBoardingRequestTask).
 * A new one starts the flow; a login one logs in with the payload's email and password.
 */
public class OnBoardingRequest extends OnBoardingStep {

    public static final Creator<OnBoardingRequest> CREATOR = creator(OnBoardingRequest.class);

    String name = "start";

    public OnBoardingRequest() {
        type = ActionType.REQUEST;
    }

    public OnBoardingRequest(boolean login) {
        this();
        if (login) {
            name = "login";
        }
    }
}
