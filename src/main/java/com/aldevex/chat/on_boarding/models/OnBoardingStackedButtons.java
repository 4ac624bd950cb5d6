package com.aldevex.chat.on_boarding.models;

/** Buttons shown one above the other. */
public class OnBoardingStackedButtons extends OnBoardingButtons {

    public static final Creator<OnBoardingStackedButtons> CREATOR = creator(OnBoardingStackedButtons.class);
}
