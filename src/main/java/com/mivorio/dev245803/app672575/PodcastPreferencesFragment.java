package com.mivorio.dev245803.app672575;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newPreferenceScreen = a_4.a(d_3, a_4.b);
        boolean oldScreen = false;
        PreferenceManager preferenceManager = a_4;
        if (newPreferenceScreen != preferenceManager.b) {
            if (preferenceManager.b != null) {
                preferenceManager.b.l();
            }

            preferenceManager.b = newPreferenceScreen;
            oldScreen = true;
        }

        if (oldScreen && newPreferenceScreen != null){
            b = true;

            if (c_3 && (!e.hasMessages(1))) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        playModePreference = (ListPreference) a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence)(playModePreference.f().toString()));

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
            sPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            pref.a(((ListPreference)pref).f());
        }
    }
}
