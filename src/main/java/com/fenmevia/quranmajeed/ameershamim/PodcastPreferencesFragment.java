package com.fenmevia.quranmajeed.ameershamim;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Podcast preference screen that reacts to changes in the default shared preferences while
 * resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener  {
    private ListPreference playModePreference;


    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a.a(d_3, this.b());
            // Stays non-null only when the preference screen was replaced
            PreferenceManager preferenceManager = this.a;
            if (preferenceScreen != preferenceManager.c) {
                PreferenceScreen oldScreen = preferenceManager.c;
                if (oldScreen != null) {
                    oldScreen.l();
                }

                preferenceManager.c = preferenceScreen;
                preferenceManager = this.a;
            } else {
                preferenceManager = null;
            }

            if (preferenceManager != null && preferenceScreen != null) {
                b = true;
                if (c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }

        // onResume uses playModePreference without a null check. The screen must therefore contain
        // a ListPreference keyed DEFAULT_PLAY_MODE.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");

    }
    @Override
    public void onPause() {
        super.onPause();

        // The listener is registered in onResume and removed here, so changes are handled only
        // while the screen is in front. Keep the two calls paired.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = a(key);

        // Keys with no matching preference, or whose preference is not a ListPreference, are
        // ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.a(listPref.f());
        }
    }
}
