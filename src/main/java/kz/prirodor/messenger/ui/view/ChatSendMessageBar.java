/*
 * Connects the inflated send bar's views to one ChatMenuListener. The send button's tag decides
 * whether a click sends or a touch records. The input reports typing back through the
 * ChatItemCallback methods, and attach-menu clicks return through onMenuItemClick. Every handler
 * forwards to the listener without a null check, so setEventsListener must run before the user can
 * touch the bar.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import kz.salem.R;

/**
 * Chat input bar (chat_send_bar): attach button, message input and one button that sends the text
 * or, while the input is empty, records a voice message as long as it is held. Everything goes to
 * the ChatMenuListener: send onSendMessage; record press onRecordAudio, release onRecordStop,
 * cancel (finger slid off to the left) onRecordCancel; typing onTypingStart, typing stopped
 * onTypingStop, input emptied onInputCleared; the attach menu onAttachMenuItemClick.
 */
public class ChatSendMessageBar extends LinearLayout implements PopupMenu.OnMenuItemClickListener,
        ChatItemCallback, View.OnClickListener, View.OnTouchListener {

    /**
     * Kept for code outside this class; the constructor uses its parameter directly.
     */
    final Context context;
    /**
     * Package-private so that helpers in this package, such as the text watcher and editor-action
     * listener, can reach the input and button.
     */
    final EditMessage messageInput;
    final ImageButton sendButton;
    private final ImageButton attachButton;
    /**
     * Null until setEventsListener is called; no forwarding method checks it.
     */
    private ChatMenuListener listener;

    public ChatSendMessageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.chat_send_bar, this);

        messageInput = (EditMessage) findViewById(R.id.message_input);
        sendButton = (ImageButton) findViewById(R.id.send_button);
        attachButton = (ImageButton) findViewById(R.id.attach_button);

        // Tag 0: empty input, the button records; 1: it sends (see SendBarTextWatcher).
        sendButton.setTag(0);
        // Sets the microphone icon to match tag 0, so a fresh bar with empty input offers
        // recording.
        toggleSendButton(false);
        sendButton.setOnClickListener(this);
        // The same button has both listeners: onTouch consumes touches only in record mode, so
        // onClick sees only the taps made while the tag is 1.
        sendButton.setOnTouchListener(this);
        attachButton.setOnClickListener(new AttachMenuClickListener(this));
        messageInput.addTextChangedListener(new SendBarTextWatcher(this));
        messageInput.setOnEditorActionListener(new SendBarEditorActionListener(this));
        // Assigned last, because EditMessage ignores text changes while callback is null, so
        // setting up the bar fires no typing events.
        messageInput.callback = this;
    }

    public void setEventsListener(ChatMenuListener listener) {
        this.listener = listener;
    }

    public String getText() {
        return messageInput.getText().toString();
    }

    public void setText(String text) {
        messageInput.setText(text);
    }

    /**
     * Disabled while a voice message records; the send button stays enabled, it is being held.
     */
    public void setInputEnabled(boolean enabled) {
        messageInput.setEnabled(enabled);
        attachButton.setEnabled(enabled);
    }

    /**
     * Changes only the icon; the sending or recording mode comes from the tag, so callers must
     * keep both in step.
     */
    public void toggleSendButton(boolean hasText) {
        sendButton.setImageResource(hasText ? android.R.drawable.ic_menu_send : android.R.drawable.ic_btn_speak_now);
    }

    public void sendMessage() {
        listener.onSendMessage();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return listener.onAttachMenuItemClick(item);
    }

    @Override
    public void onClick(View v) {
        // This check repeats the one in onTouch; in record mode onTouch consumes the touch, so a
        // click should not reach here.
        if ((Integer) sendButton.getTag() == 1) {
            sendMessage();
        }
    }

    /**
     * With an empty input the touches drive recording and are consumed; otherwise they fall
     * through to the click that sends.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch to the button's normal handling, which produces the
        // onClick that sends.
        if ((Integer) sendButton.getTag() == 1) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onRecordAudio();
                break;
            case MotionEvent.ACTION_UP:
                // getX is relative to the button, so only a release left of its left edge cancels;
                // for example x = -20 cancels and x = 10 stops. A release above, below or to the
                // right still stops and keeps the recording.
                if (event.getX() < 0) {
                    listener.onRecordCancel();
                } else {
                    listener.onRecordStop();
                }
                break;
            // Sent when the system takes the gesture away, for example when a parent view
            // intercepts it; a recording is never left running. ACTION_MOVE and other actions fall
            // through and are only consumed.
            case MotionEvent.ACTION_CANCEL:
                listener.onRecordCancel();
                break;
        }
        // Consuming ACTION_DOWN is what makes Android deliver the later UP or CANCEL of the same
        // gesture to this listener.
        return true;
    }

    /**
     * The three ChatItemCallback methods are called by EditMessage, so typing state goes to the
     * same listener as the button events.
     */
    @Override
    public void onStart() {
        listener.onTypingStart();
    }

    @Override
    public void onStop() {
        listener.onTypingStop();
    }

    @Override
    public void onReset() {
        listener.onInputCleared();
    }

}
