/*
 * Single-method callback for objects that are told to refresh themselves.
 */
package kz.prirodor.messenger.listeners;

public interface Updatable {
    void onUpdate();
}
