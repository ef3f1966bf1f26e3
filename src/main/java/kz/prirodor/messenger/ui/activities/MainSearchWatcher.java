/*
 * Watches MainActivity's search field and, on every edit, stores the full text as the search query
 * and reloads the chat list. The other TextWatcher callbacks are empty.
 */
package kz.prirodor.messenger.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;

class MainSearchWatcher implements TextWatcher {

    final MainActivity activity;

    MainSearchWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Each change of the search field becomes the query and reloads the chat list.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The query is set before loadChats, which reads it. Reversing the two lines would list
        // chats for the previous text.
        activity.searchQuery = s.toString();
        activity.loadChats();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
