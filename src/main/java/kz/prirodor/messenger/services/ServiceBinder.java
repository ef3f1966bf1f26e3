/*
 * A Binder that holds the ClientMainService which created it, so a bound screen can call that
 * service directly through getService.
 */
package kz.prirodor.messenger.services;

import android.os.Binder;

/**
 * Handed to bound screens so they reach the running ClientMainService.
 */
public class ServiceBinder extends Binder
{
    private final ClientMainService service;

    ServiceBinder(ClientMainService service)
    {
        this.service = service;
    }

    public ClientMainService getService()
    {
        return service;
    }
}
