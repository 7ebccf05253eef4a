/*
 * Tests for Audio72652_PlaylistManager's load, save, expand and cancel commands. They call the
 * service directly through onHandleIntent, or run it through the activity's lifecycle with a Host.
 * A receiver records each manager broadcast as its name after "broadcast." and its status extra,
 * and the stored status is read back through readStatus. reset runs both before and after every
 * test, so each test starts with a fresh LocalBroadcastManager and no current playlist.
 */
package com.solrelia.anachid.al3afasi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A is the manager's action prefix, X the prefix of its extra keys, and F the playlist file
     * the tests save and load.
     */
    static final String A = Audio72652_PlaylistManager.getActionPrefix(), X = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.",
            F = "Audio72652_playlist.json";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> got = new ArrayList<>();

    /** Drops receivers that activities of earlier tests left registered. */
    @After
    public void reset() throws Exception {
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        Audio72652_PlaylistManager.setCurrentPlaylist(null);
    }

    @Before
    public void listen() throws Exception {
        reset();
        IntentFilter f = new IntentFilter();
        for (String s : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            f.addAction(A + "broadcast." + s);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Adding 10 skips "broadcast.", so A + "broadcast.PLAYLIST_SAVED" with no status
                // is stored as "PLAYLIST_SAVED:null".
                got.add(i.getAction().substring(A.length() + 10) + ":" + i.getStringExtra(Audio72652_PlaylistManager.EXTRA_STATUS));
            }
        }, f);
    }

    @Test
    public void savedOnStopLoadedOnNextStartAndRestart() {
        Host host = new Host();
        // The first launch is not from a notification. The index, the position and the shuffle
        // order it sets must all survive destroy and come back on a notification launch.
        ActivityController<Audio72652> c = launch(false);
        host.run();
        Playlist p = list(c.get());
        p.setCurrentIndex(2);
        p.currentPosition = 1234;
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        c.pause().stop().destroy();
        host.run();
        // Destroying the activity saves the playlist, as the SAVED status shows.
        assertEquals(PlaylistStatus.SAVED, status());

        c = launch(true);
        host.run();
        Playlist q = list(c.get());
        assertNotSame(p, q);
        assertEquals(2, q.currentIndex);
        assertEquals(1234, q.currentPosition);
        assertEquals(order, q.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        RecyclerView rv = (RecyclerView) c.get().findViewById(R.id.recycler);
        // Measure and layout give the recycler a 500×1000 area, so its rows exist as children and
        // their activation can be read.
        rv.measure(0, 0);
        rv.layout(0, 0, 500, 1000);
        assertTrue(rv.getChildAt(2).isActivated());
        assertFalse(rv.getChildAt(0).isActivated());

        c.pause().stop();
        host.run();
        c.restart().resume();
        host.run();
        // A stop and restart reloads the saved file into a new instance that keeps position 1234.
        assertNotSame(q, list(c.get()));
        assertEquals(1234, list(c.get()).currentPosition);

        c.pause().stop();
        host.run();
        // When the stored status is EXPANDED before the restart, the restarted list comes back at
        // position 0, and the status ends as SAVED again.
        setStatus(PlaylistStatus.EXPANDED);
        c.restart().resume();
        host.run();
        assertEquals(0, list(c.get()).currentPosition);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshExpandsAgainWithProgressAndKeepsThePlayingTrack() {
        Host host = new Host();
        Audio72652 a = launch(false).get();
        host.run();
        // The service is given the list with index 2 current, so the refresh has a playing track
        // to keep.
        AudioService s = host.service(AudioService.class);
        Playlist old = list(a);
        old.setCurrentIndex(2);
        s.setPlaylist(old);
        AudioItem playing = s.getCurrentItem();
        assertNotNull(playing);
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        a.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the refresh runs and collapses once
        // the host has run.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(old, s.getPlaylist());
        // The service gets the same new instance that the adapter shows, and its current item is
        // the same track as before.
        assertSame(list(a), s.getPlaylist());
        assertTrue(AudioItem.isSame(playing, s.getPlaylist().getCurrentItem()));
        assertTrue(got.contains("PLAYLIST_EXPANDED:null"));
    }

    @Test
    public void cancelStopsLoadAndExpandInFlight() {
        Audio72652_PlaylistManager.setCurrentPlaylist(new Playlist());
        // For each of a LOAD and an EXPAND, a new manager receives CANCEL through onStartCommand
        // first, then handles the command directly. Both report a cancelled status, and the last
        // one, CANCELLED_EXPANDING, is what remains stored.
        for (Intent i : new Intent[]{load(F, 0), intent("EXPAND", F)}) {
            Audio72652_PlaylistManager m = Robolectric.buildService(Audio72652_PlaylistManager.class).create().get();
            m.onStartCommand(intent("CANCEL", null), 0, 1);
            m.onHandleIntent(i);
        }
        idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), got);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void emptyFilenameGivesErrors() {
        Host host = new Host();
        Audio72652_PlaylistManager.setCurrentPlaylist(new Playlist());
        // An empty filename makes both LOAD and SAVE broadcast ERROR, and the later SAVE leaves
        // ERROR_SAVING stored.
        app.startService(load("", 0));
        app.startService(intent("SAVE", ""));
        host.run();
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), got);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadChecksAgeAndKeepsStatus() throws Exception {
        Audio72652_PlaylistManager.setCurrentPlaylist(new Playlist());
        handle(intent("SAVE", F));
        // day is 24 h in milliseconds and is the maximum age passed to the loads below.
        long day = 86400000L, now = System.currentTimeMillis();
        File file = new File(app.getFilesDir(), F);
        JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The save stamps savedAt with the current time, to within 5 s.
        assertEquals(now, o.getLong("savedAt"), 5000);
        // A file one minute short of a day old loads. One a minute past a day is STALE, and one
        // stamped a minute in the future is STALE as well.
        for (long at : new long[]{now - day + 60000, now - day - 60000, now + 60000}) {
            Files.write(file.toPath(), o.put("savedAt", at).toString().getBytes("UTF-8"));
            handle(load(F, day));
        }
        // A maximum age of 0 loads the future-stamped file anyway and stores FRESH.
        handle(load(F, 0));
        assertEquals(PlaylistStatus.FRESH, status());
        // "{" is not valid JSON, so it gives ERROR_LOADING, and a file that does not exist gives
        // NOT_FOUND.
        Files.write(file.toPath(), "{".getBytes());
        handle(load(F, day));
        handle(load("none.json", day));
        assertEquals(Arrays.asList("PLAYLIST_SAVED:null", "PLAYLIST_LOADED:null", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED:null", "PLAYLIST_NOT_LOADED:ERROR_LOADING",
                "PLAYLIST_NOT_LOADED:NOT_FOUND"), got);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Host host = new Host();
        Audio72652 a = launch(false).get();
        host.run();
        // With NOT_FOUND stored, the launch ends with a four-track list and an EXPANDED broadcast.
        assertEquals(4, list(a).size());
        assertTrue(got.contains("PLAYLIST_EXPANDED:null"));
    }

    @Test
    public void fileRoundTripKeepsEveryField() throws Exception {
        // Every field that toString compares is set. Save then load through one manager must give
        // a new instance that compares equal, while sourceUrl, settings, the first item's title
        // and the second item's year stay null.
        Playlist p = new Playlist();
        p.name = "n";
        p.id = "f/n";
        p.folder = "f";
        p.kind = "k";
        p.createdAt = 5;
        p.lastUpdated = 7;
        p.currentIndex = 1;
        p.currentPosition = 99;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playerState = AudioService.State.Paused;
        AudioItem b = new AudioItem("http://h/b", "B", "", AudioItem.Type.URL);
        b.artist = "ar";
        b.album = "al";
        p.items.addAll(Arrays.asList(new AudioItem("a.wav", null, null, AudioItem.Type.FILE), b));
        p.shuffleOrder.addAll(Arrays.asList(1, 0));
        Audio72652_PlaylistManager.setCurrentPlaylist(p);
        handle(intent("SAVE", F), load(F, 0));
        Playlist q = Audio72652_PlaylistManager.getCurrentPlaylist();
        assertNotSame(p, q);
        assertEquals(toString(p), toString(q));
        assertNull(q.sourceUrl);
        assertNull(q.settings);
        assertNull(q.items.get(0).title);
        assertNull(q.items.get(1).year);
    }

    private static String toString(Playlist p) {
        // loadMode is compared too, even though the test never sets it.
        return Arrays.asList(p.name, p.id, p.folder, p.kind, p.createdAt, p.lastUpdated, p.currentIndex, p.currentPosition,
                p.shuffleMode, p.loadMode, p.repeatMode, p.playerState, p.items, p.shuffleOrder).toString();
    }

    private void handle(Intent... intents) {
        // A single new manager runs each intent on the test thread, in order. The main looper is
        // then idled so that anything posted to it, such as broadcasts, has run before the
        // asserts.
        Audio72652_PlaylistManager m = Robolectric.buildService(Audio72652_PlaylistManager.class).create().get();
        for (Intent i : intents) m.onHandleIntent(i);
        idle();
    }

    private Intent intent(String action, String file) {
        // Every command carries the filename and the four resource arrays that describe the
        // tracks.
        Intent i = new Intent(A + "action." + action, null, app, Audio72652_PlaylistManager.class).putExtra(X + "FILENAME", file);
        return i.putExtra(X + "FILES_RES_ID", R.array.Audio72652_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio72652_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio72652_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio72652_track_types);
    }

    private Intent load(String file, long maxAge) {
        // Tests pass 0 when the file's age must not matter.
        return intent("LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() {
        return Audio72652_PlaylistManager.readStatus(app);
    }

    private void setStatus(PlaylistStatus s) {
        // The preferences file is named after A without its final character, and the status is
        // kept under the key STATUS.
        app.getSharedPreferences(A.substring(0, A.length() - 1), 0).edit().putString("STATUS", s.name()).commit();
    }

    private static Playlist list(Audio72652 a) {
        return ((AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static ActivityController<Audio72652> launch(boolean fromNotification) {
        // The launcher intent carries the fromNotification flag, and setup() takes the activity
        // through create, start and resume.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("fromNotification", fromNotification);
        return Robolectric.buildActivity(Audio72652.class, i).setup();
    }
}
