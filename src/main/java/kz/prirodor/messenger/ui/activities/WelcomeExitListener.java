/*
 * Exit handler on the welcome screen that just finishes it, without marking the welcome as shown.
 */
package kz.prirodor.messenger.ui.activities;

import android.view.View;

class WelcomeExitListener implements View.OnClickListener {
    final WelcomeActivity activity;

    WelcomeExitListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
