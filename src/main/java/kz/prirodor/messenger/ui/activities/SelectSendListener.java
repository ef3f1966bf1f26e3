/*
 * Select-button handler for the picker's selection modes. It collects the ids of the selected
 * items, then either opens new-group creation with them (mode 1) or adds them to the existing
 * group chat named by the group_chat_id extra (mode 2). In both cases it then closes the picker.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Set;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Chatable;

class SelectSendListener implements View.OnClickListener {
    final SelectContactActivity activity;

    SelectSendListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Set<Chatable> chatables = activity.adapter.getSelected();
        // With nothing selected, or in a mode other than 1 or 2, nothing is sent and the picker
        // just closes.
        if (!chatables.isEmpty()) {
            // Order follows the iteration order of the adapter's selected set.
            ArrayList<String> contactIds = new ArrayList<>();
            for (Chatable chatable : chatables) {
                contactIds.add(chatable.getId());
            }

            Intent intent;

            if (activity.mode == 1) {
                intent = new Intent(activity, NewGroupActivity.class);
                intent.putExtra("new_group_members", contactIds);
                activity.startActivity(intent);
            } else if (activity.mode == 2) {
                // The group chat id comes from the intent that started this picker.
                Chat chat = ChatManager.getInstance().requireChat(activity.getIntent().getStringExtra("group_chat_id"));
                ChatManager.getInstance().addMembers(chat, contactIds);
            }
        }
        // Runs on every path, including an empty selection.
        activity.finish();
    }
}
