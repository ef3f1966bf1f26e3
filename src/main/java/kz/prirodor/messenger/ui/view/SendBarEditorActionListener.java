/*
 * Sends the message when the keyboard's send action fires, hiding the soft keyboard first.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class SendBarEditorActionListener implements TextView.OnEditorActionListener {

    final ChatSendMessageBar bar;

    SendBarEditorActionListener(ChatSendMessageBar bar) {
        this.bar = bar;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the send action is consumed. Other actions return false, so their default handling
        // still runs.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            bar.sendMessage();
            return true;
        }
        return false;
    }
}
