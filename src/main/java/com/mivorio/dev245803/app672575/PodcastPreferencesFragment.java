/*
 * Shows the preferences from the podcast_preferences XML and keeps each list preference's summary
 * equal to its chosen entry, listening for changes only between onResume and onPause.
 */
package com.mivorio.dev245803.app672575;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume because the change listener below only covers changes made while the
        // screen is visible.
        playModePreference.setSummary((CharSequence)(playModePreference.getEntry().toString()));

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sPref != null) {
            sPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sPref != null) {
            // Pairs with the registration in onResume, so no callbacks reach a paused fragment.
            sPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, and instanceof rejects null, so
        // unrelated keys are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference)pref).getEntry());
        }
    }
}
