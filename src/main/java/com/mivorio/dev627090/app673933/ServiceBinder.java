/*
 * Hands a bound client the service through serviceRef; the client reads it with get(), which
 * returns null once the service has been collected.
 */
package com.mivorio.dev627090.app673933;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's services: it hands a bound client the service itself. The reference is
 * weak so that a client holding the binder does not keep a destroyed service alive.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
