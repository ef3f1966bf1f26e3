/*
 * Callback that receives a chat together with an event concerning that chat.
 */
package kz.prirodor.messenger.listeners;

import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.ChatEvent;

public interface ResponseListener {
    void onResponse(Chat chat, ChatEvent event);
}
