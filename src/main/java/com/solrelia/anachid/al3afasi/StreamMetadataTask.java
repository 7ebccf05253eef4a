package com.solrelia.anachid.al3afasi;

/** SKELETON: to be completed. */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return StreamMetadata.empty();
    }
}
