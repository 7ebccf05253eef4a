package com.solrelia.anachid.al3afasi;

/** SKELETON: to be completed. */
final class DownloadSettings {
    static boolean canDownloadNow() { return NetworkStatus.isAvailable(); }
}
