/*
 * Completes a group exit: on a successful answer it clears the pending "group_state" and deletes
 * the chat locally. On failure the state stays 2, so the exit is retried by
 * ChatManager.refreshGroups.
 */
package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.packet.Packet;

class ExcludeCallback implements RequestCallback {
    final ChatManager manager;
    final Chat chat;

    ExcludeCallback(final ChatManager manager, final Chat chat) {
        this.manager = manager;
        this.chat = chat;
    }

    @Override
    public void onResult(SendResult status, Packet answer) {
        if (status == SendResult.OK && answer.isSuccess()) {
            this.chat.setParam("group_state", 0);
            this.manager.deleteChat(this.chat);
        }
    }
}
