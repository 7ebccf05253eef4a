package com.solrelia.anachid.al3afasi;

import android.os.AsyncTask;

/** SKELETON: to be completed. */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    public interface Listener {
        void setDialogContent(StreamMetadata metadata);
    }

    protected final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.setDialogContent(metadata);
    }
}
