/*
 * Completes a request to add members. On success it stores the room id from the answer, saves the
 * chat and reloads the room's messages. The pending "group_request_state" is reset to 0 even when
 * the request fails.
 */
package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.media.MessageHandler;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.packet.Packet;

class IncludeCallback implements RequestCallback {
    final ChatManager manager;
    final Chat chat;

    IncludeCallback(final ChatManager manager, final Chat chat) {
        this.manager = manager;
        this.chat = chat;
    }

    @Override
    public void onResult(SendResult status, Packet answer) {
        if (status == SendResult.OK && answer.isSuccess()) {
            final String roomId = answer.getData().getString("room_id");
            chat.setSystemId(roomId);
            StorageDatabase.getInstance().updateChat(chat);
            MessageHandler.refreshRoomMessages(chat.getId());
        }
        chat.setParam("group_request_state", 0);
    }
}
