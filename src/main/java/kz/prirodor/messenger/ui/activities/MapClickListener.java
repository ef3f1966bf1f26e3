package kz.prirodor.messenger.ui.activities;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements GoogleMap.OnMapClickListener {

  final MapReadyCallback callback;

  MapClickListener(MapReadyCallback callback) {
    this.callback = callback;
  }

  /**
   * Copies point.latitude and point.longitude into latitude and longitude, then re-places the marker with false,
   * unlike the true used for intent coordinates.
   */
  @Override
  public void onMapClick(LatLng point) {
    Log.d("SALEMLOGTAG", "onMapClick: " + point.latitude + "," + point.longitude);
    callback.activity.latitude = point.latitude;
    callback.activity.longitude = point.longitude;
    callback.activity.updateMap(false);
  }
}
