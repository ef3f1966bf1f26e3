/*
 * Click handler that returns the chosen map position to the caller. It reads the camera zoom, puts
 * latitude, longitude and zoom as strings into the result intent, then finishes with RESULT_OK.
 */
package kz.prirodor.messenger.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class MapSaveListener implements View.OnClickListener {
    final MapReadyCallback callback;

    MapSaveListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Zoom is taken from the camera at click time, so the saved value matches what the user
        // last saw.
        callback.activity.zoom = callback.activity.map.getCameraPosition().zoom;
        Intent intent = new Intent();
        // Values are stored as strings that the receiver must parse back; for example, a latitude
        // of 43.25 is sent as "43.25".
        intent.putExtra("lat", "" + callback.activity.latitude);
        intent.putExtra("lon", "" + callback.activity.longitude);
        intent.putExtra("zoom", "" + callback.activity.zoom);
        callback.activity.setResult(Activity.RESULT_OK, intent);
        callback.activity.finish();
    }
}
