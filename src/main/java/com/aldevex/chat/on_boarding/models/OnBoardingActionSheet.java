package com.aldevex.chat.on_boarding.models;

/** A form shown over the conversation ("sheetType"); also the auth type chooser. */
public class OnBoardingActionSheet extends OnBoardingStep {

    public static final Creator<OnBoardingActionSheet> CREATOR = creator(OnBoardingActionSheet.class);

    public enum ActionSheetType { BROKER_LOGIN, CHOOSE_MLS, CONFIRM, CREATE_ACCOUNT, LOGIN, MLS_CREDENTIALS, VERIFY }

    ActionSheetType sheetType;

    public ActionSheetType getSheetType() {
        return sheetType;
    }
}
