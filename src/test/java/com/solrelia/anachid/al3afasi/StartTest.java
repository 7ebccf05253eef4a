/*
 * Checks what the first launcher start shows. It expects the sample playlist saved to
 * Audio72652_playlist.json with status SAVED, the toolbar title, four rows, and the first track
 * loaded with its times and the pause button shown.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartExpandsTheSamplePlaylistAndShowsIt() {
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // CATEGORY_LAUNCHER marks this as a launcher start, and setup() takes the activity through
        // create to resume.
        ActivityController<Audio72652> controller = Robolectric.buildActivity(Audio72652.class, launch).setup();
        // Tasks, started services and main-looper posts that the start queued only run in
        // Host.run(), so the state is read after it.
        host.run();
        Audio72652 activity = controller.get();

        assertEquals(PlaylistStatus.SAVED, Audio72652_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio72652_playlist.json").exists());
        assertEquals("Anachid", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Live stream", ((TextView) list.getChildAt(3).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Tone A", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        // 0:02 is the first track's length, which Host works out from tone_a.wav's header.
        assertEquals("0:02", text(activity, R.id.time_total));
        // Pause is shown and play is hidden, so the test expects the first track to be playing
        // after launch.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private static String text(Audio72652 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
