/*
 * Wraps the service in a WeakReference, so the binder does not keep it alive; get() returns null
 * once it has been collected.
 */
package com.mivorio.dev278432.app416902;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's own services return from onBind. It holds the service weakly; a bound
 * client reads it with serviceRef.get().
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
