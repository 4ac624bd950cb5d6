package com.aldevex.chat.on_boarding.models;

/** Waits up to delaySeconds for the first launch's details (an agent's branding), then goes on. */
public class OnBoardingWaitForFirstLaunch extends OnBoardingStep {

    public static final Creator<OnBoardingWaitForFirstLaunch> CREATOR = creator(OnBoardingWaitForFirstLaunch.class);

    long delaySeconds;

    public long getDelaySeconds() {
        return delaySeconds;
    }
}
