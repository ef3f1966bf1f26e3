/*
 * Second login step, handling the reply to auth:authenticate. On success it marks the connection
 * authenticated, which isConnected requires, and tells the current callback onConnected. Error
 * 1001 reports onConnectionLost to the callback captured at construction; any other failure is
 * ignored.
 */
package kz.prirodor.messenger.xml;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.listeners.XmppCallback;
import kz.prirodor.messenger.xml.packet.Packet;

class AuthResultCallback implements RequestCallback {
    final AuthCallback parent;
    // Taken when the login is sent: a refused login (1001) ends the stream, and the disconnect
    // clears the connection's callback before this reply is handled on the main thread.
    final XmppCallback callback;

    AuthResultCallback(AuthCallback parent) {
        this.parent = parent;
        this.callback = parent.connection.callback;
    }

    @Override
    public void onResult(SendResult status, Packet reply) {
        if (status == SendResult.OK && reply.isSuccess()) {
            parent.connection.authenticated = true;

            // Read at reply time, unlike the captured field, so a callback set or cleared in the
            // meantime is respected.
            if (parent.connection.callback != null) {
                parent.connection.callback.onConnected();
            }
        } else if (status == SendResult.OK && reply.getError() == 1001) {
            if (callback != null) {
                callback.onConnectionLost();
            }
        }
    }
}
