/*
 * Runs an Android service that keeps a map from remote audio URLs to local cached files and drives
 * the helper services around it. Requests arrive as start intents or through the AudioCacheApi
 * methods. Downloads, loads and saves are handed to separate services, and their results come back
 * as local broadcasts to four inner receivers, which update the current map and re-broadcast
 * status to the app. A static registry keyed by cache filename lets helpers reach the same map
 * objects. lastChangeTime against lastSaveTime decides whether a save is needed, and
 * activeDownloads keeps the service in the foreground until the last tracked download ends, when
 * pending changes are saved.
 */
package com.solrelia.anachid.al3afasi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Cache file whose map is current. startDownload tags each download with it, so the downloader
   * receiver can tell results for this file from results for other files. Empty means no file has
   * been chosen yet.
   */
  String currentFilename = "";
  /**
   * Set in onCreate. Every broadcast method and receiver uses it, so none of them may run before
   * onCreate.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Map in use. switchFile and mergeAndDelete replace it, and onDestroy sets it to null, which is
   * why each public accessor checks it for null first.
   */
  AudioCacheMap cacheMap;
  /**
   * File to load once the save in flight ends. Each saver result loads it and clears it, and
   * loadFile clears it when asked for that same name.
   */
  private String pendingFilename = "";
  /**
   * Name of the load in flight. loadFile drops a second request for the same name, and the loader
   * receiver clears it when the matching result arrives.
   */
  private String loadingFilename;
  /**
   * Stamped by every status change in the adopted map and by each accepted LOADED result. It is
   * compared with lastSaveTime to decide whether the map needs saving.
   */
  private long lastChangeTime;
  /**
   * Name of the save in flight. startSaver refuses a second save of the same name until a saver
   * result clears it back to empty.
   */
  private String savingFilename;
  /**
   * When the save in flight was started. A confirmed SAVED moves lastSaveTime to it, so a change
   * made while the save runs stays marked unsaved.
   */
  private long savingStartTime;
  /**
   * Example: a save starts at 100, so savingStartTime is 100. A status change at 150 sets
   * lastChangeTime to 150. SAVED then sets lastSaveTime to 100, and hasChangedSinceSave stays true
   * because 150 > 100.
   */
  private long lastSaveTime;

  /**
   * Each receiver is registered in onCreate only while its field is null, and is unregistered and
   * set back to null in onDestroy, so it is never registered twice.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private StatusListener statusListener;
  /**
   * Shared by every instance and reached by filename. It is created on first registration, and
   * because it is a ConcurrentHashMap, puts and lookups from different threads do not corrupt it.
   */
  private static Map<String, AudioCacheMap> mapRegistry;

  /**
   * Downloads counted by startDownload and not yet finished. Every finishing path decrements it
   * and clamps it at zero. Reaching zero saves pending changes and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * Created once and reused, so each progress update edits the same notification rather than
   * building a new one.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * URLs with downloads in flight. It is null whenever it becomes empty, and isDownloading treats
   * null as no downloads.
   */
  private Set<String> downloadingFiles;

  /**
   * Installed on every map this service adopts, so a deletion done by the map becomes a DELETED
   * broadcast on success or an ERROR broadcast carrying the path on failure.
   */
  private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
    @Override public final void onDeleteResult(String uri, String path, boolean success) {
      if(success){
        broadcastDeleted(uri, path);
      } else {
        broadcastFailure(uri, getString(R.string.unable_to_delete_file, path));
      }
    }};

  /**
   * Installed on every adopted map. Each status change stamps lastChangeTime so the next save
   * check sees it. It is then broadcast as STATUS_CHANGE with the status name and URL, and is
   * passed on to statusListener when that field is set.
   */
  private StatusListener mapStatusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String url, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.solrelia.anachid.al3afasi.extra.STATUS", status.name());
      intent.putExtra("com.solrelia.anachid.al3afasi.extra.FILE", url);
      broadcastManager.sendBroadcast(intent);
      if (statusListener != null) {
        statusListener.onStatusChanged(url, status);
      }
    }};

  /**
   * A null or empty filename is ignored. A null map removes the entry instead of storing it, since
   * a ConcurrentHashMap cannot hold null values.
   */
  public static void registerMap(String filename, AudioCacheMap map) {
    if(filename != null && filename.length() > 0){
      if(mapRegistry == null){
        mapRegistry = new ConcurrentHashMap<>();
      }
      if(map != null){
        mapRegistry.put(filename, map);
      } else {
        mapRegistry.remove(filename);
      }
    }
  }

  /**
   * Reads the flag that markNotFound writes, under the notfound_ prefix. A name never marked reads
   * as false. filename must be non-null, because length() is called before any check.
   */
  static boolean wasNotFound(Context context, String filename) {
    boolean notFound = false;
    if(filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(prefs != null) {
        notFound = prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return notFound;
  }

  /**
   * Called when the last tracked download ends and from onDestroy. It saves the current file only
   * when some change is newer than the last confirmed save.
   */
  private void saveIfChanged() {
    if(this.hasChangedSinceSave()) {
      this.startSaver(this.currentFilename, this.cacheMap);
    }

  }

  /**
   * Needs a non-empty name, a non-null map and no save already in flight for that name. The map is
   * registered first, so findMap returns it under that name. The saver is started through
   * ContextCompat.startForegroundService, which on Android O and later obliges the started service
   * to call startForeground.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if(filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerMap(filename, map);
      intent.putExtra("com.solrelia.anachid.al3afasi.extra.FILENAME", filename);
      this.savingFilename = filename;
      this.savingStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }

  }

  /**
   * Returns null for a null or empty name, and before any map has been registered.
   */
  public static AudioCacheMap findMap(String filename) {
    return filename != null && filename.length() > 0 && mapRegistry != null?mapRegistry.get(filename):null;
  }

  /**
   * Writes notfound_<filename>=true into the private AudioCacheService preferences. apply commits
   * in memory at once and writes to disk in the background.
   */
  private static void markNotFound(Context context, String filename) {
    if(filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }

  }

  /**
   * Strictly greater, so a change stamped in the same millisecond as the recorded save time counts
   * as saved.
   */
  private boolean hasChangedSinceSave() {
    return this.lastChangeTime > this.lastSaveTime;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder that wraps this instance.
    return new ServiceBinder<AudioCacheService>(this);
  }

  // Adopts a map loaded from another cache file, then deletes that file and marks it as gone.
  private boolean mergeAndDelete(String filename) {
    // Folding the current file into itself is refused. The false result keeps the loader receiver
    // from broadcasting LOADED.
    if(filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
      AudioCacheMap map = findMap(filename);
      if(map != null) {
        map.deleteListener = this.mapDeleteListener;
        map.statusListener = this.mapStatusListener;
        // The previous current map's entries are merged into the loaded map before it replaces
        // cacheMap. It is then registered under currentFilename, so the current name stays the
        // same while it now points to the loaded map.
        if(map != this.cacheMap && this.cacheMap != null) {
          map.mergeFrom(this.cacheMap);
        }

        this.cacheMap = map;
        registerMap(this.currentFilename, this.cacheMap);

        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs in the background, and its result is not used.
        File file = this.getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if(file.exists()) {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            public final void onComplete(boolean success) {
            }
          }).execute(path);
      }

        // The merged name is flagged for wasNotFound and dropped from the registry, so findMap no
        // longer returns the adopted map under it.
        markNotFound(this, filename);
        if(mapRegistry != null) {
          mapRegistry.remove(filename);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Uses the audio_cache channel created in onCreate. The notification is ongoing and has no
   * timestamp, and setOnlyAlertOnce keeps progress updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(this.notificationBuilder == null) {
      this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }

    return this.notificationBuilder;
  }

  /**
   * Keeps the text after the last slash, or after the last backslash when there is no slash.
   * Example: "/data/cache/a.mp3" has its last slash at 11, so substring(12) gives "a.mp3". "a.mp3"
   * comes back unchanged, and null gives "".
   */
  private static String baseName(String path) {
    if(path == null) {
      return "";
    } else {
        int index;
        if((index = path.lastIndexOf('/')) < 0) {
          index = path.lastIndexOf('\\');
        }

      if(index >= 0) {
        ++index;
          path = path.substring(index);
      }

      return path;
    }
  }

  /**
   * Generic ERROR with an empty FILE and no message, for failures that carry no detail.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solrelia.anachid.al3afasi.extra.FILE", "");
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Uses the same ERROR action as broadcastError but adds a message. Listeners can tell the two
   * apart by whether ERROR_MESSAGE is present.
   */
  void broadcastFailure(String filename, String message) {
    Intent intent = new Intent();
    intent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solrelia.anachid.al3afasi.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.solrelia.anachid.al3afasi.extra.FILE", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries the name under FILENAME, not FILE as the ERROR broadcasts do.
   */
  void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solrelia.anachid.al3afasi.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * DOWNLOADED and DELETED share the FROM_URI and TO_PATH extras, so one listener can read either
   * broadcast.
   */
  void broadcastDownloaded(String fromUrl, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI", fromUrl);
    intent.putExtra("com.solrelia.anachid.al3afasi.extra.TO_PATH", toPath);
    this.broadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(String fromUrl, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI", fromUrl);
    intent.putExtra("com.solrelia.anachid.al3afasi.extra.TO_PATH", toPath);
    this.broadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.solrelia.anachid.al3afasi.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Always saves the current map, even under a different filename. startSaver's empty-name and
   * in-flight checks still apply.
   */
  void saveCache(String filename) {
    this.startSaver(filename, this.cacheMap);
  }

  /**
   * Starts the loader as a plain service. A repeat request for the load in flight is dropped.
   * Starting the pending file here clears pendingFilename, so a saver result does not load it a
   * second time.
   */
  void loadFile(String filename) {
    if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.solrelia.anachid.al3afasi.extra.FILENAME", filename);
      this.loadingFilename = filename;
      this.startService(intent);
      if(filename.equals(this.pendingFilename)) {
        this.pendingFilename = "";
      }
    }

  }

  /**
   * The set is created lazily. Adding a URL that is already present leaves a single entry.
   */
  private void trackDownload(String fromUrl) {
    if(this.downloadingFiles == null) {
      this.downloadingFiles = new ArraySet<>();
    }

    this.downloadingFiles.add(fromUrl);
  }

  boolean isDownloading(String fromUrl) {
    return this.downloadingFiles != null && fromUrl != null && this.downloadingFiles.contains(fromUrl);
  }

  /**
   * With no registered map, a fresh empty map becomes current and is registered, and a load is
   * started to fill it; the matching LOADED result calls switchFile again with merge set. With a
   * registered map, both listeners move onto it, and if merge is true the previous map's entries
   * are folded in. Either way currentFilename changes at once, before any load completes.
   */
  void switchFile(String filename, boolean merge) {
    AudioCacheMap map = findMap(filename);
    if(map == null) {
      this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
      this.cacheMap.statusListener = this.mapStatusListener;
      registerMap(filename, this.cacheMap);
      this.loadFile(filename);
    } else {
      map.deleteListener = this.mapDeleteListener;
      map.statusListener = this.mapStatusListener;
      if(merge && this.cacheMap != null && map != this.cacheMap) {
        map.mergeFrom(this.cacheMap);
      }

      this.cacheMap = map;
    }

    this.currentFilename = filename;
  }

  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    // A channel must exist on Android O and later before notifications can post to it. This one is
    // low importance, secret on the lock screen, and has no badge, lights or vibration.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }

    // A null map or the shared DEFAULT_MAP is replaced with a private empty map, so the status
    // listener set next is never attached to the shared default.
    if(this.cacheMap == null || this.cacheMap == AudioCacheMap.DEFAULT_MAP) {
      this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
    }

    this.cacheMap.statusListener = this.mapStatusListener;
    IntentFilter filter;
    // Each receiver listens for its helper's result actions in the default category.
    // savingFilename and loadingFilename are reset together with their receivers, so no save or
    // load is assumed to be in flight.
    if(this.downloaderReceiver == null) {
      filter = new IntentFilter("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
    }

    if(this.saverReceiver == null) {
      filter = new IntentFilter("com.solrelia.anachid.al3afasi.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.solrelia.anachid.al3afasi.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.solrelia.anachid.al3afasi.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      this.broadcastManager.registerReceiver(this.saverReceiver, filter);
      this.savingFilename = "";
    }

    if(this.loaderReceiver == null) {
      filter = new IntentFilter("com.solrelia.anachid.al3afasi.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.solrelia.anachid.al3afasi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.solrelia.anachid.al3afasi.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.solrelia.anachid.al3afasi.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
      this.loadingFilename = "";
    }

    if(this.updaterReceiver == null) {
      filter = new IntentFilter("com.solrelia.anachid.al3afasi.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.solrelia.anachid.al3afasi.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.solrelia.anachid.al3afasi.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
    }
  }

  /**
   * Receivers are removed first, so no result arrives during teardown. Unsaved changes then start
   * a save, which registers the map under its name so findMap still returns it after cacheMap is
   * cleared. The listeners are detached so a map kept in the registry stops calling into this
   * service.
   */
  public void onDestroy() {
    if(this.downloaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if(this.saverReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFilename = "";
    }

    if(this.loaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFilename = "";
    }

    if(this.updaterReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    this.saveIfChanged();
    if(this.cacheMap != null) {
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteListener = null;
    }

    this.cacheMap = null;
    super.onDestroy();
  }

  public void onLowMemory() {
    super.onLowMemory();
  }

  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  /**
   * Returning true asks the system to call onRebind for later binds instead of onBind.
   */
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Dispatches on the action. The intent and its action must be non-null, because
   * getAction().equals is called directly. Every path returns START_NOT_STICKY, so the system does
   * not restart the service after killing it.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    String intentAction = intent.getAction();
    if (intentAction.equals("com.solrelia.anachid.al3afasi.AudioCache.action.START")) {
      return START_NOT_STICKY;
    } else if (intentAction.equals("com.solrelia.anachid.al3afasi.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FILENAME");
      // A missing or empty FILENAME falls back to currentFilename. If both are empty, startSaver
      // does nothing.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true; without it,
      // the save always starts.
      if (!intent.getBooleanExtra("com.solrelia.anachid.al3afasi.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
        saveCache(filename);
      }
    } else if (intentAction.equals("com.solrelia.anachid.al3afasi.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      loadFile(filename);
    } else if (intentAction.equals("com.solrelia.anachid.al3afasi.AudioCache.action.SET_ITEM")) {
      // accepted but not handled
    } else if (intentAction.equals("com.solrelia.anachid.al3afasi.AudioCache.action.DOWNLOAD")) {
      // The boolean result is not used, and a null AUTOPLAY_INTENT is simply not forwarded.
      startDownload(
              intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI"),
              intent.getBooleanExtra("com.solrelia.anachid.al3afasi.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.solrelia.anachid.al3afasi.extra.AUTOPLAY", false),
              intent.getParcelableExtra("com.solrelia.anachid.al3afasi.extra.AUTOPLAY_INTENT"));
    } else if (intentAction.equals("com.solrelia.anachid.al3afasi.AudioCache.action.DELETE")) {
      deleteDownload(intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  @Override
  public boolean download(String fromUrl) {
    return startDownload(fromUrl, false, false, null);
  }

  /**
   * A URL already downloading returns true without being counted again. Otherwise the counter
   * rises and the service goes foreground only when a download is started, after the cache and
   * network checks. It returns false for a null or empty URL, a null map or no network.
   */
  public boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent intent) {
    if(isDownloading(fromUrl)) {
      return true;
    } else {
      if(this.cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
        // A cached entry whose file still exists is set READY and announced with ALREADY_IN_CACHE,
        // and no download starts. If the file is missing, control falls through to a fresh
        // download.
        if(!overwrite && this.cacheMap.isCached(fromUrl)) {
          String path = this.cacheMap.getFilePath(fromUrl);
          File file = new File(path);
          if(file.exists()) {
            this.cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
            Intent cachedIntent = new Intent();
            cachedIntent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.ALREADY_IN_CACHE");
            cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            cachedIntent.putExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI", fromUrl);
            cachedIntent.putExtra("com.solrelia.anachid.al3afasi.extra.TO_PATH", path);
            this.broadcastManager.sendBroadcast(cachedIntent);
            return true;
          }
        }

        // The counter rises before startForeground. Each finishing branch in the receivers lowers
        // it, and the last one leaves the foreground.
        if(NetworkStatus.isAvailable()) {
          Notification notification = this.getNotificationBuilder().setContentText("").build();
          ++this.activeDownloads;
          this.startForeground(R.id.audio_download_notification, notification);
          this.cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);
          // The directory is created and the path is stored in the map before the downloader
          // starts, so getFilePath returns that path for TO_PATH.
          File file = new File(this.cacheMap.getDirectory());
          file.mkdirs();
          String path = this.cacheMap.makePath(fromUrl);
          this.cacheMap.setPath(fromUrl, path);
          Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI", fromUrl);
          downloadIntent.putExtra("com.solrelia.anachid.al3afasi.extra.TO_PATH", this.cacheMap.getFilePath(fromUrl));
          downloadIntent.putExtra("com.solrelia.anachid.al3afasi.extra.ACCEPT_HEADER", "audio/*");
          downloadIntent.putExtra("com.solrelia.anachid.al3afasi.extra.AUTOPLAY", autoplay);
          // Tags the download with the current cache file, so the receiver can route results for
          // other files to the updater.
          downloadIntent.putExtra("com.solrelia.anachid.al3afasi.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
          downloadIntent.putExtra("com.solrelia.anachid.al3afasi.extra.TIMESTAMP", System.currentTimeMillis());
          if(intent != null) {
            downloadIntent.putExtra("com.solrelia.anachid.al3afasi.extra.AUTOPLAY_INTENT", intent);
          }

          downloadIntent.putExtra("com.solrelia.anachid.al3afasi.extra.OVERWRITE", false);
          ArrayList<String> unacceptableTypes = new ArrayList<>();
          unacceptableTypes.add("text/html");
          downloadIntent.putStringArrayListExtra("com.solrelia.anachid.al3afasi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
          this.startService(downloadIntent);
          // Tracked after the start, so a repeat request for the same URL returns true early and
          // is not counted again.
          this.trackDownload(fromUrl);
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Acts only when the map exists, the name is non-empty and the entry is cached. It returns true
   * even when the path is empty or the file is already gone. A missing file marks the entry
   * unavailable and READY at once. An existing file is deleted in the
   * background, and the callback updates the map and broadcasts.
   */
  public boolean deleteDownload(final String fromUrl) {
    if(this.cacheMap != null && fromUrl != null && fromUrl.length() > 0 && this.cacheMap.isCached(fromUrl)) {
      final String path = this.cacheMap.getFilePath(fromUrl);
      if(path != null && path.length() > 0) {
        File file = new File(path);
        if(file.exists()) {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            public final void onComplete(boolean success) {
              if(success) {
                cacheMap.setAvailable(fromUrl, false);
                cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                broadcastDeleted(fromUrl, path);
              } else {
                broadcastFailure(fromUrl, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
          return true;
        } else {
          this.cacheMap.setAvailable(fromUrl, false);
          this.cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Each branch acts only when the result is tagged with the current file or the URL is managed by
   * the current map. Results for other URLs are ignored, apart from DOWNLOADED forwarding.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      String cacheFilename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);
      // A plain if rather than else-if, so a DOWNLOADING action also runs through the chain below,
      // which matches none of its branches.
      if ("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
        String fromUrl = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (isCurrentFile || cacheMap.isManaged(fromUrl)) {
            String toPath = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.TO_PATH");
            cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
            // Adds the URL to downloadingFiles without touching activeDownloads.
            trackDownload(fromUrl);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI", fromUrl);
            downloadingIntent.putExtra("com.solrelia.anachid.al3afasi.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if ("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
        String fromUrl = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (isCurrentFile || cacheMap.isManaged(fromUrl)) {
            String toPath = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.TO_PATH");
            cacheMap.setAvailable(fromUrl, true);
            cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
            // The PendingIntent is sent only when AUTOPLAY is set. A cancelled PendingIntent is
            // swallowed.
            if (intent.getBooleanExtra("com.solrelia.anachid.al3afasi.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrelia.anachid.al3afasi.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Taken before the removal below, because removing the URL would make isDownloading
            // false. Example: a tracked URL with activeDownloads at 1 is removed, the counter
            // drops to 0, changes are saved and the foreground ends.
            boolean wasTracked = isCurrentFile || isDownloading(fromUrl);
            if (downloadingFiles != null) {
              downloadingFiles.remove(fromUrl);
              if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
              }
            }
            broadcastDownloaded(fromUrl, toPath);
            if (wasTracked) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          if (isCurrentFile) {
            return;
          }
          // The download belongs to another cache file: let the updater record it there.
          String toPath = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.TO_PATH");
          if (cacheFilename != null && !cacheFilename.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.solrelia.anachid.al3afasi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if(intent != null) {
              // Copies all of the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
              // then sets the file, key and path the updater reads.
              updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.solrelia.anachid.al3afasi.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.solrelia.anachid.al3afasi.extra.KEY", fromUrl);
            updaterIntent.putExtra("com.solrelia.anachid.al3afasi.extra.PATH", toPath);
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }
      } else if ("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
        String fromUrl = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (isCurrentFile || cacheMap.isManaged(fromUrl)) {
            long progressBytes = intent.getLongExtra("com.solrelia.anachid.al3afasi.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.solrelia.anachid.al3afasi.extra.TOTAL_BYTES", 0L);
            String toPath = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.TO_PATH");
            String fileLabel = toPath != null ? baseName(toPath) : "";
            // Shows the file's base name and a determinate bar whose maximum is totalBytes, with
            // progressBytes filled. Both longs are cast to int.
            Notification notification = getNotificationBuilder().setContentText(fileLabel).setProgress((int)totalBytes, (int)progressBytes, false).build();
            // Posting under the foreground id replaces the foreground notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
        String fromUrl = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (isCurrentFile || cacheMap.isManaged(fromUrl)) {
            // The status changes for any matched URL, but the counter drops only for the current
            // file's downloads or tracked URLs.
            cacheMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);
            if (isCurrentFile || isDownloading(fromUrl)) {
              if (downloadingFiles != null) {
                downloadingFiles.remove(fromUrl);
                if (downloadingFiles.isEmpty()) {
                  downloadingFiles = null;
                }
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.solrelia.anachid.al3afasi.FileDownloader.broadcast.ERROR".equals(intentAction)) {
        String fromUrl = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (isCurrentFile || cacheMap.isManaged(fromUrl)) {
            // Sets the status to ERROR first. The downloader's message is forwarded when it is
            // non-empty; otherwise the generic error without detail is sent.
            cacheMap.setStatus(fromUrl, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.solrelia.anachid.al3afasi.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.solrelia.anachid.al3afasi.extra.FILE", fromUrl);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            if (isCurrentFile || isDownloading(fromUrl)) {
              if (downloadingFiles != null) {
                downloadingFiles.remove(fromUrl);
                if (downloadingFiles.isEmpty()) {
                  downloadingFiles = null;
                }
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * A LOADED with MERGE_AND_DELETE folds another file into the current cache. A plain LOADED is
   * used only for the current file. Each result clears loadingFilename only for the load in
   * flight.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.solrelia.anachid.al3afasi.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
        String filename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          // Clears the in-flight name only when the result matches it, so a late result for an
          // older load leaves a newer one marked.
          if (filename.equals(loadingFilename)) {
            loadingFilename = "";
          }
          if (intent.getBooleanExtra("com.solrelia.anachid.al3afasi.extra.MERGE_AND_DELETE", false)) {
            if (mergeAndDelete(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // Adopts the registered map for the file and folds in the previous map's entries.
            switchFile(filename, true);
            if (filename.equals(pendingFilename)) {
              pendingFilename = "";
            }
            // Stamped so the merged state counts as unsaved and is written by the next save check.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      } else if ("com.solrelia.anachid.al3afasi.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
        String filename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.solrelia.anachid.al3afasi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
        String filename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FILENAME");
        // For a merge load, a missing file is only flagged for wasNotFound and nothing is
        // broadcast. For the load in flight it becomes a generic ERROR.
        if (intent.getBooleanExtra("com.solrelia.anachid.al3afasi.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if ("com.solrelia.anachid.al3afasi.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
        String filename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FILENAME");
        // A failed merge load is dropped without a broadcast. Only the load in flight reports
        // ERROR.
        if (!intent.getBooleanExtra("com.solrelia.anachid.al3afasi.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Results whose filename does not match savingFilename are ignored. Each matching result clears
   * savingFilename and then loads any pending file, so the pending load runs after the save
   * however it ended.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.solrelia.anachid.al3afasi.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
        String filename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Only a confirmed SAVED advances lastSaveTime, to the time the save started. A
          // cancelled or failed save leaves the changes marked unsaved.
          lastSaveTime = savingStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.solrelia.anachid.al3afasi.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.solrelia.anachid.al3afasi.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.solrelia.anachid.al3afasi.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
        String filename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
        }
      }
      } else if ("com.solrelia.anachid.al3afasi.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
        String filename = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
        }
      }
    }
    }
  }

  /**
   * Handles the updater's results for downloads recorded in another cache file, keyed by KEY.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.solrelia.anachid.al3afasi.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
        String fromUrl = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.KEY");
        if (fromUrl != null && fromUrl.length() > 0) {
          String path = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.PATH");
          // Autoplay runs here rather than in the downloader receiver, because for another file's
          // downloads the downloader receiver forwards to the updater.
          if (intent.getBooleanExtra("com.solrelia.anachid.al3afasi.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrelia.anachid.al3afasi.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // DOWNLOADED is broadcast either way. Only a tracked URL is untracked and decrements the
          // counter.
          if (isDownloading(fromUrl)) {
            if (downloadingFiles != null) {
              downloadingFiles.remove(fromUrl);
              if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
              }
            }
            broadcastDownloaded(fromUrl, path);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUrl, path);
          }
        }
      } else if ("com.solrelia.anachid.al3afasi.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
        String fromUrl = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.KEY");
        if (fromUrl != null && fromUrl.length() > 0) {
          // A cancelled or failed update broadcasts nothing. It only untracks the URL and may end
          // the foreground.
          if (isDownloading(fromUrl)) {
            if (downloadingFiles != null) {
              downloadingFiles.remove(fromUrl);
              if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.solrelia.anachid.al3afasi.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
        String fromUrl = intent.getStringExtra("com.solrelia.anachid.al3afasi.extra.KEY");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (isDownloading(fromUrl)) {
            if (downloadingFiles != null) {
              downloadingFiles.remove(fromUrl);
              if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Each accessor falls back to false, "" or CacheItem.empty() when no map is set, as after
   * onDestroy.
   */
  public boolean isCached(String fromUrl) {
    return this.cacheMap != null && this.cacheMap.isCached(fromUrl);
  }

  public CacheItem getItem(String fromUrl) {
    return this.cacheMap != null?this.cacheMap.getItem(fromUrl):CacheItem.empty();
  }

  public boolean isManaged(String fromUrl) {
    return this.cacheMap != null && this.cacheMap.isManaged(fromUrl);
  }

  public String getFilePath(String fromUrl) {
    return this.cacheMap != null?this.cacheMap.getFilePath(fromUrl):"";
  }

  /**
   * Example: a map directory "/d" and "x.mp3" give "/d/x.mp3".
   */
  public String getLocalPath(String localFilename) {
    return this.cacheMap != null?new File(this.cacheMap.getDirectory(), localFilename).getPath():"";
  }

  /**
   * These setters do nothing when no map is set. Status changes reach listeners through the map's
   * status listener.
   */
  public void setStatus(String fromUrl, CacheItem.Status status) {
    if(this.cacheMap != null) {
      this.cacheMap.setStatus(fromUrl, status);
    }

  }

  public void setProgress(String fromUrl, int progress) {
    if(this.cacheMap != null) {
      this.cacheMap.setProgress(fromUrl, progress);
    }

  }

  public void setAvailable(String fromUrl, boolean available) {
    if(this.cacheMap != null) {
      this.cacheMap.setAvailable(fromUrl, available);
    }

  }
}
