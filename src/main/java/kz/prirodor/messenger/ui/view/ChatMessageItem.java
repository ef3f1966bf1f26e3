/*
 * A custom LinearLayout that draws one chat message row. onFinishInflate looks up the child views
 * and attaches the click handlers. onBind stores the message and selection listener, subscribes to
 * the message's events and calls bind, which redraws the whole row from the message.
 * onMessageEvent calls bind again only while the event's message is still the bound one, and
 * onReset ends that by clearing the message. Clicks open the message in another activity, and long
 * presses pass on to the row.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kz.prirodor.messenger.listeners.MessageSelectionListener;
import kz.prirodor.messenger.listeners.StanzaListener;
import kz.prirodor.messenger.listeners.StatusListener;
import kz.prirodor.messenger.media.MediaFiles;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageEvent;
import kz.prirodor.messenger.ui.activities.MapActivity;
import kz.salem.R;

/**
 * Row root of chat_message_item_sent and chat_message_item_received. MessageListAdapter binds it
 * through onBind; it then follows the message's own events to refresh status and transfer
 * state.
 */
public class ChatMessageItem extends LinearLayout implements StatusListener, StanzaListener, View.OnLongClickListener {

    /**
     * Created once when the class loads and shared by all rows, so it keeps the default locale of
     * that moment.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Package-private, so ChatItemClickListener and MediaButtonClickListener, which get this row,
     * can read the message, the selection listener and the button.
     */
    Message message;
    MessageSelectionListener selectionListener;
    MediaActionButton actionButton;

    private View bubble;
    private TextView textView;
    private TextView timeView;
    private TextView senderView;
    private MessageItemSentStatus statusView;
    private View previewFrame;
    private MessageItemPreview previewView;
    private MessageItemAudio audioView;

    public ChatMessageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups must wait until inflation finishes. Before then these fields are null.
        bubble = findViewById(R.id.message_bubble);
        textView = (TextView) findViewById(R.id.message_text);
        timeView = (TextView) findViewById(R.id.message_time);
        // Only the received layout holds the sender's name, only the sent one the status icon.
        senderView = (TextView) findViewById(R.id.message_sender);
        statusView = (MessageItemSentStatus) findViewById(R.id.message_status);
        previewFrame = findViewById(R.id.message_preview_frame);
        previewView = (MessageItemPreview) findViewById(R.id.message_preview);
        audioView = (MessageItemAudio) findViewById(R.id.message_audio);
        actionButton = (MediaActionButton) findViewById(R.id.message_action_button);

        // Clicks are taken on the bubble, not on the whole row, while the action button has its
        // own listener.
        bubble.setOnClickListener(new ChatItemClickListener(this));
        bubble.setOnLongClickListener(this);
        actionButton.setOnClickListener(new MediaButtonClickListener(this));
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public void onBind(Message message, MessageSelectionListener listener) {
        // The fields are set before subscribing, so an event that arrives at once is already
        // checked against the new message.
        this.message = message;
        this.selectionListener = listener;
        message.addListener(this);
        bind();
    }

    @Override
    public void onReset() {
        // With message set to null, the identity check in onMessageEvent rejects every later event
        // from the old message. The cleared preview keeps the old image off a reused row.
        message = null;
        previewView.setImageDrawable(null);
    }

    /**
     * Events of a message this row no longer shows are ignored.
     */
    @Override
    public void onMessageEvent(Message message, MessageEvent event) {
        // The check is by identity, not equals, so only the exact bound instance triggers a
        // redraw.
        if (message == this.message) {
            bind();
        }
    }

    /**
     * A long press on the bubble is the row's, which MessageListAdapter's MessageLongClickListener
     * handles.
     */
    @Override
    public boolean onLongClick(View v) {
        // The long press goes to the row's own listener, and its return value tells the bubble
        // whether the press was consumed.
        return performLongClick();
    }

