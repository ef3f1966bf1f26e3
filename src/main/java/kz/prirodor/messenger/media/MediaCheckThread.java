/*
 * Runs MessageHandler.checkMediaUpload for a single message on its own thread, started by
 * MessageHandler.startMediaCheck.
 */
package kz.prirodor.messenger.media;

import kz.prirodor.messenger.model.Message;

final class MediaCheckThread extends Thread {
    final Message msg;
    
    MediaCheckThread(Message msg) {
        this.msg = msg;
    }
    
    @Override
	public void run() {
        MessageHandler.checkMediaUpload(msg);
    }
}
