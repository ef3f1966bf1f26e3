/*
 * Handles MainActivity's search action expanding and collapsing. Expanding posts a
 * SearchFocusRunnable to focus the field and show the keyboard. Collapsing hides the keyboard,
 * clears the field text and searchQuery, and reloads the chat list.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

class SearchMenuListener implements MenuItemCompat.OnActionExpandListener {

  final MainActivity activity;

  SearchMenuListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onMenuItemActionExpand(MenuItem item) {
    activity.searchField.post(new SearchFocusRunnable(this));
    return true;
  }

  /**
   * searchQuery is emptied before loadChats. Calling the filter first would reapply the
   * old query.
   */
  @Override
  public boolean onMenuItemActionCollapse(MenuItem item) {
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // HIDE_IMPLICIT_ONLY hides the keyboard only when it was not shown by an explicit user
    // request.
    imm.hideSoftInputFromWindow(activity.searchField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    activity.searchField.setText("");
    activity.searchQuery = "";
    activity.loadChats();
    return true;
  }
}
