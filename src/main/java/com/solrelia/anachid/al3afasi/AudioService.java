package com.solrelia.anachid.al3afasi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player. SKELETON: to be completed. */
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    public int startPosition;
    private Playlist playlist;
    private State state = State.Stopped;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist oldPlaylist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public String getPlayAction() { return "com.solrelia.anachid.al3afasi.audio.action.PLAY"; }
    public String getPauseAction() { return "com.solrelia.anachid.al3afasi.audio.action.PAUSE"; }
    public String getStopAction() { return "com.solrelia.anachid.al3afasi.audio.action.STOP"; }
    public String getPreviousAction() { return "com.solrelia.anachid.al3afasi.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.solrelia.anachid.al3afasi.audio.action.NEXT"; }
    public void setAutoResume(boolean autoResume) { }
    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    public boolean isStreaming() { return false; }
    public boolean isTrackLoaded() { return false; }
    public int getDuration() { return -1; }
    public int getCurrentPosition() { return -1; }
    public void seekTo(int millis) { }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return playlist == null ? null : playlist.getCurrentItem(); }
    public Playlist.RepeatMode getRepeatMode() { return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode; }
    public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }
    public Playlist.ShuffleMode getShuffleMode() { return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode; }
}
