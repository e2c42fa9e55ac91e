package com.mivorio.dev638528.app656216;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * While resumed, it listens for preference changes and updates any list preference whose key
 * changed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        // Throws if called before super.onCreate.
        if (a_4 == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        final PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.b);
        boolean result = false;

        PreferenceManager manager = a_4;

        if (preferenceScreen != manager.b)
        {
            if (manager.b != null)
                manager.b.l();

            manager.b = preferenceScreen;

            result = true;
        }

        if (result &&
            preferenceScreen != null)
        {
            b = true;

            if (c_3 &&
                !e.hasMessages(1))
            {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up after the screen is installed above. The cast requires DEFAULT_PLAY_MODE to be
        // declared as a ListPreference.
        playModePreference = (ListPreference)a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        // Unregistered in onPause to pair with the registration in onResume, so changes arrive
        // only while the fragment is resumed.
        super.onPause();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume because changes made while paused are not delivered to this
        // listener.
        playModePreference.a((CharSequence)playModePreference.f().toString());

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        final Preference preference = a(key);

        // Only list preferences are handled; other keys are ignored.
        if (preference instanceof ListPreference)
        {
            preference.a(((ListPreference)preference).f());
        }
    }
}
