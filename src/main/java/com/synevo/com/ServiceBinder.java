/*
 * Gives a client in the same process direct access to the service object: it binds, casts the
 * binder it gets to this class, then calls getService.
 */
package com.synevo.com;

import android.os.Binder;

/**
 * Binder handed to bound clients of a local service. It only holds the service.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
