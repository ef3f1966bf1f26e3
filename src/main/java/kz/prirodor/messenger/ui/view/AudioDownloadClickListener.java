/*
 * Handles taps on an audio message whose file is not yet complete. Outside selection mode it
 * starts a media check in UPLOAD state or a download in DOWNLOAD state.
 */
package kz.prirodor.messenger.ui.view;

import android.view.View;

import kz.prirodor.messenger.listeners.MessageSelectionListener;
import kz.prirodor.messenger.media.MessageHandler;
import kz.prirodor.messenger.model.Message;

class AudioDownloadClickListener implements View.OnClickListener {

    final MessageItemAudio audio;

    AudioDownloadClickListener(MessageItemAudio audio) {
        this.audio = audio;
    }

    @Override
    public void onClick(View view) {
        final MessageSelectionListener listener = audio.listenerRef.get();
        // Selection mode wins over transfer actions, as in the playback listener.
        if (listener != null && listener.isSelectionMode()) {
            listener.toggleSelected(audio.item);
        } else {
            final Message message = audio.messageRef.get();
            if (message != null) {
                // Other states, such as STOP while a transfer runs, do nothing.
                switch (audio.actionButton.getCurrentState()) {
                    case UPLOAD:
                        MessageHandler.startMediaCheck(message);
                        break;
                    case DOWNLOAD:
                        MessageHandler.startDownload(message);
                        break;
                }
            }
        }
    }

}
