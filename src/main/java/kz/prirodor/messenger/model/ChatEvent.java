/*
 * Kinds of chat change that ChatListenerNotifier passes to chat listeners.
 */
package kz.prirodor.messenger.model;

public enum ChatEvent {
    ONLINE_STATUS,
    MESSAGE_APPENDED,
    MESSAGE_DELETED,
    STATUS,
    SECURED_LOCKED,
    SECURED_UNLOCKED
}
