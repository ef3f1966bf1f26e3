/*
 * Lets the keyboard's send action on the phone field submit the number, the same as pressing next.
 */
package kz.prirodor.messenger.ui.fragments;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class PhoneEditorActionListener implements TextView.OnEditorActionListener {
    final RegistrationStepFragment fragment;

    PhoneEditorActionListener(RegistrationStepFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        if (actionId == EditorInfo.IME_ACTION_SEND)
        {
            // The soft keyboard is hidden first, then the number is submitted; returning true
            // marks the action handled.
            InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            fragment.submitPhone();
            return true;
        }
        // Other actions return false, so the text view applies its own handling.
        return false;
    }
}
