/*
 * Background job that reads a saved cache map from app-private storage and registers it with
 * AudioCacheService under its file name. It then sends a report built from the intent and a result
 * string.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads the map file FILENAME into AudioCacheService's registry: LOADED, FILE_NOT_FOUND or ERROR. */
public class AudioCacheLoader extends CacheJob {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        send(report(intent, result));
    }
}
