package com.aldevex.chat.on_boarding.models;

/**
 * A value typed in the message input: its android InputType and imeOptions, a pattern it must
 * match ("validation") and its hint. A skippable one may be left with back.
 */
public class OnBoardingUserInput extends OnBoardingStep {

    public static final Creator<OnBoardingUserInput> CREATOR = creator(OnBoardingUserInput.class);

    int inputType;
    int inputOptions;
    String validation;
    String hint;
    boolean skippable;

    public int getInputType() {
        return inputType;
    }

    public int getInputOptions() {
        return inputOptions;
    }

    public String getValidation() {
        return validation;
    }

    public CharSequence getHint() {
        return hint;
    }

    public boolean isSkippable() {
        return skippable;
    }
}
