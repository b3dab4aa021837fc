// Stands in for Play services' Marker: keeps its position and icon.
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * The position is fixed when the marker is built; Play services' Marker can also be moved with
     * setPosition.
     */
    final LatLng mPosition;
    BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }
}
