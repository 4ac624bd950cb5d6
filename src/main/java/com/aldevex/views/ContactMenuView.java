package com.aldevex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldevex.R;
import com.aldevex.agent.AccountUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;

/**
 * The map screen's contact line: the agency and its phone, which a tap dials; for an agent, the
 * menu of the agent's contacts and carts, a tap posting the ContactMenuOption chosen.
 */
public class ContactMenuView extends AppCompatTextView {

    public ContactMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (AccountUtils.isAgent()) {
                ContactMenuOption[] options = {ContactMenuOption.CONTACTS, ContactMenuOption.CARTS};
                CharSequence[] labels = {getContext().getString(options[0].labelResId), getContext().getString(options[1].labelResId)};
                new AlertDialog.Builder(getContext()).setItems(labels, (d, which) -> EventBusManager.post(options[which])).show();
            } else {
                getContext().startActivity(new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + AppConfig.getInstance().getString("AgencyPhoneNumber"))));
            }
        });
        refresh();
    }

    /** For an agent, the agent tools; else the agency the app is set up for, hidden without one. */
    public void refresh() {
        if (AccountUtils.isAgent()) {
            setText(R.string.agentTools);
            setVisibility(VISIBLE);
            return;
        }
        AppConfig config = AppConfig.getInstance();
        setText(config.getString("AgencyName") + "  " + config.getString("AgencyPhoneNumber"));
        setVisibility(TextUtils.isEmpty(config.getString("AgencyPhoneNumber")) ? GONE : VISIBLE);
    }
}
