/*
 * Runs playback as a Service. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT intents
 * into calls on one MediaPlayer, which play rebuilds for every track and onPrepared starts. Each
 * state change is stored on the service and on the playlist's playerState and sent as a local
 * broadcast, along with track, title, seek and error events. A PLAY naming a playlist other than
 * the loaded one sends the intent's load PendingIntent and waits until onPlaylistLoaded delivers
 * that list. resume raises the foreground notification, pause keeps it, and stop removes it and
 * ends the service.
 */
package com.solrelia.anachid.al3afasi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays a playlist's tracks with a MediaPlayer (embedded ones from assets/<folder>/,
 * the others from their URL) and tells the screens through local broadcasts. While playing it runs
 * in the foreground; its notification opens the playlist's owner activity.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.solrelia.anachid.al3afasi.audio.action.";
    private static final String BROADCAST = "com.solrelia.anachid.al3afasi.broadcast.";
    private static final String EXTRA = "com.solrelia.anachid.al3afasi.extra.";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist manager's calls. */
    private static AudioService instance;

    /** Where the next track starts, when auto-resume is on. */
    public int startPosition;
    private boolean autoResume;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /** The track in the player, null when stopped. */
    private AudioItem item;
    /**
     * True only between onPrepared and the next release; until then getDuration and
     * getCurrentPosition return -1, and seekTo and resume do nothing.
     */
    private boolean prepared;
    /** A PLAY that waits for the playlist with this id to load, and its track. */
    private String pendingId;
    private int pendingIndex;

    /** Called by the playlist manager's worker: plays the track a PLAY waited for this list to load. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper because the caller runs on another thread, while the player
        // and these fields are used on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService s = instance;
                // A list whose id does not match, e.g. after another PLAY replaced pendingId, is
                // ignored.
                if (s != null && s.pendingId != null && s.pendingId.equals(loaded.id)) {
                    s.pendingId = null;
                    s.playlist = loaded;
                    s.play(s.pendingIndex);
                }
            }
        });
    }

    /** The expanded list reaches the player through its screen (setPlaylist), nothing to do here. */
    public static void onPlaylistExpanded(Playlist oldPlaylist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from API 26; earlier versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only if it still points here, so a newer instance set by its own onCreate is
        // kept.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, which matches no case, so nothing happens.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the current track is played again, or track 0 when no list is
            // loaded.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Only an id that differs from the loaded list's id starts a load; a PLAY without an
            // id uses whatever list is loaded.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // Plays once onPlaylistLoaded hands over the list the load intent reads.
                pendingId = id;
                pendingIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    if (load != null) load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later onPlaylistLoaded for that
                    // id plays nothing.
                    pendingId = null;
                }
            } else if (prepared && AudioItem.isSame(item, playlist.getItem(index))) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Applies only while playing; stopForeground(false) drops foreground status but keeps
            // the notification shown.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous and next move the list's current index and report whether there is a track
            // to go to; play then opens that track.
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /** Opens the playlist's track at index and plays it once prepared. */
    private void play(int index) {
        // When getItem gives null, the current player is left as it is.
        AudioItem track = playlist == null ? null : playlist.getItem(index);
        if (track == null) return;
        // The old player is released before the index moves, so its callbacks cannot reach this
        // track's state.
        release();
        playlist.setCurrentIndex(index);
        item = track;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Preparing is broadcast before the source is opened, so screens show loading even if
        // opening fails at once.
        setState(State.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (track.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks live under the playlist's folder: folder "songs" and uri "one.mp3"
                // open songs/one.mp3, and with no folder the uri is opened at the assets root.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? track.uri : folder + "/" + track.uri);
                try {
                    // setDataSource(AssetFileDescriptor) exists from API 24; older versions pass
                    // the descriptor, offset and length of the asset inside the package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    // Closed once setDataSource returns, whether or not it succeeded.
                    afd.close();
                }
            } else {
                player.setDataSource(track.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek is issued only when autoResume is on and a position was set; playback starts at
        // once rather than waiting for onSeekComplete.
        if (autoResume && startPosition > 0) mp.seekTo(startPosition);
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist has no next track for an automatic advance, playback stops and the
        // service ends.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void resume() {
        if (!prepared) return;
        player.start();
        setState(State.Playing);
        // The notification reopens the activity class named by playlist.kind, with
        // fromNotification set.
        Intent open = new Intent().setClassName(this, playlist.kind).putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true).setShowWhen(false).build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void stop() {
        release();
        setState(State.Stopped);
        stopForeground(true);
        // Releases the player first, so no player callback arrives after the stopped state is
        // broadcast.
        stopSelf();
    }

    /** Stops on a track that can't be opened or played, then tells why. */
    private void fail() {
        // The message is built before stop, because stop clears item and the title would then be
        // "".
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared and item are reset even without a player, so the getters report a stopped
        // state.
        prepared = false;
        item = null;
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored on the playlist, so code that holds only the list can read the player state.
        if (playlist != null) playlist.playerState = newState;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public String getNextAction() { return ACTION + "NEXT"; }
    /** On: the next track starts at startPosition. */
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }
    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    /** Playing (or paused) from the network. */
    public boolean isStreaming() { return item != null && !item.isAsset(); }
    public boolean isTrackLoaded() { return prepared; }
    public int getDuration() { return prepared ? player.getDuration() : -1; }
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }
    public void seekTo(int millis) { if (prepared) player.seekTo(millis); }
    /** The loaded track's title (its uri when untitled), "" with none. */
    public String getNowPlayingText() {
        if (item == null) return "";
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }
    /**
     * Between tracks, when nothing is loaded, falls back to the playlist's current item.
     */
    public AudioItem getCurrentItem() { return item != null ? item : playlist == null ? null : playlist.getCurrentItem(); }
    public Playlist.RepeatMode getRepeatMode() { return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode; }
    public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }
    public Playlist.ShuffleMode getShuffleMode() { return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode; }
}
