/*
 * Lets MetadataTask read a URL: setSource passes it with an empty map, so no extra request headers
 * are sent.
 */
package com.solrelia.anachid.al3afasi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file (its URL). */
public class RemoteMetadataTask extends MetadataTask<String> {
    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
