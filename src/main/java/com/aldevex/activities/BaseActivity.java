package com.aldevex.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.aldevex.R;
import com.aldevex.events.EventBusManager;

import java.lang.reflect.Method;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the app's screens: toolbar, system bar colours, message dialogs, and event-bus
 * registration while started for screens with onEvent handlers.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private boolean hasEventHandlers;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        for (Method method : getClass().getMethods()) {
            hasEventHandlers |= method.getName().startsWith("onEvent");
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    /** Makes the layout's toolbar the action bar; screens with their own toolbar handling override it. */
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // sticky registration, so a screen also gets the last sticky event posted before it started
        if (hasEventHandlers) {
            EventBusManager.ensureRegistered(this);
        }
    }

    @Override
    public void onStop() {
        if (hasEventHandlers) {
            EventBusManager.unregister(this);
        }
        super.onStop();
    }

    public boolean isActivityActive() {
        return !isFinishing() && !isDestroyed();
    }

    public void setStatusBarColor(int color) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
    }

    /** Light (dark-icon) navigation bar; may be called before super.onCreate. */
    public void setLightNavigationBar(boolean light) {
        if (Build.VERSION.SDK_INT >= 26) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /** Lays the window out under a transparent status bar; called before super.onCreate. */
    protected void P(boolean underStatusBar) {
        View decor = getWindow().getDecorView();
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decor.setSystemUiVisibility(underStatusBar ? decor.getSystemUiVisibility() | layout
                : decor.getSystemUiVisibility() & ~layout);
        if (underStatusBar) {
            setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public void showMessageDialog(String message, boolean finishOnClose) {
        showErrorDialog(null, message, finishOnClose);
    }

    public void showError(String message, boolean finishOnClose) {
        showErrorDialog(getString(R.string.error_title), message, finishOnClose);
    }

    /** A dialog with an OK button; with finishOnClose the screen closes when it goes. */
    public void showErrorDialog(String title, String message, final boolean finishOnClose) {
        if (!isActivityActive()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        if (finishOnClose) {
            dialog.setOnDismissListener(d -> finish());
        }
        dialog.show();
    }
}
