/*
 * Callback for status changes of a cached item, keyed by its URL.
 */
package com.solrelia.anachid.al3afasi;

public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
