/*
 * Events from XmppConnection: command packets, login success or refusal, and state changes; state
 * changes are called on the connection thread.
 */
package kz.prirodor.messenger.listeners;

import kz.prirodor.messenger.xml.ConnectionState;
import kz.prirodor.messenger.xml.packet.Packet;

public interface XmppCallback {
    void onMessage(Packet packet);

    void onConnected();

    void onStateChanged(ConnectionState state);

    void onConnectionLost();
}
