/*
 * Handles the picker's search item. Expanding it posts a request to focus the field and show the
 * keyboard. Collapsing it hides the keyboard, empties the field and lists all contacts again.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

class SelectSearchListener implements MenuItemCompat.OnActionExpandListener {
    final SelectContactActivity activity;

    SelectSearchListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        activity.searchField.post(new SelectFocusRunnable(this));
        // Returning true lets the item expand.
        return true;
    }
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.searchField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Clearing the text also notifies the attached text watcher. filterContacts(null) then
        // restores the unfiltered list, and returning true lets the item collapse.
        activity.searchField.setText("");
        activity.filterContacts(null);
        return true;
    }
}
