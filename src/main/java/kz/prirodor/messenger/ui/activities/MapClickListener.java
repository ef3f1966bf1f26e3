package kz.prirodor.messenger.ui.activities;

import android.util.Log;

import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements e {

  final MapReadyCallback callback;

  MapClickListener(MapReadyCallback callback) {
    this.callback = callback;
  }

  /**
   * Copies point.a and point.b into latitude and longitude, then re-places the marker with false,
   * unlike the true used for intent coordinates.
   */
  @Override
  public void a(LatLng point) {
    Log.d("SALEMLOGTAG", "onMapClick: " + point.a + "," + point.b);
    callback.activity.latitude = point.a;
    callback.activity.longitude = point.b;
    MapActivity.placeMarker(callback.activity, false);
  }
}
