/*
 * Refresh task for XmppBaseActivity. It stamps the run time that scheduleRefresh uses for its 500
 * ms throttle, then calls refreshData.
 */
package kz.prirodor.messenger.ui.activities;

import android.os.SystemClock;

class XmppSyncRunnable implements Runnable {
    final XmppBaseActivity activity;

    XmppSyncRunnable(XmppBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The time is stamped before refreshData runs, so the window is measured from the start of
        // each refresh.
        activity.lastRefreshTime = SystemClock.elapsedRealtime();
        activity.refreshData();
    }
}
