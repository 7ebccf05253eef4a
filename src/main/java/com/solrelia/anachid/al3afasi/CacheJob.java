/*
 * Base of the audio-cache IntentServices: subclasses work in onHandleIntent on the worker thread
 * and post results built by report through send, a LocalBroadcastManager broadcast heard only in
 * this process. onStartCommand runs first, on the main thread, before the request is queued.
 */
package com.solrelia.anachid.al3afasi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache. It reports as local broadcasts "<class>.broadcast.<result>"
 * that carry the request's extras. One started with startForegroundService enters the foreground.
 */
abstract class CacheJob extends IntentService {
    static final String EXTRA = "com.solrelia.anachid.al3afasi.extra.";
    private final boolean foreground;

    CacheJob(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On O and later a service begun with startForegroundService must call startForeground
        // promptly, or the system stops it.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is AudioCacheService's, which starts these jobs.
            startForeground(R.id.audio_cache_job_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    Intent report(Intent request, String result) {
        // For FileDownloader, "ERROR" gives
        // "com.solrelia.anachid.al3afasi.FileDownloader.broadcast.ERROR"; the copied request
        // extras tell receivers which request the report answers.
        return new Intent(getClass().getName() + ".broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    void send(Intent report) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
