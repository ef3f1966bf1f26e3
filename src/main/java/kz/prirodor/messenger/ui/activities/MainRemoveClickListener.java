/*
 * A dialog listener that holds a MainActivity and one chat. When any button is clicked, it asks
 * ChatManager to delete that chat. The chat is captured when the listener is built, not looked up
 * on click.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.DialogInterface;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.model.Chat;

class MainRemoveClickListener implements DialogInterface.OnClickListener {

  final MainActivity activity;
  final Chat conversation;

  MainRemoveClickListener(MainActivity activity, Chat conversation) {
    this.activity = activity;
    this.conversation = conversation;
  }

  /**
   * Any dialog button deletes the captured chat through ChatManager; the which argument is
   * ignored.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    ChatManager.getInstance().deleteChat(conversation);
  }
}
