/*
 * Click handler that forwards a view click to the chat activity so the activity shows its popup
 * menu.
 */
package kz.prirodor.messenger.ui.activities;

import android.view.View;

class ChatClickListener implements View.OnClickListener {
    final ChatActivity activity;
    ChatClickListener(ChatActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.showPopupMenu();
    }
}
