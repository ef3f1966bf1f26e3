/*
 * Watches the message input and switches the send button between its empty and non-empty looks.
 */
package kz.prirodor.messenger.ui.view;

import android.text.Editable;
import android.text.TextWatcher;

class SendBarTextWatcher implements TextWatcher {

    final ChatSendMessageBar bar;

    SendBarTextWatcher(ChatSendMessageBar bar) {
        this.bar = bar;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // тег кнопки хранит, пуст ли ввод (0) или нет (1); кнопка переключается при смене
        if (bar.messageInput.getText().toString().length() > 0 &&
                (Integer) bar.sendButton.getTag() == 0) {
            // The button changes only when the input's emptiness changes, so toggleSendButton runs
            // once per transition, not on every keystroke. The tag must already hold an Integer 0
            // or 1 before the first text change.
            bar.toggleSendButton(true);
            bar.sendButton.setTag(1);

        } else if (bar.messageInput.getText().toString().length() == 0 &&
                (Integer) bar.sendButton.getTag() == 1) {
            bar.toggleSendButton(false);
            bar.sendButton.setTag(0);
        }
    }

}
