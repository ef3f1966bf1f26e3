/*
 * Lets a java.util.Timer call ConnectionManager.disconnect once its scheduled delay runs out.
 */
package kz.prirodor.messenger.cache;

import java.util.TimerTask;

/**
 * Runs on the Timer thread, not a handler, and only disconnects.
 */
class DisconnectTimerTask extends TimerTask
{
  final ConnectionManager manager;

  DisconnectTimerTask(ConnectionManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void run() {
    this.manager.disconnect();
  }
}
