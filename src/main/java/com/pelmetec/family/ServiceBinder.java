package com.pelmetec.family;

import android.os.Binder;

/**
 * The binder a service returns from onBind: a client in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * The constructor is package-private, so only classes in this package create binders.
     */
    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
