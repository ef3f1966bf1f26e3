package kz.prirodor.messenger.ui.view;

import android.view.MenuItem;

/**
 * Actions of the chat attachment menu, plus the raw menu click hook.
 */
public interface ChatMenuListener {
    void onAttachImage();

    void onAttachVideo();

    void onAttachAudio();

    void onRecordAudio();

    void onAttachLocation();

    void onAttachFile();

    void onPasteContent();

    boolean onAttachMenuItemClick(MenuItem item);

}
