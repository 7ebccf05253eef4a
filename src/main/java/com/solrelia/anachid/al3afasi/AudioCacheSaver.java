/*
 * Background job that writes the map registered with AudioCacheService under FILENAME back to that
 * file, then sends a report of the result.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Intent;

import java.io.IOException;

/** Saves the registered map FILENAME to its file: SAVED or ERROR. */
public class AudioCacheSaver extends CacheJob {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // Starts as ERROR, so both an unregistered file name and a failed write report it.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        send(report(intent, result));
    }
}
