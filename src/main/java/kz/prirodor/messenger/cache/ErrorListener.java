/*
 * Handles a MediaPlayer error the same way as completion: release the player, clear the host's
 * player, report zero progress and finish. Returning true marks the error as handled, so
 * MediaPlayer does not also call the completion listener.
 */
package kz.prirodor.messenger.cache;

import android.media.MediaPlayer;

import kz.prirodor.messenger.listeners.TransferListener;

class ErrorListener implements MediaPlayer.OnErrorListener {

    final AudioPlayer host;

    ErrorListener(AudioPlayer host) {
        this.host = host;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.release();
        host.player = null;
        final TransferListener listener = host.listener.get();
        if (listener != null) {
            listener.onProgress(0.0, 0);
            listener.onFinish();
        }
        return true;
    }
}
