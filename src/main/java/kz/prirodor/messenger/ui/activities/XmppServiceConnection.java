/*
 * Binding callback for XmppBaseActivity. On connect it takes the service from the binder, marks
 * the activity bound, registers it for updates and calls onServiceReady. On disconnect it clears
 * the bound flag and unregisters.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import kz.prirodor.messenger.services.ServiceBinder;

class XmppServiceConnection implements ServiceConnection {
    final XmppBaseActivity activity;

    XmppServiceConnection(XmppBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires the service's binder to be a ServiceBinder.
        ServiceBinder binder = (ServiceBinder)service;
        activity.service = binder.getService();
        activity.serviceBound = true;
        // Order matters: service must be set before registerListener uses it, and onServiceReady
        // runs only after the listener is registered.
        activity.registerListener();
        activity.onServiceReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
        activity.unregisterListener();
    }
}
