/*
 * Base for screens that use ClientMainService. onStart starts and binds the service; once
 * connected, the activity registers as a listener so that service updates arrive through onUpdate,
 * and onStop unregisters and unbinds. scheduleRefresh throttles updates into runs of refreshData
 * through XmppSyncRunnable, which stamps the time of each run. Subclasses override refreshData and
 * onServiceReady.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.listeners.Updatable;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.services.ClientMainService;
import kz.salem.R;

public abstract class XmppBaseActivity extends BaseActivity implements Updatable {
    private Toolbar toolbar;
    /**
     * Set by XmppServiceConnection on connect; registerListener and unregisterListener depend on
     * it.
     */
    public ClientMainService service;

    protected boolean serviceBound = false;
    private boolean listenerRegistered = false;

    /**
     * Elapsed-realtime milliseconds of the last refreshData run, set by XmppSyncRunnable. The
     * starting value of 0 lets the first request run at once.
     */
    long lastRefreshTime = 0;
    private Runnable refreshTask = new XmppSyncRunnable(this);
    protected ServiceConnection serviceConnection = new XmppServiceConnection(this);

    // refreshes at most once every 500 ms, postponing later requests
    protected void scheduleRefresh() {
        long sinceLastRefresh = SystemClock.elapsedRealtime() - lastRefreshTime;
        if (sinceLastRefresh > 500) {
            // Cancelling first keeps at most one pending run, so a burst of updates collapses into
            // one. For example, 200 ms after a refresh the task waits 300 ms; 800 ms after, it is
            // posted at once.
            UiHandler.cancel(refreshTask);
            UiHandler.post(refreshTask);
        } else {
            UiHandler.cancel(refreshTask);
            UiHandler.postDelayed(refreshTask, 500 - sinceLastRefresh);
        }
    }

    @Override
    public void onUpdate() {
        scheduleRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onServiceReady() {

    }

    protected void refreshData() {

    }

    @Override
    public void onStart() {
        super.onStart();
        SalemApplication.startPending = false;
        // Until the welcome is done the screen opens the welcome screen and finishes, but the rest
        // of onStart still runs.
        if (!Preferences.isWelcomeDone()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // On a fresh start, binding answers through XmppServiceConnection, which registers the
        // listener and calls onServiceReady. If the activity is still bound, it registers again if
        // needed and calls onServiceReady directly.
        if (!serviceBound) {
            Intent openIntent = new Intent(this, ClientMainService.class);
            openIntent.setAction("ui");
            // The service is started as well as bound, so it keeps running after this screen
            // unbinds.
            startService(openIntent);
            bindService(openIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            if (!listenerRegistered) {
                registerListener();
            }
            onServiceReady();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed before unbinding, while service is still set. Clearing
        // serviceBound makes the next onStart bind again.
        if (serviceBound) {
            if (listenerRegistered) {
                unregisterListener();
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    protected void checkRegistration() {
        if (!Account.getInstance().isLoggedIn()) {
            // Opens registration and closes this screen when the account is not logged in;
            // otherwise it does nothing.
            Intent intent =new Intent(this, RegistrationActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Looks up the toolbar lazily and installs it as the action bar once. If the layout has no
     * such view it returns null and looks again on the next call.
     */
    protected Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /**
     * Needs service to be set, which onServiceConnected does before it calls this.
     */
    protected void registerListener() {
        service.addListener(this);
        listenerRegistered = true;
    }

    protected void unregisterListener() {
        service.removeListener(this);
        listenerRegistered = false;
    }
}
