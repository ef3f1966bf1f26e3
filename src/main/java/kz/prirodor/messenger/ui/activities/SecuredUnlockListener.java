/*
 * Click handler that tries the typed password against the activity's locked chat. On success it
 * opens that chat by id and closes the unlock screen; otherwise it shows an error toast and keeps
 * the typed text.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import kz.salem.R;

class SecuredUnlockListener implements View.OnClickListener {
    final SecuredUnlockActivity activity;

    SecuredUnlockListener(SecuredUnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.chat.unlock(activity.passwordField.getEditableText().toString())) {
            // The typed password is removed from the field before the screen is left.
            activity.passwordField.getEditableText().clear();
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("chat_id", activity.chat.getId());
            // CLEAR_TOP brings an existing ChatActivity forward and drops the activities above it,
            // instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.secured_unlock_error, Toast.LENGTH_SHORT).show();
        }
    }
}
