/*
 * Background job that marks one URL as downloaded in a cache map and writes that map to disk. It
 * uses the live registered map when there is one, so memory and the file hold the same entries;
 * otherwise it uses the stored file, or a new map.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file: SAVED or ERROR.
 */
public class AudioCacheUpdater extends CacheJob {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: an empty map is used, and save then creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Sets the path, then availability, then status, so a status listener on a registered
            // map sees a complete entry when it is told DOWNLOADED.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        send(report(intent, result));
    }
}
