package com.solrelia.anachid.al3afasi;

/** SKELETON: to be completed. */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();
    public Status status = Status.NONE;
    public boolean hasLocalFile;
    public String localFilename;
    public int progress;

    public static CacheItem empty() { return EMPTY; }
}
