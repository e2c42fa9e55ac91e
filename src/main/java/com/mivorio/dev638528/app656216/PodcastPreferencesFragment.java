/*
 * A preference screen loaded from the podcast_preferences XML that shows each list's chosen entry
 * as its summary. The play-mode summary is filled on resume. While the fragment is resumed it
 * listens to default SharedPreferences, so later changes to any list preference refresh that
 * summary. The listener is registered in onResume and removed in onPause.
 */
package com.mivorio.dev638528.app656216;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // This key is the same one getDefaultPlayMode reads.
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set here because the listener is only registered while the fragment is resumed, so
        // changes made while it was paused were not seen.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so those keys and non-list preferences are skipped.
        final Preference preference = findPreference(key);

        if (preference instanceof ListPreference)
        {
            preference.setSummary(((ListPreference)preference).getEntry());
        }
    }
}
