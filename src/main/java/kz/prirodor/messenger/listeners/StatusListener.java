/*
 * Binds a view to a message and a selection listener, and resets it.
 */
package kz.prirodor.messenger.listeners;

import kz.prirodor.messenger.model.Message;

public interface StatusListener {
    void onBind(Message message , MessageSelectionListener selectionListener);
    void onReset();
}
