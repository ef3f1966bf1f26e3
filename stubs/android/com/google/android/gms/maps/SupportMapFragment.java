// Stand-in for Google Play services maps (com.google.android.gms.maps), which is not served here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

/**
 * Shows a plain coloured area with the word "Карта" and the markers as dots. A tap reports the
 * LatLng under it, worked out with Web Mercator around the camera target (256 dp per world at
 * zoom 0).
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /** Hands the map on the main thread, after the current message (as the real one does). */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Posted from any thread; the Maps SDK requires getMapAsync on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext(), map);
        return map.view;
    }

    private static class MapView extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(24 * getResources().getDisplayMetrics().density);
        }

        /** Pixels per degree of longitude at the camera zoom. */
        private double scale() {
            return 256 * Math.pow(2, map.camera.zoom) * getResources().getDisplayMetrics().density / 360;
        }

        /** Mercator y of a latitude, in degrees. */
        private static double mercatorY(double latitude) {
            return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
        }

        private void tap(float x, float y) {
            if (map.clickListener == null) {
                return;
            }
            LatLng target = map.camera.target;
            double y0 = mercatorY(target.latitude) - (y - getHeight() / 2f) / scale();
            double latitude = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(y0))) - Math.PI / 2);
            map.clickListener.onMapClick(new LatLng(latitude, target.longitude + (x - getWidth() / 2f) / scale()));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the lift counts, so a drag reports a tap where the finger leaves; the real map
            // pans on a drag instead.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                tap(event.getX(), event.getY());
            }
            return true;
        }

        /** A click without a touch position taps the centre. */
        @Override
        public boolean performClick() {
            tap(getWidth() / 2f, getHeight() / 2f);
            return super.performClick();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xCF, 0xE6, 0xC4));
            paint.setColor(Color.DKGRAY);
            canvas.drawText("Карта", getWidth() / 2f, getHeight() / 2f, paint);
            paint.setColor(Color.RED);
            LatLng target = map.camera.target;
            for (LatLng p : map.markers) {
                float x = (float) (getWidth() / 2f + (p.longitude - target.longitude) * scale());
                float y = (float) (getHeight() / 2f - (mercatorY(p.latitude) - mercatorY(target.latitude)) * scale());
                canvas.drawCircle(x, y, paint.getTextSize() / 4, paint);
            }
        }
    }
}
