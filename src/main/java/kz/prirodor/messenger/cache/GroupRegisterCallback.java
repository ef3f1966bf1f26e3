/*
 * Completes a group registration. On a successful answer it stores the server's room id, saves the
 * chat and reloads the room's messages. "group_request_state" is reset to 0 whatever the outcome,
 * so registerGroup can send again.
 */
package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.media.MessageHandler;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.packet.Packet;

class GroupRegisterCallback implements RequestCallback {
    final ChatManager manager;
    final Chat chat;

    GroupRegisterCallback(final ChatManager manager, final Chat chat) {
        this.manager = manager;
        this.chat = chat;
    }

    @Override
    public void onResult(SendResult status, Packet answer) {
        if (status == SendResult.OK) {
            if (answer.isSuccess()) {
                final String roomId = answer.getData().getString("room_id");
                this.chat.setSystemId(roomId);
                StorageDatabase.getInstance().updateChat(this.chat);
                MessageHandler.refreshRoomMessages(this.chat.getId());
            }
        }
        this.chat.setParam("group_request_state", 0);
    }
}
