/*
 * Plays one audio URI at a time through a lazily created shared instance that owns at most one
 * MediaPlayer. play releases any current player and calls onFinish on the previous listener. It
 * then prepares the new source asynchronously, with prepared, completion and error callback
 * objects that each receive this instance. scheduleUpdate posts a ProgressUpdater to the UI
 * handler 600 ms later. seekTo and getProgress translate between a 0..1 fraction and milliseconds
 * of the current player.
 */
package kz.prirodor.messenger.cache;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.lang.ref.WeakReference;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.listeners.TransferListener;
import kz.prirodor.messenger.media.UiHandler;

public class AudioPlayer {

    private static volatile AudioPlayer instance = null;

    /**
     * Double-checked locking: the volatile field publishes the new instance to other threads, and
     * the local copy avoids a second volatile read once it is set.
     */
    public static AudioPlayer getInstance() {
        AudioPlayer localInstance = instance;
        if (localInstance == null) {
            synchronized (AudioPlayer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AudioPlayer();
                }
            }
        }
        return localInstance;
    }

    /**
     * Held weakly, so get() can return null once the listener is collected; every reader checks
     * for that.
     */
    WeakReference<TransferListener> listener;
    MediaPlayer player = null;

    /**
     * Each call posts a single delayed update, so continuing progress needs this to be called
     * again.
     */
    final void scheduleUpdate() {
        UiHandler.postDelayed(new ProgressUpdater(this), 600L);
    }
    public void seekTo(double relativePosition) {
        if (player != null) {
            // The fraction is scaled by the duration in milliseconds and truncated; for example,
            // duration 200000 and 0.25 give position 50000.
            int posTime = (int) (player.getDuration() * relativePosition);
            player.seekTo(posTime);
        }
    }

    public void setListener(TransferListener listener) {
        this.listener = new WeakReference<TransferListener>(listener);
    }


    private Uri uri;
    /**
     * The old player is stopped and released, and its listener is notified, before the listener
     * field is replaced. If setDataSource throws IOException, player becomes null, so hasPlayer is
     * false, but uri and listener still hold the new values.
     */
    public void play(TransferListener listener, Uri uri, double relativePosition) {
        this.uri = uri;
        if(player != null) {
            player.stop();
            player.release();
            TransferListener oldListener = this.listener.get();
            if(oldListener != null)
                oldListener.onFinish();
        }
        player = new MediaPlayer();
        this.listener = new WeakReference<TransferListener>(listener);
        try {
            player.setDataSource(SalemApplication.appContext, uri);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(new PreparedListener(this, relativePosition));
            player.setOnCompletionListener(new CompletionListener(this));
            player.setOnErrorListener(new ErrorListener(this));
            // Returns at once; the prepared callback receives relativePosition for when
            // preparation completes.
            player.prepareAsync();
        } catch (IOException e) {
            this.player = null;
            e.printStackTrace();
        }
    }

    /**
     * Compares with the last URI given to play, even if playback has stopped or failed since; the
     * argument must not be null.
     */
    public boolean isCurrent(Uri uri) {
        return uri.equals(this.uri);
    }

    public boolean hasPlayer() {
        return player != null;
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        final TransferListener listener = this.listener.get();
        if(listener != null) {
            listener.onFinish();
        }
    }

    public double getProgress() {
        if (player == null) {
            return 0;
        } else {
            // Current position over duration, for example 30000 / 120000 = 0.25.
            return player.getCurrentPosition() / (double)player.getDuration();
        }

    }
}
