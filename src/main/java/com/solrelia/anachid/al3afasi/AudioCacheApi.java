/*
 * A single download entry point that takes a source URL and returns a boolean.
 */
package com.solrelia.anachid.al3afasi;

public interface AudioCacheApi {
    boolean download(String fromUrl);
}
