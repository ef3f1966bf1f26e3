/*
 * Callback that receives a message together with an event concerning that message.
 */
package kz.prirodor.messenger.listeners;

import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageEvent;

public interface StanzaListener {
    void onMessageEvent(Message message, MessageEvent event);
}
