/*
 * A preference screen that inflates podcast_preferences and keeps each list preference's summary
 * showing its selected entry. It listens for preference changes only between onResume and onPause,
 * and refreshes the play-mode summary on every resume so changes made while paused still appear.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener  {
    private ListPreference playModePreference;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The key must match the one in the XML and must name a ListPreference, or the cast fails.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");

    }
    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        // Refreshed here because the listener is unregistered while paused, so a value changed in
        // the meantime would otherwise keep a stale summary.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // findPreference returns null for keys not on this screen, so the instanceof test skips
        // those as well as any non-list preference.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
