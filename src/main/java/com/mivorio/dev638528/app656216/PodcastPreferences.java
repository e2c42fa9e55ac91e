/*
 * A settings screen whose toolbar acts as the action bar and whose body is a
 * PodcastPreferencesFragment placed in the podcast_pref_content container. The static
 * getDefaultPlayMode reads, from default SharedPreferences, the play mode that the fragment's list
 * edits. Pressing Up closes the screen, and onStop reports the stop to SessionTracker.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar   toolbar;

    /**
     * Returns STREAM when nothing is stored. Any stored value must be a PlayerType constant name
     * for valueOf to accept it. The key is the same one the fragment's ListPreference writes.
     */
    public static PlayerType getDefaultPlayMode(final Context context)
    {
        PlayerType result = PlayerType.STREAM;

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPreferences != null)
        {
            result = PlayerType.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return result;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace installs a new fragment in the container on every onCreate, swapping out
        // whatever is already there.
        PodcastPreferencesFragment fragment = new PodcastPreferencesFragment();

        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.podcast_pref_content,
                                            fragment)
                                   .commit();

        // The layout's toolbar, when present, becomes the action bar; the action bar is set up
        // either way if one exists.
        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();

        // Close the activity when the toolbar's home button is pressed.
        if (itemId == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        SessionTracker.activityStopped(this);
    }
}
