package com.aldevex.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldevex.config.AppConfig;

/** The map screen's contact line: the agency and its phone; a tap dials it. */
public class ContactMenuView extends AppCompatTextView {

    public ContactMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> getContext().startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + AppConfig.getInstance().getString("AgencyPhoneNumber")))));
        refresh();
    }

    /** Shows the agency the app is set up for, and hides itself without one. */
    public void refresh() {
        AppConfig config = AppConfig.getInstance();
        setText(config.getString("AgencyName") + "  " + config.getString("AgencyPhoneNumber"));
        setVisibility(TextUtils.isEmpty(config.getString("AgencyPhoneNumber")) ? GONE : VISIBLE);
    }
}