    private void bind() {
        // The selected colour is applied on every bind, so selecting or deselecting only takes
        // effect when the row is bound again.
        setBackgroundColor(selectionListener.getSelectedItems().contains(message)
                ? getResources().getColor(R.color.chat_item_selected) : Color.TRANSPARENT);
        // The time is stored in seconds. Multiplying by 1000L makes the product a long before it
        // is turned into a Date.
        timeView.setText(TIME_FORMAT.format(new Date(message.getTimeSent() * 1000L)));
        // This view and senderView are each null in one of the two layouts, so both are checked
        // for null.
        if (statusView != null) {
            statusView.setStatus(message.getStatus());
        }
        if (senderView != null) {
            // The sender's name is shown only for incoming messages in a chat that is not single.
            // It is still set as text even when hidden.
            senderView.setVisibility(message.isIncoming() && !message.getChat().isSingle() ? VISIBLE : GONE);
            senderView.setText(message.getSenderName());
        }

        // All three content views are hidden first, because a reused row may still show the
        // previous message's type. Each case then shows only what it needs.
        textView.setVisibility(GONE);
        previewFrame.setVisibility(GONE);
        audioView.setVisibility(GONE);
        switch (message.getType()) {
            case IMAGE:
            case VIDEO:
            case GEO:
                previewFrame.setVisibility(VISIBLE);
                previewView.setVisibility(VISIBLE);
                MediaFiles.showPreview(message, previewView);
                refreshActionButton();
                break;
            case FILE:
                previewFrame.setVisibility(VISIBLE);
                // A file shows the frame for its action button but no preview image, and shows its
                // name as text.
                previewView.setVisibility(GONE);
                refreshActionButton();
                textView.setVisibility(VISIBLE);
                // The filename property comes first, and the preview text is used when the
                // property is absent.
                textView.setText(message.getStringProperty("filename", message.getPreviewText()));
                break;
            case AUDIO:
            case RECORD:
                audioView.setVisibility(VISIBLE);
                // Audio rows are drawn by the audio view, which gets the selection listener and
                // this row.
                audioView.bind(message, this, selectionListener);
                break;
            default:
                // Every other type, text included, shows only the preview text.
                textView.setVisibility(VISIBLE);
                textView.setText(message.getPreviewText());
        }
    }

    /**
     * A running transfer shows STOP with its percent; an incomplete message DOWNLOAD when it has a
     * sender, else UPLOAD; a complete one (and every location) hides the button.
     */
    private void refreshActionButton() {
        // Read once: the transfer thread may clear it meanwhile.
        Integer state = message.getMediaState();
        // A non-null state means a transfer is running, and the value is shown as its progress.
        if (state != null) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setCurrentState(MediaActionState.STOP);
            actionButton.setProgress(state);
        } else if (message.hasAttachment() && !message.isComplete()) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setProgress(0);
            // Example: an incomplete attachment with a sender gets DOWNLOAD at 0%, and one without
            // a sender gets UPLOAD.
            actionButton.setCurrentState(message.hasSender() ? MediaActionState.DOWNLOAD : MediaActionState.UPLOAD);
        } else {
            actionButton.setVisibility(GONE);
        }
    }

    /**
     * Opens the message outside the list: a location in MapActivity's view mode, a complete media
     * file in the app that views its type. Text and incomplete media do nothing.
     */
    void handleClick() {
        Intent intent = null;
        switch (message.getType()) {
            case GEO:
                intent = new Intent(getContext(), MapActivity.class);
                // The coordinates and zoom are passed as strings, with "0.0" and "10" when the
                // properties are missing.
                intent.putExtra("view", true);
                intent.putExtra("lat", message.getStringProperty("latitude", "0.0"));
                intent.putExtra("lon", message.getStringProperty("longitude", "0.0"));
                intent.putExtra("zoom", message.getStringProperty("zoom", "10"));
                break;
            case IMAGE:
            case VIDEO:
            case FILE:
                if (message.isComplete()) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    // The content type comes from the ct property. When it is missing the type is
                    // null and the system matches by URI alone.
                    intent.setDataAndType(MediaFiles.getFileUri(message, false), message.getStringProperty("ct", null));
                }
                break;
        }
        // For GEO the intent is always set. Text and incomplete media leave it null, so the click
        // does nothing.
        if (intent != null) {
            getContext().startActivity(intent);
        }
    }

}
