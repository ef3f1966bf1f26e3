/*
 * A chat row for an audio message, with a state button, a seek bar and a timer. bind chooses the
 * playback setup when the file is complete and the transfer setup otherwise, and installs click
 * listeners that read this view's package-visible fields. As a TransferListener it follows the
 * shared AudioPlayer: onStart shows PAUSE, onProgress moves the seek bar and onFinish shows PLAY.
 * The selection listener and the message are held weakly, so each use checks for null.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import kz.prirodor.messenger.cache.AudioPlayer;
import kz.prirodor.messenger.listeners.MessageSelectionListener;
import kz.prirodor.messenger.listeners.TransferListener;
import kz.prirodor.messenger.media.MediaFiles;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Message;
import kz.salem.R;

public class MessageItemAudio extends FrameLayout implements TransferListener {

    private final LinearLayout layout;

    private TextView timerView;
    SeekBar seekBar;
    MediaActionButton actionButton;

    /**
     * These weak references are created in bind. The click listeners and refreshState must run
     * only after bind.
     */
    WeakReference<MessageSelectionListener> listenerRef;
    WeakReference<Message> messageRef;
    ChatMessageItem item;

    public MessageItemAudio(Context context) {
        this(context, null);
    }

    public MessageItemAudio(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageItemAudio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.message_item_audio, this);

        actionButton = (MediaActionButton) findViewById(R.id.item_audio_button);
        seekBar = (SeekBar) findViewById(R.id.seek);
        timerView = (TextView) findViewById(R.id.timer);
        layout = (LinearLayout) findViewById(R.id.item_audio_container);
        // The height is one fifth of the 288dp width in pixels; for example, 576 px wide gives 115
        // px tall after integer division.
        final int width = UiNotifier.dpToPx(288);
        layout.setLayoutParams(new FrameLayout.LayoutParams(width, width / 5));
    }

    private void bindPlaybackState() {
        seekBar.setEnabled(true);

        final Message message = messageRef.get();
        // The row takes on the live state only when the player has this message's cached file
        // loaded. It shows PAUSE, scales the player's 0..1 progress to 0..100, and registers
        // itself as the player's listener so later events update it.
        if (message != null && AudioPlayer.getInstance().hasPlayer() && AudioPlayer.getInstance().isCurrent(MediaFiles.getCachedUri(message))) {
            actionButton.setCurrentState(MediaActionState.PAUSE);
            seekBar.setProgress((int) (AudioPlayer.getInstance().getProgress() * 100));
            AudioPlayer.getInstance().setListener(this);
        } else {
            actionButton.setCurrentState(MediaActionState.PLAY);
            // Clears any transfer arc left on the button.
            actionButton.setProgress(0);
        }
        actionButton.setOnClickListener(new AudioButtonClickListener(this));
        seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
    }

    private void bindUnloadedState() {
        // The seek bar is disabled because the file cannot be played yet.
        seekBar.setEnabled(false);

        final Message current = messageRef.get();
        if (current != null) {
            refreshState();
            actionButton.setOnClickListener(new AudioDownloadClickListener(this));
        }
    }

    @Override
    public void onStart() {
        actionButton.setCurrentState(MediaActionState.PAUSE);
    }

    @Override
    public void onProgress(double progress, long timeElapsed) {
        // The player reports a 0..1 fraction; for example, 0.37 becomes 37 on the 0..100 seek bar.
        seekBar.setProgress((int) (100 * progress));
    }

    public void bind(Message message, ChatMessageItem item, MessageSelectionListener listener) {
        this.item = item;
        this.listenerRef = new WeakReference<MessageSelectionListener>(listener);
        this.messageRef = new WeakReference<Message>(message);
        // isComplete decides whether the file can be played or still needs a transfer.
        if (message.isComplete()) {
            bindPlaybackState();
        } else {
            bindUnloadedState();
        }
    }

    @Override
    public void onFinish() {
        actionButton.setCurrentState(MediaActionState.PLAY);
    }

    public void refreshState() {
        final Message current = messageRef.get();
        if (current != null) {
            // Read once: the transfer thread may clear it meanwhile.
            final Integer state = current.getMediaState();
            // A non-null media state means a transfer is in progress. It is shown as STOP, with
            // the value as the arc percentage. A null state means no transfer: messages with a
            // sender offer DOWNLOAD, and others offer UPLOAD.
            if (state != null) {
                actionButton.setCurrentState(MediaActionState.STOP);
                actionButton.setProgress(state);
            } else {
                actionButton.setProgress(0);
                if (current.hasSender()) {
                    actionButton.setCurrentState(MediaActionState.DOWNLOAD);
                } else {
                    actionButton.setCurrentState(MediaActionState.UPLOAD);
                }
            }
        }
    }

}
