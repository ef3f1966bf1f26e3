/*
 * Forwards each edit of SelectContactActivity's search field to filterContacts. The whole field is
 * passed each time, so clearing the field passes an empty string.
 */
package kz.prirodor.messenger.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;

class SelectSearchWatcher implements TextWatcher {

    final SelectContactActivity activity;

    SelectSearchWatcher(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Each change of the search field filters the list by the new text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.filterContacts(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
