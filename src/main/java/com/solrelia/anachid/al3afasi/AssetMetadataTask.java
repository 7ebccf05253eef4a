/*
 * Feeds a MediaMetadataRetriever from an AssetFileDescriptor for the MetadataTask base, passing
 * the asset's offset and length so that only that slice of the packed file is read.
 */
package com.solrelia.anachid.al3afasi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an embedded file, then closes its descriptor. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Runs even when setDataSource throws, so the descriptor is closed on every path out
            // of this call.
            afd.close();
        }
    }
}
