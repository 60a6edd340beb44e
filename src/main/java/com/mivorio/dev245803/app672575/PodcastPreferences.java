/*
 * Settings screen that hosts PodcastPreferencesFragment in its layout, uses the layout's toolbar
 * as the action bar with an up button that closes the screen, and offers a static lookup of the
 * default play mode.
 */
package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences, the store the fragment's list
     * preference with that key writes to, and falls back to STREAM when unset; a stored string
     * that is not a PlayerType name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType ret = PlayerType.STREAM;
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sPref != null) {
            String playMode = sPref.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            ret = PlayerType.valueOf(playMode);
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        // set a custom toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up in the action bar closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releases AdLoader for this activity each time it stops.
        AdLoader.release(this);
    }
}
