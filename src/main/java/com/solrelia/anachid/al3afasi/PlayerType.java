/*
 * Player kinds; STREAM, the only value, is what PodcastPreferences returns.
 */
package com.solrelia.anachid.al3afasi;

public enum PlayerType {
    STREAM
}
