// Stands in for Play services' UiSettings: keeps the switches.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mGestures = true;
    private boolean mZoomControls = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return mGestures;
    }
}
