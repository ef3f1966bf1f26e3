/*
 * Swipe-to-refresh handler that lets the contact picker decide whether to sync contacts with the
 * server or just stop the spinner.
 */
package kz.prirodor.messenger.ui.activities;

import android.support.v4.widget.SwipeRefreshLayout;

class SelectRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final SelectContactActivity activity;

    SelectRefreshListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.refreshContacts();
    }
}
