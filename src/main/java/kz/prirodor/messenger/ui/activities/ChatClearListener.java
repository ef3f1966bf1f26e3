/*
 * Dialog button handler that asks the shared chat manager to clear the history of the activity's
 * chat. It does not check which button was pressed, so any button it is attached to clears the
 * history.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.DialogInterface;

import kz.prirodor.messenger.cache.ChatManager;

class ChatClearListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;

    ChatClearListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ChatManager.getInstance().clearHistory(activity.chat);
    }
}
