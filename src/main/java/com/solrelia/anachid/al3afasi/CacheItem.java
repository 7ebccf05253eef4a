/*
 * Plain mutable record of one URL's cache state, written directly by AudioCacheMap and stored
 * field by field in its file.
 */
package com.solrelia.anachid.al3afasi;

/** The cache state of one track: status, local file (a name in the map's directory), saved position. */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * Shared by every URL that the map does not manage, so a change to it would show for all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();
    public Status status = Status.NONE;
    public boolean hasLocalFile;
    public String localFilename;
    public int progress;

    /** The shared item of a URL the map does not manage. */
    public static CacheItem empty() { return EMPTY; }
}
