package com.solrelia.anachid.al3afasi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio72652_PlaylistManager extends IntentService {
    /**
     * The trailing dot lets the action and broadcast names be built by appending to this prefix.
     * The preferences file name is this prefix with the last character cut off.
     */
    private static final String ACTION_PREFIX = "com.solrelia.anachid.al3afasi.Audio72652.PlaylistManager.";

    // status
    public static final String EXTRA_STATUS = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.STATUS";

    // playlist
    public static final String EXTRA_PLAYLIST_ID = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This is static so it outlives each service instance. Load and expand set it just before
     * broadcasting, so receivers that call getCurrentPlaylist() see the new playlist.
     */
    private static Playlist currentPlaylist;

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // name of the playlist file in the local app files directory.
    private static final String EXTRA_FILENAME = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.FILENAME";

    // maximum age for the file; if the file is older than this age, the playlist won't load.
    // 0 disables the check.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // string-array resource IDs used to expand a playlist
    private static final String EXTRA_FILES_RES_ID = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrelia.anachid.al3afasi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcasts
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager manager;

    // current Playlist.PlaylistLoader
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this flag is never cleared for this service instance. Every later load or expand
     * handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio72652_PlaylistManager() {
        super("Audio72652_PlaylistManager");
    }

    /***
     * Intent: call startService() to load a playlist in background.
     * @param context
     * @param filename name of file to be loaded from app files dir
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent i = new Intent(ACTION_LOAD, null, context, Audio72652_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check. The one-day default in onHandleIntent only applies when this
        // extra is absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * loads the playlist file.
     *
     * @return Loaded Playlist. null on IO errors, on cancellation or if file is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        playlistLoader = loader;

        PlaylistStatus newStatus;

        try {
            // The time is taken before loading starts. Age is therefore measured from the start of
            // the load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed loader is reported as ERROR_LOADING. A cancelled one returns null and the
            // caller reports CANCELLED_LOADING.
            if(loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
                return null;

            // For example, now = 1,000,000 and timestamp = 900,000 gives an age of 100,000 ms.
            // That passes a max age of 86,400,000.
            long age = now - loader.timestampMillis;
            // a positive max age rejects files that are too old (or dated in the future)
            if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);	// file too old
                return null;
            }

            Playlist p = new Playlist(loader, this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);

            return p;
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;	// file not found
        } catch (IOException e) {
        	e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;	// file load error
        }

        setStatus(newStatus);
        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        // constant. With no stored key, the result stays UNKNOWN.
        SharedPreferences sp = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if(sp != null) {
        	String storedStatus = null;
            if (sp.contains("STATUS"))
            	storedStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            if(storedStatus != null)
                ret = PlaylistStatus.valueOf(storedStatus);
        }

        return ret;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The save loader replaces any load loader, so onDestroy and cancel act on the save in
        // progress.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        // now we have filename, and the playlist
        DataOutputStream dos = null;
        try {
            // onDestroy does not cancel the loader while status is SAVING, so a save started here
            // can finish.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVING;

            try {
                // open the stream
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

                // write the file
                playlistLoader.write(dos);

                playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVED;
            }
            catch(IOException ie) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                throw ie;
            }
            finally {
                // Flushing and closing happen even after a failed write, and closing even after a
                // failed flush. An exception from either goes to the outer catch and is reported
                // as ERROR_SAVING.
                if(dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }

            // SAVED is only reached after the stream has been written, flushed and closed.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            manager.sendBroadcast(intent);
        }
        catch(IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the static readers see the new status as soon as this
        // returns.
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if(sp != null) {
        	SharedPreferences.Editor editor = sp.edit();

        	if(editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status was last set, so callers must set the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        manager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status rather than the field. They can be called without a service
     * instance and return the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // manager to help broadcast status at various stages.
        manager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // if we are in the SAVING state, do not cancel the loader. This way we can at least finish saving.
        if(status != PlaylistStatus.SAVING) {

            // if loader in progress, interrupt it
            if(playlistLoader != null &&
                    (playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING ||
                            playlistLoader.state == Playlist.PlaylistLoader.LoadState.SAVING)) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;    // cancelled
            }
        }

        // if expander in progress, interrupt it
        if(playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                        playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first so isLoadingOrExpanding() reports true during the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename)) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over a result. A playlist loaded before the cancel
                // was seen is still reported as CANCELLED_LOADING.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    newStatus = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                } else if (p == null) {
                    // Here status holds the reason set by loadPlaylist (STALE, NOT_FOUND or
                    // ERROR_LOADING).
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    manager.sendBroadcast(notLoadedIntent);
                } else {
                    // set the current playlist just before notifying that it's loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    manager.sendBroadcast(loadedIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = currentPlaylist;
                Playlist p = null;

                if(oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String oldId = oldPlaylist.id;
                // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                // would throw Resources.NotFoundException.
                int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, because "".equals(null) is false. It is then
                // rejected in savePlaylist with ERROR_SAVING.
                boolean save = !("".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);    // only communicate the old one. no new one created.
                    return;
                } else {
                    Resources resources = getResources();

                    // get the resources' content
                    playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.kind);

                    String fileArray[] = resources.getStringArray(fileRes);
                    String titleArray[] = resources.getStringArray(titleRes);
                    String descriptionArray[] = resources.getStringArray(descRes);
                    String trackTypeArray[] = resources.getStringArray(trackRes);

                    // copy what we have from the previous (old) playlist
                    playlistExpander.createdAt = oldPlaylist.createdAt;
                    playlistExpander.currentPosition = oldPlaylist.currentPosition;
                    playlistExpander.currentIndex = oldPlaylist.currentIndex;
                    playlistExpander.settings = oldPlaylist.settings;

                    p = playlistExpander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).getPlaylist();
                }

                // An expander left over from an earlier intent is also checked here, because the
                // field is not cleared between intents.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId); // only old ID. no new ID created because it was cancelled.
                }
                else if(p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, before currentPlaylist is swapped to
                    // the expanded one.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    // set the current playlist just before notifying that it has expanded
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    manager.sendBroadcast(expandedIntent);

                    // Saving runs after the EXPANDED broadcast. It overwrites the persisted status
                    // with SAVING, then SAVED or ERROR_SAVING.
                    if(save) {
                        savePlaylist(p, saveFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);    // only old ID valid
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here, on the main thread, because IntentService runs queued
            // intents one at a time. A cancel left to onHandleIntent would only run after the
            // current load, expand or save had finished.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // cancel any loader and PlaylistExpander object we may have instantiated as well

                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;   // cancelled

                if(playlistExpander != null)
                    playlistExpander.cancel();

                // This stops the service, which calls onDestroy. That also marks the loader or
                // expander as cancelled when the state checks there match.
                stopSelf();
            }
        }
        // The cancel intent is still queued for the worker, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
