package com.solrelia.anachid.al3afasi;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: to be completed. */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
