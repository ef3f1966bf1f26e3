/*
 * Handles the server's reply to a media-check request. A successful reply supplies a file id,
 * which is stored on the message before sending resumes. Any other outcome only saves the message
 * and refreshes the UI.
 */
package kz.prirodor.messenger.media;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.xml.packet.Packet;

final class MediaCheckListener implements RequestCallback {
    final Message msg;
    
    MediaCheckListener(Message message) {
        msg = message;
    }
    
    @Override
	public void onResult(SendResult result, Packet resp) {
        if (result == SendResult.OK && resp.isSuccess()) {
            String fileId = resp.getData().getString("file_id");
            // resumeSending reads this param to fill the file_id property before uploading.
            msg.setParam("file_id", fileId);
            StorageDatabase.getInstance().updateMessage(msg);
            MessageHandler.resumeSending(msg);
        } else {
            StorageDatabase.getInstance().updateMessage(msg);
            UiNotifier.notifyChanged();
        }
    }
}
