/*
 * Completes a secured-chat registration: on success it stores and saves the server room id. It
 * always resets "secured_request_state" to 0, so registerSecured can run again after a failure.
 */
package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.xml.packet.Packet;

final class SecuredRegisterCallback implements RequestCallback {
    final Chat chat;

    SecuredRegisterCallback(final Chat chat) {
        this.chat = chat;
    }

    @Override
    public void onResult(SendResult status, Packet answer) {
        if (status == SendResult.OK && answer.isSuccess()) {
            final String roomId = answer.getData().getString("room_id");
            chat.setSystemId(roomId);
            StorageDatabase.getInstance().updateChat(chat);
        }
        chat.setParam("secured_request_state", 0);
    }
}
