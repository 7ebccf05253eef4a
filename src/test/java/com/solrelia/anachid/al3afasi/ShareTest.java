/*
 * Checks the text the activity puts in an ACTION_SEND intent, both from the context menu (group 4,
 * item id is the row) and from the options menu. The text is "Listening to" and the title, then
 * any artist, album and year that are set, in parentheses joined by ", ". The web address follows
 * only for the remote track. Host.run() after a play or stop lets AudioService act before the next
 * share.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Host host;
    private Audio72652 activity;
    private Playlist playlist;

    @Before
    public void start() {
        host = new Host();
        // Unlike the launcher intent in the other tests, this ACTION_MAIN intent carries no
        // launcher category.
        activity = Robolectric.buildActivity(Audio72652.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.run();
        // This is the adapter's own playlist, so edits to its items show up in the next share
        // text.
        playlist = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String sharedText() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void contextShareSendsTheTrackWithItsDetailsAndWebAddress() {
        // Item id 2 is the remote track, so its address follows the details "(Artist, 2020)".
        AudioItem remote = playlist.getItem(2);
        remote.artist = "Artist";
        remote.year = "2020";
        activity.onContextItemSelected(new RoboMenu().add(4, 2, 0, "Share"));
        assertEquals("Listening to Remote tone (Artist, 2020) http://localhost:47652/remote_tone.wav", sharedText());

        playlist.getItem(1).album = "Album";
        activity.onContextItemSelected(new RoboMenu().add(4, 1, 0, "Share"));
        assertEquals("Listening to Tone B (Album)", sharedText());
    }

    @Test
    public void optionsShareTellsThePlayingTrackElseTheCurrentItemElseTheTitle() {
        // Playing row 2 makes the options share name the playing track.
        activity.onItemClick(2);
        host.run();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Remote tone http://localhost:47652/remote_tone.wav", sharedText());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        // Once stopped, the share falls back to the current item, still row 2, and picks up the
        // year added here.
        playlist.getItem(2).year = "1999";
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Remote tone (1999) http://localhost:47652/remote_tone.wav", sharedText());

        // With no current item, the share gives the app title.
        playlist.setCurrentIndex(-1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Anachid", sharedText());
    }

    @Test
    public void gotoCurrentTrackToasts() {
        // With this start no track is current, and the test expects only a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
