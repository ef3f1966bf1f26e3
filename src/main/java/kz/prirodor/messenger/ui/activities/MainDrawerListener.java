package kz.prirodor.messenger.ui.activities;

import android.support.v4.widget.z;
import android.view.View;

class MainDrawerListener implements z {

  final MainActivity activity;

  MainDrawerListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void a(View drawerView) {

  }

  /**
   * Runs a queued action once, then clears it so a later callback does not repeat it. If the
   * action throws, it stays queued.
   */
  @Override
  public void b(View drawerView) {
    if (activity.pendingDrawerAction != null){
      activity.pendingDrawerAction.run();
      activity.pendingDrawerAction = null;
    }
  }

  @Override
  public void a(View drawerView, float slideOffset) {

  }

  @Override
  public void a(int newState) {

  }
}
