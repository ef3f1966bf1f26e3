/*
 * Receives a request's outcome; XmppConnection passes a null reply when sending fails.
 */
package kz.prirodor.messenger.listeners;

import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.packet.Packet;

public interface RequestCallback {
    void onResult(SendResult result, Packet reply);
}
