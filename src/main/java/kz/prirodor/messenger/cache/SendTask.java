/*
 * Runs on the send handler and sends one packet over the manager's current connection if it is up;
 * otherwise it fails the callback at once.
 */
package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.packet.Packet;

class SendTask
  implements Runnable
{
  final ConnectionManager manager;
  final Packet message;
  final RequestCallback callback;

  SendTask(ConnectionManager manager, Packet message, RequestCallback callback)
  {
    this.manager = manager;
    this.message = message;
    this.callback = callback;
  }

  @Override
  public void run()
  {
    // No retry or queueing: a packet sent while disconnected is dropped, and SEND_FAILED is
    // reported only when a callback was given.
    if ((this.manager.connection != null) && (this.manager.connection.isConnected()))
      this.manager.connection.sendStanza(this.message, this.callback);
    else if (this.callback != null)
      this.callback.onResult(SendResult.SEND_FAILED, null);
  }
}
