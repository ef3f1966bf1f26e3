/*
 * Starts playback once the player is prepared, unless the host's player was cleared in the
 * meantime. A positive startFraction seeks to that share of the duration, for example 0.25 of
 * 200000 ms is 50000 ms. It then notifies onStart and starts the progress update cycle.
 */
package kz.prirodor.messenger.cache;

import android.media.MediaPlayer;

import kz.prirodor.messenger.listeners.TransferListener;

class PreparedListener implements MediaPlayer.OnPreparedListener {

    final AudioPlayer host;
    final double startFraction;

    PreparedListener(AudioPlayer host, double startFraction) {
        this.host = host;
        this.startFraction = startFraction;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (host.player != null) {

            if (startFraction > 0.0)
                host.player.seekTo((int) (host.player.getDuration() * startFraction));

            host.player.start();
            final TransferListener listener = host.listener.get();
            if (listener != null)
                listener.onStart();

            host.scheduleUpdate();
        }
    }
}
