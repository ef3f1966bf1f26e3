/*
 * Finishes a one-off send: it records the answer, closes the throwaway connection, then passes the
 * result to the caller.
 */
package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.packet.Packet;

class SendResponseListener
  implements RequestCallback
{
  final SendConnectionListener parent;

  SendResponseListener(SendConnectionListener parent)
  {
    this.parent = parent;
  }
  @Override
  public void onResult(SendResult result, Packet packet) {
    // Set before close, so a DISCONNECTED event caused by the close is not reported as a failure.
    this.parent.sent[0] = true;
    this.parent.connection.close();
    this.parent.callback.onResult(result, packet);
  }
}
