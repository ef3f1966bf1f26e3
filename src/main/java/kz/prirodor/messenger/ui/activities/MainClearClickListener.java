/*
 * A dialog listener that holds a MainActivity and one chat. When any button is clicked, it asks
 * ChatManager to clear that chat's history. It keeps no state beyond the two references it was
 * given.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.DialogInterface;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.model.Chat;

class MainClearClickListener implements DialogInterface.OnClickListener {

  final MainActivity activity;
  final Chat conversation;

  MainClearClickListener(MainActivity activity, Chat conversation) {
    this.activity = activity;
    this.conversation = conversation;
  }

  /**
   * Any dialog button clears the captured chat's history; which button was pressed is not checked.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    ChatManager.getInstance().clearHistory(conversation);
  }
}
