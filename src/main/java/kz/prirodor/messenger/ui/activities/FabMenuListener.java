/*
 * Passes each item chosen in the floating speed-dial menu to MainActivity.handleDrawerMenuItem,
 * the same handler the navigation drawer uses, and returns false.
 */
package kz.prirodor.messenger.ui.activities;

import android.view.MenuItem;

import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter;

class FabMenuListener extends SimpleMenuListenerAdapter {

  final MainActivity activity;

  FabMenuListener(MainActivity activity) {
    this.activity = activity;
  }
  @Override
  public boolean onMenuItemSelected(MenuItem item) {
    activity.handleDrawerMenuItem(item);
    return false;
  }
}
