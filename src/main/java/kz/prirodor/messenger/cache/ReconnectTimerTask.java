package kz.prirodor.messenger.cache;

import java.util.TimerTask;

/**
 * Runs on the Timer thread, not a handler, and only disconnects.
 */
class ReconnectTimerTask extends TimerTask
{
  final ConnectionManager manager;

  ReconnectTimerTask(ConnectionManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void run() {
    this.manager.disconnect();
  }
}
