// Stand-in for Google Play services maps (com.google.android.gms.maps), which is not served here.
package com.google.android.gms.maps;

/** Keeps the flags only; the stand-in map draws no controls. */
public final class UiSettings {
    /**
     * Both false here; real defaults are true.
     */
    private boolean zoomControlsEnabled;
    private boolean compassEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
