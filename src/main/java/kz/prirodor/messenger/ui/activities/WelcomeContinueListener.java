/*
 * Continue handler on the welcome screen. It records that the welcome was shown, then opens
 * registration if the account is not logged in, or the main screen if it is. It clears activities
 * above the target and closes the welcome screen.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Intent;
import android.view.View;

import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Account;

class WelcomeContinueListener implements View.OnClickListener {
    final WelcomeActivity activity;

    WelcomeContinueListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Marked before either branch runs, so both paths leave it set.
        Preferences.markWelcomeShown();
        if (!Account.getInstance().isLoggedIn()) {
            Intent intent = new Intent(activity, RegistrationActivity.class);
            // CLEAR_TOP drops any activities above the target, so the welcome screen does not stay
            // underneath it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        } else {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
