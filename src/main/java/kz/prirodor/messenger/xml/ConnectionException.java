/*
 * Throwable raised during XmppConnection's TLS setup, carrying the failing connection and a
 * message.
 */
package kz.prirodor.messenger.xml;

class ConnectionException extends Throwable {
    final XmppConnection connection;

    public ConnectionException(XmppConnection connection, String message) {
        super(message);
        this.connection = connection;
    }
}
