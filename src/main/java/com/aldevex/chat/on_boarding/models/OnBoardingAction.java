package com.aldevex.chat.on_boarding.models;

import android.os.Parcelable;

/** One step of the chat-style onboarding, as the server sends it. */
public interface OnBoardingAction extends Parcelable {
}
