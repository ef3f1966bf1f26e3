/*
 * Click handler for the code page's back button that returns the registration activity to its
 * previous page; the host activity must be a RegistrationActivity.
 */
package kz.prirodor.messenger.ui.fragments;

import android.view.View;

import kz.prirodor.messenger.ui.activities.RegistrationActivity;

class BackClickListener implements View.OnClickListener {
    final RegistrationStepFragment fragment;

    BackClickListener(RegistrationStepFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        ((RegistrationActivity) fragment.getBaseActivity()).goToPreviousPage();
    }
}
