/*
 * Watches incoming text for a verification code. Once only digits remain and there are exactly
 * five, while the pager shows step 1, it hands the code to the UI thread to be filled in.
 */
package kz.prirodor.messenger.ui.activities;

import kz.prirodor.messenger.listeners.TextListener;

class RegistrationPinListener implements TextListener {
    final RegistrationActivity activity;

    RegistrationPinListener(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onText(String text) {
        // Non-digits are stripped first; for example, "Code: 12-345" becomes "12345" and passes
        // the length check.
        text = text.replaceAll("[^0-9]", "");
        if (text.length() == 5 && activity.pager.getCurrentItem() == 1) {
            activity.runOnUiThread(new RegistrationPinRunnable(this, text));
        }
    }
}
