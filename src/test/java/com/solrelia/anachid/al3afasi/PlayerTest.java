/*
 * Player tests launch Audio72652 through a Host, with AudioService playing Tone A, and drive it
 * through clicks, menu items and direct service calls. A local receiver collects every
 * STATE_CHANGED state into states, which is cleared once setup is done so each test sees only its
 * own changes. The asserts show the list order as Tone A, Tone B, Remote tone and Live stream, at
 * positions 0 to 3. Every helper that acts on the UI or moves the clock calls host.run() before
 * the asserts read the results.
 */
package com.solrelia.anachid.al3afasi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's jobs, through Audio72652 as it joins AudioService. Each starts with Tone A auto-playing. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final List<String> states = new ArrayList<>();
    private Host host;
    private Audio72652 activity;
    private AudioService service;

    @Before
    public void start() {
        IntentFilter filter = new IntentFilter("com.solrelia.anachid.al3afasi.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the STATE extra is kept, in the order the broadcasts arrive.
                states.add(intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.STATE"));
            }
        }, filter);
        host = new Host();
        // The activity and service from setup are the ones every test works with, and some tests
        // replace activity by launching again.
        activity = launch(new Intent(Intent.ACTION_MAIN));
        service = host.service(AudioService.class);
        assertEquals("Tone A", service.getNowPlayingText());
        states.clear();
    }

    @Test
    public void tappingARowPlaysIt() {
        // Tapping row 1 moves through Preparing to Playing. Tone B lasts three seconds, so after
        // 1000 ms the current time reads 0:01.
        tap(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Only the row of the playing track is activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void controlBarPlayPausePreviousNextAndMenuStop() {
        advance(1000);
        // The pause comes at 1000 ms. While paused, the current-time label blinks: it is hidden
        // after another 500 ms and shown again 500 ms later.
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Playing resumes within 100 ms of where it stopped.
        assertEquals(1000, service.getCurrentPosition(), 100);
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        // From Tone A the first previous stays on index 0 and the second wraps to the last row, so
        // Live stream (index 3) plays.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Live stream", text(R.id.track_title));

        // While another playlist plays, previous and next move this list's current track only.
        Playlist own = service.getPlaylist();
        Playlist other = new Playlist();
        other.id = "other";
        service.setPlaylist(other);
        // With another playlist set on the service, the list's own index moves from 3 to 0
        // (wrapping), then to 1, then back to 0. The service keeps playing Live stream, and the
        // other playlist stays at -1.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(0, own.getCurrentIndex());
        assertTrue(row(0).isActivated());
        assertEquals("Live stream", service.getNowPlayingText());
        assertEquals(-1, other.getCurrentIndex());

        service.setPlaylist(own);
        // Stop from the options menu clears the title and shows the play button again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged to 1500. The position, the bar and the
        // label all follow, and 1500 ms shows as 0:01 because seconds are truncated.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals(1500, service.getCurrentPosition(), 100);
        assertEquals(1500, bar.getProgress(), 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void modesSwitchPersistAndDecideWhatPlaysAtATracksEnd() {
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The shuffle indicator's filter at start stands for the inactive look of both indicators.
        ColorFilter inactive = shuffle.getColorFilter();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, repeat.getColorFilter());
        // Tone A is two seconds long, so with repeat-one it starts over at 2000 ms and still
        // plays.
        advance(2000);
        assertEquals("Tone A", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, shuffle.getColorFilter());
        // Turning shuffle on puts the playing track, index 0, first in shuffleOrder. The test then
        // sets the order to 3, 0, 2, 1.
        assertEquals(0, (int) service.getPlaylist().shuffleOrder.get(0));
        service.getPlaylist().shuffleOrder = Arrays.asList(3, 0, 2, 1);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // With repeat-all and that order, Tone A is followed by Remote tone (2) after 2000 ms and
        // then Tone B (1) after 2000 ms. Tone B lasts 3000 ms, after which the order wraps to Live
        // stream (3).
        advance(2000);
        assertEquals("Remote tone", service.getNowPlayingText());
        advance(2000);
        assertEquals("Tone B", service.getNowPlayingText());
        advance(3000);
        assertEquals("Live stream", service.getNowPlayingText());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(inactive, repeat.getColorFilter());
        // With repeat off, Tone B is the last entry of the shuffle order, so the player stops when
        // it ends.
        tap(1);
        advance(3000);
        assertTrue(service.isStopped());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(inactive, shuffle.getColorFilter());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // After shuffle on and repeat-single are chosen from the menu, a fresh launch must show
        // both modes in its playlist and in the indicators.
        activity = launch(new Intent(Intent.ACTION_MAIN));
        Playlist p = ((AudioListAdapter) list().getAdapter()).playlist;
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertNotEquals(inactive, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertNotEquals(inactive, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void playsInTheForegroundAndItsNotificationLeavesPlaybackAlone() {
        ShadowService shadow = shadowOf(service);
        assertFalse(shadow.isForegroundStopped());
        Intent open = shadowOf(shadow.getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio72652.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        tap(1);
        advance(1000);
        // Opening from the notification must not restart playback: Tone B stays on and near 1000
        // ms. The later pause leaves the foreground, and stop removes the notification.
        activity = launch(open);
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(1000, service.getCurrentPosition(), 200);
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(shadow.isForegroundStopped());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(shadow.getNotificationShouldRemoved());
    }

    @Test
    public void playWithAPlaylistIdLoadsThatPlaylistFirst() {
        Context app = RuntimeEnvironment.getApplication();
        String id = service.getPlaylist().id;
        // With the service's playlist cleared, the PLAY intent has to load the playlist through
        // the PendingIntent before index 2, Remote tone, can start.
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.solrelia.anachid.al3afasi.extra.TRACK_INDEX", 2)
                .putExtra("com.solrelia.anachid.al3afasi.extra.PLAYLIST_ID", id)
                .putExtra("com.solrelia.anachid.al3afasi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio72652_PlaylistManager.createLoadIntent(app, "Audio72652_playlist.json"), 0));
        app.startService(play);
        host.run();
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Remote tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedInTheControlBar() {
        // Setting REMOTE as the data source throws an IOException, so tapping row 2 leaves the
        // service stopped and puts the failure message in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:47652/remote_tone.wav"), new IOException());
        tap(2);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote tone", text(R.id.track_title));
    }

    private Audio72652 launch(Intent intent) {
        Audio72652 a = Robolectric.buildActivity(Audio72652.class, intent).setup().get();
        host.run();
        return a;
    }

    private void advance(long millis) {
        // idleFor moves the main looper's clock ahead and runs every task due by then, such as
        // track ends and label blinks.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        host.run();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // getChildAt counts attached child views, which match list positions only while every row
        // is laid out from the top.
        return list().getChildAt(position);
    }

    private void tap(int position) {
        row(position).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
