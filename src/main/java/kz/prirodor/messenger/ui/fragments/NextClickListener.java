/*
 * Click handler for the phone page's next button; it sends the number check through submitPhone.
 */
package kz.prirodor.messenger.ui.fragments;

import android.view.View;

class NextClickListener implements View.OnClickListener {
    final RegistrationStepFragment fragment;

    NextClickListener(RegistrationStepFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        fragment.submitPhone();
    }
}
