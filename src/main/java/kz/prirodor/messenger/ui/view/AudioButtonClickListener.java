/*
 * Handles taps on an audio message's play/pause button. In selection mode it toggles selection;
 * otherwise it starts or stops the shared AudioPlayer depending on the button's current state.
 */
package kz.prirodor.messenger.ui.view;

import android.view.View;

import kz.prirodor.messenger.cache.AudioPlayer;
import kz.prirodor.messenger.listeners.MessageSelectionListener;
import kz.prirodor.messenger.media.MediaFiles;
import kz.prirodor.messenger.model.Message;

class AudioButtonClickListener implements View.OnClickListener {

    final MessageItemAudio audio;

    AudioButtonClickListener(MessageItemAudio audio) {
        this.audio = audio;
    }

    @Override
    public void onClick(View view) {
        final MessageSelectionListener listener = audio.listenerRef.get();
        // Selection mode takes priority, so the tap selects or deselects the row instead of
        // controlling playback.
        if (listener != null && listener.isSelectionMode()) {
            listener.toggleSelected(audio.item);
        } else {
            // The message is held weakly, so once it has been collected the tap does nothing.
            final Message message = audio.messageRef.get();
            if (message != null) {
                if (audio.actionButton.getCurrentState() == MediaActionState.PLAY) {
                    // The seek bar runs 0..100, so dividing by 100. gives the fraction to start
                    // from. For example, progress 40 starts at 0.4. The double literal keeps the
                    // division from truncating to 0.
                    AudioPlayer.getInstance().play(audio, MediaFiles.getCachedUri(message), audio.seekBar.getProgress() / 100.);
                } else if (audio.actionButton.getCurrentState() == MediaActionState.PAUSE) {
                    AudioPlayer.getInstance().stop();
                }
            }
        }
    }

}
