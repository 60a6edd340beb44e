package com.mivorio.dev245803.app672575;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the list and episode screens: sets the layout through {@link #setContentView()}, the toolbar
 * as the action bar, and takes Up/Home to the parent that {@link #getParentClassNamesArray()} names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** The screens' receivers hear this app's own broadcasts only. */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    /** Tells whether a screen's parent can be reached; one per screen class. */
    public static class ActivityHelper {

        /** Called by InterstitialHelperBase once its pending action ran; the screens keep no ad state. */
        static void onInterstitialStateChanged() {
        }

        public boolean isReachable(MivorioActivity activity, String style) {
            return parentIntent(activity) != null;
        }

        /** An intent for the first parent that resolves to an activity of this app, or null. */
        static Intent parentIntent(MivorioActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    /** True if the base should colour the window from the toolbar swatch (none here). */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the parent screens, nearest first. */
    public abstract String[] getParentClassNamesArray();

    /** Toolbar colour and its text colour; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // no palette library: the toolbar has no sampled colours
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends every screen's onCreateOptionsMenu(Menu) once it has inflated its own menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = ActivityHelper.parentIntent(this);
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
