/*
 * A click listener for a map screen's center button. It only asks the MapReadyCallback's activity
 * to start location updates, which recenter the camera.
 */
package kz.prirodor.messenger.ui.activities;

import android.view.View;

class CenterButtonClickListener implements View.OnClickListener {

    final MapReadyCallback callback;

    CenterButtonClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    /**
     * Moves the camera to the device's position (startLocationUpdates hands the first fix to
     * onLocationChanged); without a location permission nothing happens.
     */
    @Override
    public void onClick(View v) {
        callback.activity.startLocationUpdates();
    }
}
