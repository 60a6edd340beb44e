/*
 * Opens the preferences screen and checks the default play mode. The mode starts as Stream. The
 * test then picks "Download and play" from the preference's list dialog. It checks that the choice
 * is stored under DEFAULT_PLAY_MODE, shown as the summary and returned by getDefaultPlayMode.
 * Finally it checks that Up navigation finishes the screen.
 */
package com.mivorio.dev245803.app672575;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingDownloadModeStoresItShowsItAndBecomesTheDefault() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(activity.getString(R.string.options_menu_preferences),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // tap the preference's row, then "Download and play" in the list it opens
        RecyclerView list = fragment.getListView();
        // Adapter position 0 must be the play-mode preference row for this click to open its
        // dialog.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Idling lets the dialog fragment's transaction commit, so it can be found by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        // Entry 1 of the dialog list is "Download and play"; idling again lets the preference
        // store the choice.
        shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();

        // The stored value is the enum constant's name, which getDefaultPlayMode maps back to
        // DOWNLOAD_AND_PLAY.
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY.name(),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
