package com.elrizo.NoraFatehiSongs;

import android.os.Binder;

/**
 * Returned by onBind so that a client in the same process can reach the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
