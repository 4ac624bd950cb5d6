/*
 * Shows a list of ChatButton replies as plain buttons, and each tap hands its ChatButton to the
 * listener given with the list. setButtons replaces whatever was shown before. Hiding keeps each
 * button's space.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/** The reply buttons under a chat: in a row (type 0) or stacked (type 1). */
public class ChatButtonContainer extends LinearLayout {

    public interface ButtonClickListener {
        void onButtonClick(ChatButton button);
    }

    public ChatButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any type other than 1 lays the buttons out in a row.
     */
    public void setButtonType(int type) {
        setOrientation(type == 1 ? VERTICAL : HORIZONTAL);
    }

    public void setButtons(List<ChatButton> buttons, final ButtonClickListener listener) {
        clearButtons();
        for (final ChatButton button : buttons) {
            Button view = new Button(getContext());
            view.setText(button.getText());
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onButtonClick(button);
                }
            });
            // The orientation is read here, so setButtonType must run before setButtons. In a row,
            // zero width with weight 1 splits the width evenly, so three buttons get a third each.
            addView(view, new LayoutParams(getOrientation() == VERTICAL ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void clearButtons() {
        removeAllViews();
    }

    public void hideButtons() {
        // INVISIBLE keeps the buttons' space, so the layout around the container does not shift.
        setButtonsVisibility(INVISIBLE);
    }

    public void showButtons() {
        setButtonsVisibility(VISIBLE);
    }

    private void setButtonsVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }
}
