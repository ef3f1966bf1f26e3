/*
 * On the UI thread, puts a received code into the input field of the registration step now on
 * screen and presses its next button, just as if the user had typed and confirmed it.
 */
package kz.prirodor.messenger.ui.activities;

import kz.prirodor.messenger.ui.fragments.RegistrationStepFragment;

class RegistrationPinRunnable implements Runnable {
    final RegistrationPinListener listener;
    final String code;

    RegistrationPinRunnable(RegistrationPinListener listener, String code) {
        this.listener = listener;
        this.code = code;
    }

    @Override
    public void run() {
        // The fragments map is filled by the pager adapter and keyed by page position, so the
        // current item picks the visible step.
        RegistrationStepFragment fragment = (RegistrationStepFragment) listener.activity.fragments.get(listener.activity.pager.getCurrentItem());
        fragment.inputField.setText(code);
        fragment.nextButton.performClick();
    }
}
