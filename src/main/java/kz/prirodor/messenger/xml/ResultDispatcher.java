/*
 * Runnable that dispatchResponse posts through UiHandler.mainThread to hand a reply packet to the
 * callback stored under its id. The status is always OK; failed sends never pass through here.
 */
package kz.prirodor.messenger.xml;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.xml.packet.Packet;

class ResultDispatcher implements Runnable {
    final XmppConnection connection;
    final RequestCallback callback;
    final Packet stanza;

    ResultDispatcher(XmppConnection connection, RequestCallback callback, Packet stanza) {
        this.connection = connection;
        this.callback = callback;
        this.stanza = stanza;
    }

    @Override
    public void run() {
        this.callback.onResult(SendResult.OK, this.stanza);
    }
}
