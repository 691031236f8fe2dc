package com.mivorio.dev530485.app487404;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Empty once the service is collected, so callers must check get() for null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
