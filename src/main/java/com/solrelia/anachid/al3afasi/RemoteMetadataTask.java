package com.solrelia.anachid.al3afasi;

/** SKELETON: to be completed. */
public class RemoteMetadataTask extends MetadataTask<String> {
    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return StreamMetadata.empty();
    }
}
