/*
 * Checked exception thrown by XmlStreamReader for parser and read failures, keeping the message
 * and the cause.
 */
package kz.prirodor.messenger.listeners;

public class StreamException extends Exception {
    private String message;

    public StreamException() {
        super();
    }

    public StreamException(String msg, Exception e) {
        super(msg, e);
        message = msg;
    }
}
