package kz.prirodor.messenger.ui.activities;

import android.view.inputmethod.InputMethodManager;

class ShowSearchKeyboardRunnable implements Runnable {
  final InviteSearchMenuListener listener;

  ShowSearchKeyboardRunnable(InviteSearchMenuListener listener) {
    this.listener = listener;
  }

  public void run() {
    // Focus is requested first, because the keyboard request below targets this same field.
    this.listener.activity.searchField.requestFocus();
    ((InputMethodManager) this.listener.activity.getSystemService("input_method")).showSoftInput(
            this.listener.activity.searchField, 1);
  }
}
