/*
 * Preference lookups; the player type ignores its context and is always STREAM.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one player type. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
