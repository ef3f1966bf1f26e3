/*
 * Sets up MapActivity's map when Google Maps delivers it; if the map is null it shows a message
 * and closes the activity. It enables zoom controls and the compass, and turns on the my-location
 * layer when a location permission is granted. A view extra makes the map view-only; otherwise map
 * taps, the center button and the OK button get listeners that reach the activity through this
 * callback. The start position comes from the lat, lon and optional zoom extras, or from location
 * updates when there is no lat extra.
 */
package kz.prirodor.messenger.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import kz.prirodor.messenger.media.UiNotifier;
import kz.salem.R;

class MapReadyCallback implements OnMapReadyCallback {

  final MapActivity activity;

  MapReadyCallback(MapActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    activity.map = googleMap;

    if (activity.map == null) {
      Snackbar.make(activity.rootView, R.string.maps_not_supported, Snackbar.LENGTH_LONG).show();
      activity.finish();
      return;
    }

    activity.map.getUiSettings().setZoomControlsEnabled(true);
    activity.map.getUiSettings().setCompassEnabled(true);

    // Either the fine or the coarse location permission is enough to turn on the my-location
    // layer.
    if (UiNotifier.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
            1) || UiNotifier.checkPermission(activity,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            1)) {
      activity.map.setMyLocationEnabled(true);
    }

    Intent intent = activity.getIntent();
    // A view extra hides the center button and the button row and registers no click listener, so
    // taps cannot move the marker.
    if (intent.hasExtra("view")) {
      activity.centerButton.setVisibility(View.GONE);
      activity.buttonLayout.setVisibility(View.GONE);
    } else {
      activity.map.setOnMapClickListener(new MapClickListener(this));
      activity.centerButton.setOnClickListener(new CenterButtonClickListener(this));
      activity.okButton.setOnClickListener(new MapSaveListener(this));
    }

    if (intent.hasExtra("lat")) {
      // The extras are strings parsed with Double.valueOf; a lat extra without lon, or text that
      // is not a number, throws here.
      activity.latitude = Double.valueOf(intent.getStringExtra("lat"));
      activity.longitude = Double.valueOf(intent.getStringExtra("lon"));
      if (intent.hasExtra("zoom")) {
        activity.zoom = Float.valueOf(activity.getIntent().getStringExtra("zoom"));
      }
      activity.updateMap(true);
    } else {
      activity.startLocationUpdates();
    }
  }
}
