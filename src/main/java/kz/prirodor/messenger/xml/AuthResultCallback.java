package kz.prirodor.messenger.xml;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.xml.packet.Packet;

class AuthResultCallback implements RequestCallback {
    final AuthCallback parent;

    AuthResultCallback(AuthCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(SendResult status, Packet p) {
        if (status == SendResult.OK && p.isSuccess()) {
            parent.connection.authenticated = true;

            if (parent.connection.callback != null) {
                parent.connection.callback.onConnected();
            }
        } else if (status == SendResult.OK && p.getError() == 1001) {
            if (parent.connection.callback != null) {
                parent.connection.callback.onConnectionLost();
            }
        }
    }
}
