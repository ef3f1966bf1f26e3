/*
 * Focuses MainActivity's search field and asks the input method to show the soft keyboard for it;
 * SHOW_IMPLICIT marks this as not an explicit user request.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class SearchFocusRunnable implements Runnable {

  final SearchMenuListener listener;

  SearchFocusRunnable(SearchMenuListener listener) {
    this.listener = listener;
  }
  @Override
  public void run() {
    listener.activity.searchField.requestFocus();
    InputMethodManager imm = (InputMethodManager) listener.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(listener.activity.searchField, InputMethodManager.SHOW_IMPLICIT);
  }
}
