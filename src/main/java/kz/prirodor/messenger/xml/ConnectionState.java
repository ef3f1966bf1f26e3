/*
 * Connection lifecycle states that XmppConnection.setState reports to its callback.
 */
package kz.prirodor.messenger.xml;

public enum ConnectionState {
    UNKNOWN, CONNECTING, CONNECTED, DISCONNECTED, FAILED
}
