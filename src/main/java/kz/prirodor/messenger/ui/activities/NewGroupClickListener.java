/*
 * Click handler that tells the new-group activity to create the group from its current input.
 */
package kz.prirodor.messenger.ui.activities;

import android.view.View;

class NewGroupClickListener implements View.OnClickListener {
    final NewGroupActivity activity;

    NewGroupClickListener(NewGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.createGroup();
    }
}
