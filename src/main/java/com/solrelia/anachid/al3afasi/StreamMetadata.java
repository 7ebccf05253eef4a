/*
 * One reading of a stream server's counters and song title, filled in field by field by
 * StreamMetadataTask.
 */
package com.solrelia.anachid.al3afasi;

/** A live stream's status as its server reports it; empty() when there is none. */
public class StreamMetadata {
    /**
     * The single instance empty() returns, all zeros and an empty title; a change to its fields
     * would show in every later empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static StreamMetadata empty() { return EMPTY; }

    public String getSongTitle() { return songTitle; }
}
