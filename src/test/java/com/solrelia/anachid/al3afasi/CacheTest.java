/*
 * Robolectric tests drive the Audio72652 activity and AudioCacheService through context-menu
 * choices and direct service intents. Each test then checks cache item status, the files on disk
 * and the local broadcasts it recorded. setUp clears the registered cache maps and the
 * LocalBroadcastManager singleton, so state from earlier tests does not leak in. It also starts
 * the sample server that SERVER points at and creates a Host, and tearDown closes or destroys each
 * of these. Every test calls launch() first, because activity, controller and cache are only set
 * there.
 */
package com.solrelia.anachid.al3afasi;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * P prefixes every action name these tests build, and X prefixes every extra key.
     */
    static final String P = "com.solrelia.anachid.al3afasi.";
    static final String X = P + "extra.";
    /**
     * REMOTE is the track the menu tests reach at list position 2, as the asserts after choose(…,
     * 2) show.
     */
    static final String SERVER = "http://localhost:47652/";
    static final String REMOTE = SERVER + "remote_tone.wav";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by record(): each entry is the action with P removed, plus a space and the
     * ERROR_MESSAGE extra when the broadcast carries one.
     */
    final List<String> seen = new ArrayList<>();
    Host host;
    StandInServer server;
    ActivityController<Audio72652> controller;
    Audio72652 activity;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering null for each cache filename means no test starts with an in-memory map left
        // over from another test.
        for (String name : new String[] {"audio_cache.dat", "Audio72652_cache.dat", "other.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        // Services of earlier tests still listen on the static LocalBroadcastManager: start anew.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // With the singleton field nulled, the next getInstance builds a fresh manager that has no
        // receivers registered.
        instance.setAccessible(true);
        instance.set(null, null);
        server = StandInServer.startSample();
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.close();
        // controller stays null when a test never calls launch(), so the check keeps tearDown from
        // failing there.
        if (controller != null) controller.pause().stop();
        host.destroy(AudioCacheService.class);
    }

    /**
     * setup() takes the activity through create, start and resume, and cache is read from host
     * only after host.run(). Tests that touch cache depend on that order.
     */
    private void launch() {
        controller = Robolectric.buildActivity(Audio72652.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        host.run();
        cache = host.service(AudioCacheService.class);
    }

    /**
     * The group id selects the command and the item id the list position. The tests show that 11
     * is download and play, 12 download, 13 cancel, 14 play, 16 pause, 17 stop, 18 reset position
     * and 19 delete.
     */
    private void choose(int group, int position) {
        activity.onContextItemSelected(new RoboMenu(activity).add(group, position, 0, ""));
    }

    private void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(P + action);
        // An IntentFilter matches only if it holds every category of the intent, so adding DEFAULT
        // lets broadcasts that carry it through. Broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Records the actions (less the prefix) and messages of these broadcasts. */
    private void record(String... actions) {
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(X + "ERROR_MESSAGE");
                seen.add(intent.getAction().substring(P.length()) + (message != null ? " " + message : ""));
            }
        }, actions);
    }

    private void cacheAction(String action, String url) {
        // The action becomes P + "AudioCache.action." + action, so "DELETE" turns into P +
        // "AudioCache.action.DELETE", and host.run() follows at once.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
        host.run();
    }

    private Intent downloadIntent(String url, File to) {
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", to.getPath())
                .putExtra(X + "ACCEPT_HEADER", "audio/*");
    }

    private static ShadowLooper worker(IntentService service) throws Exception {
        // IntentService keeps the looper of its worker thread in this private field. Its shadow
        // lets a test pause that queue or drain it, since that queue is where onHandleIntent runs.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return shadowOf((Looper) field.get(service));
    }

    private static byte[] remoteBytes() throws Exception {
        // The expected bytes come from the file under stubs/media, which is resolved against the
        // working directory. Every downloaded copy is compared with them.
        return Files.readAllBytes(new File("stubs/media/remote_tone.wav").toPath());
    }

    @Test
    public void startMergesTheOldCacheFileAndSyncsTheTracks() throws Exception {
        // An old map is saved under Audio72652_cache.dat with REMOTE queued at progress 1234, and
        // tone_b.wav marked as playing from a file named gone.wav that never exists.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress(REMOTE, 1234);
        old.setStatus(REMOTE, CacheItem.Status.QUEUED);
        old.setStatus("tone_b.wav", CacheItem.Status.PLAYING);
        old.setPath("tone_b.wav", "gone.wav");
        old.setAvailable("tone_b.wav", true);
        old.save(app, "Audio72652_cache.dat");
        launch();
        // After launch the old file is removed, and its absence is then recorded through
        // wasNotFound.
        assertFalse(new File(app.getFilesDir(), "Audio72652_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio72652_cache.dat"));
        controller.pause().stop().restart().resume(); // connects again: syncs the loaded map for sure
        host.run();
        CacheItem remote = cache.getItem(REMOTE);
        // The queued entry gets downloaded but keeps its progress of 1234. tone_b.wav loses its
        // local file and is stopped, because the reconnect syncs it against what the player is
        // doing.
        assertEquals(CacheItem.Status.DOWNLOADED, remote.status);
        assertEquals(1234, remote.progress);
        assertArrayEquals(remoteBytes(), Files.readAllBytes(new File(cache.getFilePath(REMOTE)).toPath()));
        CacheItem gone = cache.getItem("tone_b.wav");
        assertEquals(CacheItem.Status.STOPPED, gone.status);
        assertFalse(gone.hasLocalFile);
    }

    @Test
    public void syncMarksThePlayersTrackAndStopsTheOthers() {
        launch(); // plays Tone A
        controller.pause().stop().restart().resume();
        host.run();
        assertEquals(CacheItem.Status.PLAYING, cache.getItem("tone_a.wav").status);
        activity.onItemClick(2);
        host.run();
        controller.pause().stop().restart().resume();
        host.run();
        assertEquals(CacheItem.Status.STREAMING, cache.getItem(REMOTE).status);
        assertEquals(CacheItem.Status.STOPPED, cache.getItem("tone_a.wav").status);
        activity.findViewById(R.id.pause).performClick();
        host.run();
        controller.pause().stop().restart().resume();
        host.run();
        assertEquals(CacheItem.Status.PAUSED, cache.getItem(REMOTE).status);
    }

    @Test
    public void downloadShowsProgressAndCachesTheTrack() throws Exception {
        launch();
        final List<String> progress = new ArrayList<>();
        // On each PROGRESS broadcast, this reads the download notification and stores its progress
        // as "done/max". The last entry must equal the full file size, for example "1000/1000" for
        // a 1000-byte file.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, "FileDownloader.broadcast.PROGRESS");
        record("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE");
        choose(12, 2);
        // The status is already QUEUED before host.run(), so the menu choice sets it on the spot.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(REMOTE).status);
        host.run();
        int size = remoteBytes().length;
        assertEquals(size + "/" + size, progress.get(progress.size() - 1));
        CacheItem item = cache.getItem(REMOTE);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.hasLocalFile);
        assertArrayEquals(remoteBytes(), Files.readAllBytes(new File(cache.getFilePath(REMOTE)).toPath()));
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());

        // Asking again for a track that is already cached only broadcasts ALREADY_IN_CACHE and
        // sets it READY. The service also leaves the foreground, as the assert after this step
        // shows.
        choose(12, 2);
        host.run();
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE"), seen);
        assertEquals(CacheItem.Status.READY, cache.getItem(REMOTE).status);
        assertTrue(shadowOf(cache).isForegroundStopped()); // a track found in the cache is not counted
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceCached() {
        launch();
        final List<String> started = new ArrayList<>();
        // When DOWNLOADED arrives, the receiver lists every started service, to show that the PLAY
        // for track index 2 was started before the cache broadcast ended. An intent without
        // TRACK_INDEX shows up with -1.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The player's PLAY is started, not yet run by the host.
                for (Intent play : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
                    started.add(play.getAction() + " " + play.getIntExtra(X + "TRACK_INDEX", -1));
                }
            }
        }, "AudioCache.broadcast.DOWNLOADED");
        choose(11, 2);
        host.run();
        assertTrue(cache.isCached(REMOTE));
        assertTrue(started.toString(), started.contains(P + "audio.action.PLAY 2"));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        launch();
        // Download and then cancel for the same track each start FileDownloader, which the host
        // has not yet run.
        choose(12, 2);
        choose(13, 2);
        // The system hands both commands over before the worker starts the download.
        FileDownloader downloader = host.service(FileDownloader.class);
        ShadowLooper worker = worker(downloader);
        // With the worker paused, both commands are queued in the order they were started. The
        // CANCEL is therefore handed over before the download's onHandleIntent begins, and idle()
        // then runs the two in turn.
        worker.pause();
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        worker.idle();
        host.run();
        // The cancelled download leaves no file at the cache path and no cached entry.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(REMOTE).status);
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheChangeIsSavedOnDestroy() throws Exception {
        launch();
        // The track is downloaded first, so the delete below has a real file to remove.
        choose(12, 2);
        host.run();
        File file = new File(cache.getFilePath(REMOTE));
        record("AudioCache.broadcast.DELETED");
        choose(19, 2);
        host.run();
        // The only broadcast seen is DELETED, and the item goes back to READY rather than being
        // dropped from the map.
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED"), seen);
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));
        assertEquals(CacheItem.Status.READY, cache.getItem(REMOTE).status);

        // The activity and the cache service are both destroyed, which writes the map. A new Host
        // and a cleared registration then make the relaunch start without the map that was in
        // memory.
        controller.pause().stop().destroy();
        host.destroy(AudioCacheService.class);
        host.run();
        AudioCacheService.registerMap("audio_cache.dat", null);
        host = new Host();
        launch();
        // REMOTE is still managed but not cached after the relaunch, so the deletion was written
        // out on destroy.
        assertTrue(cache.isManaged(REMOTE));
        assertEquals(CacheItem.Status.READY, cache.getItem(REMOTE).status);
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedOnDestroy() throws Exception {
        launch();
        // saveCache starts AudioCacheSaver. Its intent is then taken by hand so the write can run
        // while the SAVED reply is still held on the main thread.
        cache.saveCache("audio_cache.dat");
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        worker(saver).idle(); // written; its SAVED waits for the main thread
        // The 5 ms steps put the status change strictly after the write and strictly before the
        // destroy calls. Only a save made at destroy time could then hold PAUSED.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        cache.setStatus(REMOTE, CacheItem.Status.PAUSED);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        host.destroy(AudioCacheSaver.class);
        host.run();
        host.destroy(AudioCacheService.class);
        host.run();
        // The file is read back directly, without the service, to see what was really stored.
        assertEquals(CacheItem.Status.PAUSED, AudioCacheMap.load(app, "audio_cache.dat").getStatus(REMOTE));
    }

    @Test
    public void resetPositionClearsTheSavedPosition() {
        launch();
        // The reset takes effect without host.run(): 5000 becomes 0 as soon as group 18 is chosen.
        cache.setProgress(REMOTE, 5000);
        choose(18, 2);
        assertEquals(0, cache.getItem(REMOTE).progress);
    }

    @Test
    public void selectPauseAndStopGoToThePlayer() {
        launch();
        String[] actions = {"PLAY", "PAUSE", "STOP"};
        // Groups 14, 16 and 17 on position 1 each start exactly one player intent.
        // getNextStartedService takes them in order, so the i-th choice must carry the i-th
        // action.
        for (int i = 0; i < 3; i++) {
            choose(new int[] {14, 16, 17}[i], 1);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(P + "audio.action." + actions[i], intent.getAction());
        }
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        launch();
        // The target lies in the cache directory but is recorded in other.dat. mkdirs makes sure
        // its parent exists before the download opens it.
        File to = new File(cache.cacheMap.getDirectory(), "other.wav");
        to.getParentFile().mkdirs();
        record("AudioCache.broadcast.DOWNLOADED");
        app.startService(downloadIntent(REMOTE, to).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.run();
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADED"), seen);
        // The DOWNLOADED broadcast still arrives, but the main map does not take on REMOTE. Only
        // after LOAD_CACHE of other.dat does the registered other map show it, with the path of
        // other.wav.
        assertFalse(cache.isManaged(REMOTE));
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "other.dat"));
        host.run();
        AudioCacheMap other = AudioCacheService.findMap("other.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(REMOTE));
        assertTrue(other.isCached(REMOTE));
        assertEquals(to.getPath(), other.getFilePath(REMOTE));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        launch();
        record("FileDownloader.broadcast.ERROR");
        cacheAction("DOWNLOAD", SERVER + "7.html");
        cacheAction("DOWNLOAD", SERVER + "missing.wav");
        File dir = new File(cache.cacheMap.getDirectory());
        // Both calls must succeed: the directory is deleted and a file is created at the same
        // path, so opening the download target throws FileNotFoundException.
        assertTrue(dir.delete() && dir.createNewFile());
        choose(12, 2);
        host.run();
        // The messages follow the order of the failures. Each URL ends in ERROR with no cached
        // entry and no file at the path the map would use.
        assertEquals(3, seen.size());
        assertTrue(seen.get(0), seen.get(0).contains("text/html"));
        assertTrue(seen.get(1), seen.get(1).contains("404"));
        assertTrue(seen.get(2), seen.get(2).contains("FileNotFoundException"));
        for (String url : new String[] {SERVER + "7.html", SERVER + "missing.wav", REMOTE}) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.cacheMap.makePath(url)).exists());
        }
    }

    @Test
    public void cancelStopsADownloadInFlight() throws Exception {
        launch();
        record("FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED");
        FileDownloader downloader = host.service(FileDownloader.class);
        File to = new File(app.getFilesDir(), "live.wav");
        // onStartCommand queues the download on the worker thread, so it runs in real time while
        // the test thread sleeps.
        downloader.onStartCommand(downloadIntent(SERVER + "live", to), 0, 1);
        // The test polls for up to 500 × 10 ms, about 5 s, until at least 100000 bytes have
        // arrived, which proves the download is under way.
        for (int i = 0; i < 500 && to.length() < 100000; i++) Thread.sleep(10);
        assertTrue(to.length() >= 100000);
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", SERVER + "live"), 0, 2);
        // The cancel must delete the partial file within the same 5 s limit. Draining the worker
        // and then the host delivers the broadcasts, and CANCELLED must come without any
        // DOWNLOADED.
        for (int i = 0; i < 500 && to.exists(); i++) Thread.sleep(10);
        assertFalse(to.exists());
        worker(downloader).idle();
        host.run();
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), seen);
    }

    @Test
    public void missingFilesAreNotedAndNotTriedAgain() throws Exception {
        launch();
        // Audio72652_cache.dat is absent at launch, so its absence is recorded straight away.
        assertTrue(AudioCacheService.wasNotFound(app, "Audio72652_cache.dat"));
        record("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR");
        // The reconnect must not report FILE_NOT_FOUND a second time for the file already noted.
        controller.pause().stop().restart().resume();
        host.run();
        choose(12, 2);
        host.run();
        // The cached file is removed by hand first. The DELETE that follows then finds nothing,
        // yet it broadcasts neither DELETED nor ERROR and just leaves the item READY and uncached.
        assertTrue(new File(cache.getFilePath(REMOTE)).delete());
        cacheAction("DELETE", REMOTE);
        assertEquals(new ArrayList<String>(), seen);
        assertFalse(cache.isCached(REMOTE));
        assertEquals(CacheItem.Status.READY, cache.getItem(REMOTE).status);
    }
}
