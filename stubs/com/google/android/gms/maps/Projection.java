// Stands in for Play services' Projection: screen points map linearly around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final GoogleMap mMap;

    Projection(GoogleMap map) {
        mMap = map;
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition c = mMap.getCameraPosition();
        int[] p = mMap.mPadding;
        double d = GoogleMap.degreesPerPixel(c.zoom);
        // Degrees per pixel are the same in both axes here, unlike the Mercator projection of Play
        // services maps.
        return new LatLng(c.target.latitude - (point.y - (mMap.height() + p[1] - p[3]) / 2.0) * d,
                c.target.longitude + (point.x - (mMap.width() + p[0] - p[2]) / 2.0) * d);
    }
}
