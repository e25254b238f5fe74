/*
 * Returned from a service's onBind; clients reach the service through serviceRef.get(), which can
 * be null.
 */
package net.talnevik.soundtrackofpes2015;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference lets the service go once it is destroyed.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
