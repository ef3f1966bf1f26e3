/*
 * Runs MainActivity's pendingAction once the drawer has fully closed, then clears it so it runs
 * only once; the other drawer events do nothing.
 */
package kz.prirodor.messenger.ui.activities;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

class MainDrawerListener implements DrawerLayout.DrawerListener {

  final MainActivity activity;

  MainDrawerListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onDrawerOpened(View drawerView) {

  }

  @Override
  public void onDrawerClosed(View drawerView) {
    if (activity.pendingAction != null){
      activity.pendingAction.run();
      // Cleared after the action runs, so an action that stores a new pendingAction has it
      // overwritten with null.
      activity.pendingAction = null;
    }
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {

  }

  @Override
  public void onDrawerStateChanged(int newState) {

  }
}
