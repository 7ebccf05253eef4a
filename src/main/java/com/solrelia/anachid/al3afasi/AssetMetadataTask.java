package com.solrelia.anachid.al3afasi;

import android.content.res.AssetFileDescriptor;

/** SKELETON: to be completed. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        return StreamMetadata.empty();
    }
}
