/*
 * Focuses InviteContactActivity's search field and asks the input method to show the soft keyboard
 * with SHOW_IMPLICIT; InviteSearchMenuListener posts it when its search action expands.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowSearchKeyboardRunnable implements Runnable {
  final InviteSearchMenuListener listener;

  ShowSearchKeyboardRunnable(InviteSearchMenuListener listener) {
    this.listener = listener;
  }

  public void run() {
    this.listener.activity.searchField.requestFocus();
    ((InputMethodManager) this.listener.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
            this.listener.activity.searchField, InputMethodManager.SHOW_IMPLICIT);
  }
}
