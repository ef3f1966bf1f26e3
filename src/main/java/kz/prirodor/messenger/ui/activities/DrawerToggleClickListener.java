/*
 * Opens MainActivity's navigation drawer from its start edge, which is the left in left-to-right
 * layouts and the right in right-to-left ones, whenever the attached view is clicked.
 */
package kz.prirodor.messenger.ui.activities;

import android.support.v4.view.GravityCompat;
import android.view.View;

class DrawerToggleClickListener implements View.OnClickListener {

  final MainActivity activity;

  DrawerToggleClickListener(MainActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(View view) {
    activity.drawerLayout.openDrawer(GravityCompat.START);
  }
}
