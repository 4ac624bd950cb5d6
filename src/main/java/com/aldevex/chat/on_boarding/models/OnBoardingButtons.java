package com.aldevex.chat.on_boarding.models;

import com.aldevex.widgets.ChatButton;

import java.util.List;

/** Replies to tap, in a row; each button leads to its own action. */
public class OnBoardingButtons extends OnBoardingStep {

    public static final Creator<OnBoardingButtons> CREATOR = creator(OnBoardingButtons.class);

    List<ChatButton> buttons;

    public List<ChatButton> getButtons() {
        return buttons;
    }
}
