/*
 * Checks the preferences screen on its own and as opened from either podcast screen, with a focus
 * on the DEFAULT_PLAY_MODE list: its summary, the value it stores and how it changes what the
 * episode's play button does. openList and openEpisode build the podcast screens through a fresh
 * ServiceHost and keep the list's controller in listController, so a test can return to the list
 * after opening an episode. choose and playMode both reach the preference fragment inside
 * podcast_pref_content, and choose lays it out first so that its rows exist.
 */
package com.mivorio.dev638528.app656216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The preferences screen, its DEFAULT_PLAY_MODE list and the play mode it gives the podcast screens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private ServiceHost host;
	/**
	 * Set by openList; openEpisode pauses and stops the list through it, and
	 * bothPodcastScreensOpenThePreferences reaches the list screen through it.
	 */
	private ActivityController<Podcast25007> listController;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void layout(Activity activity) {
		idle();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	private Podcast25007 openList() {
		// A new host on each call, so each list binds freshly registered services.
		host = new ServiceHost();
		listController = Robolectric.buildActivity(Podcast25007.class).setup();
		// Delivered twice so that work set off by the first pass is also handled before layout.
		host.deliver().deliver();
		layout(listController.get());
		return listController.get();
	}

	/** Opens the first episode from the list, as a tap on its row does. */
	private Podcast25007_Episode openEpisode() {
		Podcast25007 list = openList();
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
		idle();
		// The row's click started the episode screen; its intent is read back from the shadow and
		// used to build that screen.
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The list is paused before the episode screen is built and stopped after it, the order
		// Android uses when one activity covers another.
		listController.pause();
		Podcast25007_Episode episode = Robolectric.buildActivity(Podcast25007_Episode.class, intent).setup().get();
		listController.stop();
		// Hands the services the intents that both screens started.
		host.deliver();
		return episode;
	}

	private static void assertOpensPreferences(Activity screen) {
		// clickMenuItem returns true only when the screen handled the item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.preferences));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
	}

	private static ListPreference playMode(PodcastPreferences prefs) {
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		// Looked up by the key the screen stores the play mode under; getDefaultPlayMode reads the
		// same setting.
		return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
	}

	/** Taps the play-mode row and picks the entry at that index in its dialog. */
	private static void choose(PodcastPreferences prefs, int index) {
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		// Laid out so the fragment's list has child rows to click.
		layout(prefs);
		// Child 0 of the fragment's list is taken to be the play-mode row.
		fragment.getListView().getChildAt(0).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The index picks the dialog entry; index 1 stores DOWNLOAD in these tests.
		dialog.getListView().performItemClick(null, index, index);
		idle();
	}

	@Test
	public void bothPodcastScreensOpenThePreferences() {
		assertOpensPreferences(openEpisode());
		assertOpensPreferences(listController.get());
	}

	@Test
	public void playModeListShowsItsEntryAndUpdatesOnChange() {
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		idle();
		assertEquals(prefs.getString(R.string.options_menu_preferences), prefs.getSupportActionBar().getTitle());
		// Before any choice, the summary shows the stream entry.
		assertEquals(prefs.getString(R.string.pref_play_mode_stream), String.valueOf(playMode(prefs).getSummary()));

		// Entry 1 is the download entry: both the summary and getDefaultPlayMode follow it.
		choose(prefs, 1);
		assertEquals(prefs.getString(R.string.pref_play_mode_download), String.valueOf(playMode(prefs).getSummary()));
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
	}

	@Test
	public void upClosesTheScreen() {
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertFalse(prefs.isFinishing());
		Toolbar toolbar = prefs.findViewById(R.id.toolbar);
		// Every ImageButton in the toolbar is clicked; the up button is one of them, and its click
		// finishes the screen.
		for (int i = 0; i < toolbar.getChildCount(); ++i) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void chosenPlayModeReachesThePodcastScreens() {
		// Nothing chosen yet: the episode's play button streams.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
		Podcast25007_Episode episode = openEpisode();
		episode.findViewById(R.id.play).performClick();
		idle();
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Streaming sends the PLAY action to the audio service.
		assertEquals(ServiceHost.PKG + ".audio.action.PLAY", play.getAction());

		// "Download first" chosen: play asks for a download, which needs the (here removed) storage.
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// The choice is stored for the whole application, so the next episode opened uses it.
		choose(prefs, 1);
		episode = openEpisode();
		episode.findViewById(R.id.play).performClick();
		idle();
		// No service starts; a toast reports the missing storage instead.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(episode.getString(R.string.error_external_storage_not_available),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void valueChangedWhilePausedShowsOnResume() {
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences prefs = controller.get();
		idle();
		// Paused before the value changes, so only resume can bring the summary up to date.
		controller.pause();
		playMode(prefs).setValue(PlayerType.DOWNLOAD.name());
		// The summary still shows the stream entry while the screen is paused.
		assertEquals(prefs.getString(R.string.pref_play_mode_stream), String.valueOf(playMode(prefs).getSummary()));

		controller.resume();
		assertEquals(prefs.getString(R.string.pref_play_mode_download), String.valueOf(playMode(prefs).getSummary()));
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
	}
}
