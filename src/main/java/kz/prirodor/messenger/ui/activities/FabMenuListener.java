package kz.prirodor.messenger.ui.activities;

import android.view.MenuItem;

import io.github.yavski.fabspeeddial.f;

class FabMenuListener extends f {

  final MainActivity activity;

  FabMenuListener(MainActivity activity) {
    this.activity = activity;
  }
  /**
   * Uses the same handler as the drawer menu, but always returns false.
   */
  @Override
  public boolean a(MenuItem item) {
    MainActivity.handleNavigationItem(activity, item);
    return false;
  }
}
