/*
 * Posted to the search field when the search item expands. Because it runs later through the
 * field's queue rather than at once, it focuses the field and then asks the input method to show
 * the keyboard for it.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class SendFocusRunnable implements Runnable {
    final SendSearchListener listener;

    SendFocusRunnable(SendSearchListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.searchField.requestFocus();
        InputMethodManager imm = (InputMethodManager) listener.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(listener.activity.searchField, InputMethodManager.SHOW_IMPLICIT);
    }
}
