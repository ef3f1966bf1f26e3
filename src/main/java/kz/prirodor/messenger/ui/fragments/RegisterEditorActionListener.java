/*
 * Lets the keyboard's send action on the confirmation code field start registration, the same as
 * pressing next.
 */
package kz.prirodor.messenger.ui.fragments;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class RegisterEditorActionListener implements TextView.OnEditorActionListener {
    final RegistrationStepFragment fragment;

    RegisterEditorActionListener(RegistrationStepFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        if (actionId == EditorInfo.IME_ACTION_SEND)
        {
            // The soft keyboard is hidden first, then registration is submitted; returning true
            // marks the action handled.
            InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            fragment.submitRegistration();
            return true;
        }
        // Other actions return false, so the text view handles them itself.
        return false;
    }
}
