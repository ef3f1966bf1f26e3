/*
 * Click handler for the name page's next button; it saves the typed name through submitName.
 */
package kz.prirodor.messenger.ui.fragments;

import android.view.View;

class SaveNameClickListener implements View.OnClickListener {
    final RegistrationStepFragment fragment;

    SaveNameClickListener(RegistrationStepFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        fragment.submitName();
    }
}
