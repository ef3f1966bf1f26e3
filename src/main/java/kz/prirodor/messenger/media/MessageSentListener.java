/*
 * Handles the server's reply to a sent message packet. On success it records the server-assigned
 * id, marks the message SENT, adopts any room id the server created for the chat, saves both, and
 * plays the secondary sound. A failed reply leaves the message unchanged.
 */
package kz.prirodor.messenger.media;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.cache.NewMessageNotifier;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageStatus;
import kz.prirodor.messenger.xml.packet.Packet;

final class MessageSentListener implements RequestCallback {
    final Message msg;
    
    MessageSentListener(Message message) {
        msg = message;
    }
    
    @Override
	public void onResult(SendResult result, Packet resp) {
        if (result == SendResult.OK && resp.isSuccess()) {
            // Falls back to the local id when the reply carries no id.
            msg.setSystemId(resp.getData().getString("id", msg.getId()));
            msg.setStatus(MessageStatus.SENT);
            
            // A chat takes a room id from the reply only if it has none yet and the reply's
            // room_id is a string.
            if (msg.getChat().getSystemId() == null && resp.getData().isString("room_id")) {
                msg.getChat().setSystemId(resp.getData().getString("room_id"));
                StorageDatabase.getInstance().updateChat(msg.getChat());
            }
            
            StorageDatabase.getInstance().updateMessage(msg);
            NewMessageNotifier.getInstance().playSecondarySound(msg);
        }
    }
}
