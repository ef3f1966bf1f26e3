/*
 * Click handler for setting a chat's lock password. It compares the text of the two fields and
 * asks the chat to lock with that password only when they match exactly. On success it closes the
 * screen; otherwise it shows a toast for the mismatch or for the failed lock.
 */
package kz.prirodor.messenger.ui.activities;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import kz.salem.R;

class SecuredSetPasswordListener implements View.OnClickListener {
    final SecuredSetlockActivity activity;
    final TextView passwordField;
    final TextView confirmField;

    SecuredSetPasswordListener(SecuredSetlockActivity activity, TextView passwordField, TextView confirmField) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
    }

    @Override
    public void onClick(View v) {
        // The comparison is exact and case-sensitive. Two empty fields count as a match and are
        // passed on to lockWithPassword.
        if (!passwordField.getEditableText().toString().equals(confirmField.getEditableText().toString())) {
            Toast.makeText(activity, R.string.secured_password_confirm_error, Toast.LENGTH_SHORT).show();
        } else if (activity.chat.lockWithPassword(passwordField.getEditableText().toString())) {
            activity.finish();
        } else {
            // lockWithPassword returned false, so the screen stays open for another try.
            Toast.makeText(activity, R.string.secured_password_set_error, Toast.LENGTH_SHORT).show();
        }
    }
}
