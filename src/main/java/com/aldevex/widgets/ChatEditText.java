package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The message input: the keyboard's send action submits the typed text (as the special, typed
 * kind: a new conversation's first one has its contacts verified). With a listing draft waiting,
 * delete on an empty input takes the draft away.
 */
public class ChatEditText extends AppCompatEditText {

    public interface ChatEditTextListener {
        void onSubmit(CharSequence text, boolean isSpecial);

        /** The keyboard is being closed. */
        void onDismiss();

        default void onPropertyDraftRemoved() {
        }
    }

    private ChatEditTextListener listener;
    private boolean propertyDraftMode;
    private String validation;

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImeOptions(EditorInfo.IME_ACTION_SEND);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) {
                    listener.onSubmit(getMessage(), true);
                }
                return true;
            }
        });
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (propertyDraftMode && keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && length() == 0 && listener != null) {
                    propertyDraftMode = false;
                    listener.onPropertyDraftRemoved();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onDismiss();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setChatEditTextListener(ChatEditTextListener listener) {
        this.listener = listener;
    }

    public void setPropertyDraftMode(boolean propertyDraftMode) {
        this.propertyDraftMode = propertyDraftMode;
    }

    /** An onboarding answer's keyboard: android InputType and imeOptions. */
    public void configureInput(int inputType, int imeOptions) {
        setInputType(inputType);
        setImeOptions(imeOptions);
    }

    /** The pattern an answer must match; null takes any. */
    public void setValidation(String validation) {
        this.validation = validation;
    }

    public boolean isValid() {
        return validation == null || getMessage().toString().matches(validation);
    }

    public void reset() {
        setText("");
    }

    public CharSequence getMessage() {
        return String.valueOf(getText());
    }
}
