/*
 * Draws one map marker per row of a places cursor, then animates the camera so all of them fit on
 * screen. setPlacesCursor stores the cursor and immediately runs placePlacesOnMap. That method
 * reads the id, latitude and longitude through the shared PlaceCursor accessor, adds a marker for
 * each row and remembers it by id in mPlacesOnMap. getMap() is called directly, so the map has to
 * be available when the cursor is set.
 */
package com.renmenix.findery.ui.widget;

import android.database.Cursor;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renmenix.findery.content.cursors.PlaceCursor;
import com.renmenix.findery.utils.MapUtils;

import java.util.HashMap;

public class PlacesOnMapFragment extends SupportMapFragment {

    private Cursor mPlacesCursor;

    /**
     * Markers added so far, keyed by the place id read from the cursor; a repeated id replaces the
     * stored reference.
     */
    private HashMap<Long, Marker> mPlacesOnMap = new HashMap<>();

    public void setPlacesCursor(Cursor mPlacesCursor) {
        this.mPlacesCursor = mPlacesCursor;
        placePlacesOnMap();
    }

    private void placePlacesOnMap() {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        PlaceCursor placeCursor = PlaceCursor.getInstance();
        if (null != mPlacesCursor) {
            boolean hasPlaces = false;
            // Iteration starts from the cursor's current position, so only rows after it are
            // drawn.
            while (mPlacesCursor.moveToNext()) {
                long apiId = placeCursor.getId(mPlacesCursor);
                double lat = placeCursor.getLatitude(mPlacesCursor);
                double lng = placeCursor.getLongitude(mPlacesCursor);
                MarkerOptions marker = new MarkerOptions();
                LatLng latLng = new LatLng(lat, lng);
                marker.position(latLng);
                builder.include(latLng);
                hasPlaces = true;
                Marker placedMarker = getMap().addMarker(marker);
                mPlacesOnMap.put(apiId, placedMarker);
            }

            // bounds can only be built when at least one point was included
            if (hasPlaces) {
                LatLngBounds bounds = builder.build();
                // The bounds cover every drawn point, padded by MapUtils.MAP_VISIBLE_RECT_OFFSET.
                getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MapUtils.MAP_VISIBLE_RECT_OFFSET));
            }
        }
    }
}
