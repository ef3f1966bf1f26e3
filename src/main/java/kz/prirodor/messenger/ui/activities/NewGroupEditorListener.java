package kz.prirodor.messenger.ui.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class NewGroupEditorListener implements TextView.OnEditorActionListener {
    final NewGroupActivity activity;

    NewGroupEditorListener(NewGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Keyboard done/search, or a hardware Enter key-down; key-up is ignored so one press
        // creates the group once. Other keyboard actions come without an event. True consumes the
        // event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            activity.createGroup();
            return true;
        }
        return false;
    }
}
