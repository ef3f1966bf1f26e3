package kz.prirodor.messenger.ui.view;

import android.view.MenuItem;

/**
 * Events of the chat input bar: sending, voice recording, typing state, and the attach menu's
 * item clicks.
 */
public interface ChatMenuListener {
    void onRecordStop();

    void onRecordCancel();

    void onTypingStop();

    void onRecordAudio();

    void onSendMessage();

    void onInputCleared();

    void onTypingStart();

    boolean onAttachMenuItemClick(MenuItem item);

}
