package com.solrelia.anachid.al3afasi;

import android.os.AsyncTask;

/** SKELETON: to be completed. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }

    @Override
    protected void onPostExecute(Boolean result) { callback.onComplete(result); }
}
