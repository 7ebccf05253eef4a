/*
 * AsyncTask base whose subclasses pick the source by overriding setSource, or, as
 * StreamMetadataTask does, replace doInBackground outright; the result always reaches the listener
 * on the main thread in onPostExecute.
 */
package com.solrelia.anachid.al3afasi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's metadata in the background and hands it to the listener. For a file it
 * reads the tags; the dialog shows only a stream's fields, so it hands StreamMetadata.empty()
 * once they are read and null when they could not be.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    public interface Listener {
        void setDialogContent(StreamMetadata metadata);
    }

    protected final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file (the file tasks override it). */
    void setSource(MediaMetadataRetriever retriever, P source) throws IOException {
    }

    @Override
    protected StreamMetadata doInBackground(P... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, params[0]);
            // The title is read and dropped; getting past this line only shows the source could be
            // read, and the shared empty instance is returned.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return StreamMetadata.empty();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.setDialogContent(metadata);
    }
}
