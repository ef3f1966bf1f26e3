/*
 * A dialog button listener that leaves the chat's group through ChatManager and then closes the
 * ChatActivity. It does not check which button was pressed.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.DialogInterface;

import kz.prirodor.messenger.cache.ChatManager;

class ChatLeaveListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;

    ChatLeaveListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The group is left before finish, so the call still uses the activity's chat while the
        // activity is open.
        ChatManager.getInstance().exitGroup(activity.chat);
        activity.finish();
    }
}
