/*
 * Reports progress as current position over duration, plus the position in milliseconds, then
 * reschedules itself through the host. The cycle stops once the host's player is cleared or no
 * listener is available.
 */
package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.listeners.TransferListener;

class ProgressUpdater implements Runnable {

    final AudioPlayer host;

    ProgressUpdater(AudioPlayer host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (this.host.player != null) {

            TransferListener listener = host.listener.get();
            if (listener != null) {
                listener.onProgress((double) host.player.getCurrentPosition() / host.player.getDuration(), host.player.getCurrentPosition());
                host.scheduleUpdate();
            }
        }
    }
}
