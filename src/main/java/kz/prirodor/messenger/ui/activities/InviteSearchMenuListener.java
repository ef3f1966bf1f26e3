/*
 * Handles the keyboard and the filter when InviteContactActivity's search action expands or
 * collapses. Expanding posts a ShowSearchKeyboardRunnable to focus the field and show the
 * keyboard. Collapsing hides the keyboard, empties the field and calls filterContacts with null.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

class InviteSearchMenuListener implements MenuItemCompat.OnActionExpandListener {
  final InviteContactActivity activity;

  InviteSearchMenuListener(InviteContactActivity activity) {
    this.activity = activity;
  }

  public boolean onMenuItemActionExpand(MenuItem item) {
    // Posting defers focus and the keyboard request until the field's queue runs the task, after
    // this expand callback has returned.
    this.activity.searchField.post(new ShowSearchKeyboardRunnable(this));
    return true;
  }

  public boolean onMenuItemActionCollapse(MenuItem item) {
    ((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(this.activity.searchField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    this.activity.searchField.setText("");
    this.activity.filterContacts(null);
    return true;
  }
}
