/*
 * Drives a one-off connection for a single packet. It sends the packet once connected and reports
 * failure if the link fails or drops before an answer arrives. The sent flag is shared with
 * SendResponseListener.
 */
package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.listeners.XmppCallback;
import kz.prirodor.messenger.xml.ConnectionState;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.XmppConnection;
import kz.prirodor.messenger.xml.packet.Packet;

class SendConnectionListener
  implements XmppCallback
{
  final ConnectionManager manager;
  final XmppConnection connection;
  final Packet message;
  final boolean[] sent;
  final RequestCallback callback;

  SendConnectionListener(ConnectionManager manager, XmppConnection connection, Packet message, boolean[] sent, RequestCallback callback)
  {
    this.manager = manager;
    this.connection = connection;
    this.message = message;
    this.sent = sent;
    this.callback = callback;
  }

  @Override
  public void onConnectionLost()
  {
  }

  @Override
  public void onStateChanged(ConnectionState state)
  {
    // SendResponseListener receives the reply, closes this connection and passes the result on.
    if (state == ConnectionState.CONNECTED)
      this.connection.sendStanza(this.message, new SendResponseListener(this));
    else if (state == ConnectionState.FAILED)
      this.callback.onResult(SendResult.SEND_FAILED, null);
    else if (state == ConnectionState.DISCONNECTED) {
      // A disconnect after a received reply is the close made by SendResponseListener, so it is
      // not reported as an error.
      if (!this.sent[0])
        this.callback.onResult(SendResult.DISCONNECTED, null);
      // Detaches this listener from the finished connection.
      this.connection.clearCallback();
    }
  }

  @Override
  public void onConnected()
  {
  }

  @Override
  public void onMessage(Packet packet)
  {
  }
}
