/*
 * Delayed retry that asks the manager to connect again if connecting is still allowed.
 */
package kz.prirodor.messenger.cache;

class CheckConnectionTask
  implements Runnable
{
  final ConnectionManager manager;

  CheckConnectionTask(ConnectionManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void run()
  {
    this.manager.connectIfEnabled();
  }
}
