/*
 * Static helpers only; the private constructor stops instances.
 */
package com.solrelia.anachid.al3afasi;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
