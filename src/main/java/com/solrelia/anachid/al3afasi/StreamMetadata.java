package com.solrelia.anachid.al3afasi;

/** SKELETON: to be completed. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static StreamMetadata empty() { return EMPTY; }

    public String getSongTitle() { return ""; }
}
