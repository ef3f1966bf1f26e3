/*
 * Runnable that dispatchResponse posts to pass a command packet to the connection's callback. The
 * callback is read again when it runs, so a clearCallback after posting drops the packet.
 */
package kz.prirodor.messenger.xml;

import kz.prirodor.messenger.xml.packet.Packet;

class StanzaDispatcher implements Runnable {
    final XmppConnection connection;
    final Packet stanza;

    StanzaDispatcher(XmppConnection connection, Packet stanza) {
        this.connection = connection;
        this.stanza = stanza;
    }

    @Override
    public void run() {
        if (connection.callback != null) {
            connection.callback.onMessage(stanza);
        }
    }
}
