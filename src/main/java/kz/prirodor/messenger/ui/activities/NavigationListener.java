/*
 * Passes a drawer item to MainActivity.handleDrawerMenuItem, then closes all drawers and returns
 * true so NavigationView shows the item as selected.
 */
package kz.prirodor.messenger.ui.activities;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;

class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {

  final MainActivity activity;

  NavigationListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    activity.handleDrawerMenuItem(item);
    activity.drawerLayout.closeDrawers();
    return true;
  }
}
