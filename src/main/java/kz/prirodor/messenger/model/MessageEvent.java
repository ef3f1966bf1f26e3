/*
 * Kinds of message change that Message.notifyListeners sends to StanzaListeners.
 */
package kz.prirodor.messenger.model;

public enum MessageEvent {
    STATUS,
    MEDIA_STATE,
    READ_STATUS,
    ENCRYPTION_STATE
}
