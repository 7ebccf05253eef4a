/*
 * A Binder for onBind to return; clients call serviceRef.get(), which yields null once the service
 * has been garbage collected.
 */
package com.solrelia.anachid.al3afasi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service instance, without keeping the service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
