package com.solrelia.anachid.al3afasi;

/** SKELETON: to be completed. */
final class NetworkStatus {
    static boolean isAvailable() { return false; }
}
