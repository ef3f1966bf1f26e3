/*
 * Click handler that closes the map screen with a cancelled result and no data, so the caller gets
 * no position.
 */
package kz.prirodor.messenger.ui.activities;

import android.app.Activity;
import android.view.View;

class MapCancelListener implements View.OnClickListener {
    final MapActivity activity;

    MapCancelListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
