/*
 * AudioService casts the cache service's IBinder back to this class and calls
 * serviceReference.get(), treating null like an unbound cache.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services (AudioService, AudioCacheService). It holds only
 * a weak reference to the service, so a client that outlives the service does not keep it alive;
 * serviceReference.get() then yields null.
 */
public class AudioServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
