/*
 * Wraps a service in a Binder so local clients reach it through serviceRef.get(), which returns
 * null once the service has been collected.
 */
package com.lorrolia.djlaylaylay;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client the service itself; weak, so a client that outlives the service does not keep it alive
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
