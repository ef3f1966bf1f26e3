/*
 * Map picker screen: after confirming Google Play services, it shows a map with a draggable marker
 * and can center the camera on the device's location. The map arrives asynchronously through
 * `MapReadyCallback`, which is given this activity, so `map` is null until that callback runs.
 * `startLocationUpdates` needs a location permission and uses each enabled provider's last known
 * fix, or asks that provider for updates. `onLocationChanged` moves the camera to the fix and then
 * stops updates. `updateMap` redraws the single marker at `latitude`/`longitude` using `zoom`.
 */
package kz.prirodor.messenger.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import kz.salem.R;

public class MapActivity extends XmppBaseActivity implements LocationListener {
    Button okButton;
    LinearLayout buttonLayout;
    View rootView;
    View centerButton;
    private Button cancelButton;
    /**
     * The coordinates start at 0.0/0.0 until something sets them; `zoom` is used only by
     * `updateMap` when it also animates the zoom.
     */
    double latitude = 0.0;

    double longitude = 0.0;
    float zoom = 13.0f;
    private MarkerOptions markerOptions;
    GoogleMap map;
    private LocationManager locationManager = null;

    /**
     * `map.clear` removes every marker first, so exactly one marker remains. With `animateCamera`
     * true the camera also zooms to `zoom` (13 by default); with false it only pans and keeps the
     * current zoom.
     */
    void updateMap(boolean animateCamera) {
        map.clear();
        markerOptions.position(new LatLng(latitude, longitude));
        map.addMarker(markerOptions);

        if (animateCamera) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        } else {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // Any result other than `SUCCESS` shows Play services' own error dialog, with request
            // code 0.
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            return false;
        }
    }

    public void startLocationUpdates() {
        // Returns silently unless at least one of the fine or coarse location permissions is
        // granted.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Location location;
            // Both providers are checked in turn. If both have a last known fix,
            // `onLocationChanged` runs twice and the network fix is applied last.
            if (isGPSEnabled) {
                Log.d("GPS", "GPS Enabled");

                location = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    onLocationChanged(location);
                } else {
                    // Updates are requested every 5000 ms with a minimum distance of 0, so any
                    // movement counts.
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0.0f, this);
                }
            }

            if (isNetworkEnabled) {
                Log.d("Network", "Network Enabled");

                location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    onLocationChanged(location);
                } else {
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0.0f, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing and returning before `setContentView` skips all view lookups when the map
        // cannot work.
        if (!checkPlayServices()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_map);
        rootView = findViewById(android.R.id.content);
        buttonLayout = (LinearLayout) findViewById(R.id.layout_buttons);

        okButton = (Button) findViewById(R.id.button_ok);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        centerButton = findViewById(R.id.button_center);
        // The marker options are built once and reused by every `updateMap` call.
        markerOptions = new MarkerOptions().draggable(true);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new MapReadyCallback(this));

        cancelButton.setOnClickListener(new MapCancelListener(this));
    }

    /**
     * A screen left before a fix came stops the updates it asked for.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Reached only after `startLocationUpdates` has assigned `locationManager`, either directly or
     * through a requested update. Removing updates after the first fix makes each request a
     * one-shot centering at zoom 12.
     */
    public void onLocationChanged(Location location) {
        LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
        this.map.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
        this.map.animateCamera(CameraUpdateFactory.zoomTo(12.0f));
        locationManager.removeUpdates(this);
    }

    /**
     * The provider callbacks are required by `LocationListener` and do nothing here.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 1 is handled, and an empty result (a cancelled request) is
            // ignored. `map` must already be set by the ready callback for this branch to work.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.map.setMyLocationEnabled(true);
                    startLocationUpdates();
                }
                return;
            default:
                return;
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
