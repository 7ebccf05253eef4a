/*
 * Deletes paths on the AsyncTask worker thread, then hands one combined result to DeleteCallback
 * on the main thread.
 */
package com.solrelia.anachid.al3afasi;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background; the callback learns whether all of them went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps looping after a failure so every path is tried; one failed delete makes
            // the result false, and no paths at all give true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) { callback.onComplete(result); }
}
