/*
 * Download gate that only defers to NetworkStatus, so its interface rule decides.
 */
package com.solrelia.anachid.al3afasi;

final class DownloadSettings {
    /** Downloads may start now: the network is available. */
    static boolean canDownloadNow() { return NetworkStatus.isAvailable(); }
}
