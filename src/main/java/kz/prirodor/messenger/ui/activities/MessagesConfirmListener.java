/*
 * Deletes the given messages from the target chat through the ChatManager singleton when the
 * dialog is clicked; which is not checked, so any button wired to this listener deletes.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.DialogInterface;

import java.util.List;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.model.Chat;

class MessagesConfirmListener implements DialogInterface.OnClickListener {

  final ChatActivity activity;

  final Chat target;

  final List messages;

  MessagesConfirmListener(ChatActivity activity, Chat target, List messages) {
    this.activity = activity;
    this.target = target;
    this.messages = messages;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    ChatManager.getInstance().deleteMessages(target, messages);
  }
}
