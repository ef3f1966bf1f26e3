/*
 * When playback ends, this releases the finished MediaPlayer and clears the host's player, which
 * stops further progress updates. It then reports zero progress and completion to the listener, if
 * one is still available.
 */
package kz.prirodor.messenger.cache;

import android.media.MediaPlayer;

import kz.prirodor.messenger.listeners.TransferListener;

class CompletionListener implements MediaPlayer.OnCompletionListener {

    final AudioPlayer host;

    CompletionListener(AudioPlayer host) {
        this.host = host;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
        host.player = null;
        final TransferListener listener = host.listener.get();
        if (listener != null) {
            listener.onProgress(0.0, 0);
            listener.onFinish();
        }
    }
}
