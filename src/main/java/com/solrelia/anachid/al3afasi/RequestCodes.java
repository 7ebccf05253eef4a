/*
 * Counts up from 1000 with an AtomicInteger, so concurrent callers never share a code; the first
 * call returns 1001.
 */
package com.solrelia.anachid.al3afasi;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
