/*
 * Click handler for the code page's next button; it sends the code and a new password through
 * submitRegistration.
 */
package kz.prirodor.messenger.ui.fragments;

import android.view.View;

class RegisterClickListener implements View.OnClickListener {
    final RegistrationStepFragment fragment;

    RegisterClickListener(RegistrationStepFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        fragment.submitRegistration();
    }
}
