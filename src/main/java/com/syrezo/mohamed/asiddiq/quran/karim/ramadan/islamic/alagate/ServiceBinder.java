package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the audio and audio cache services hand to their clients: a weak reference to
 * the service itself, so a client that outlives the service does not keep it.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * get() gives null once the service has been collected, so each use needs a null check.
     */
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
