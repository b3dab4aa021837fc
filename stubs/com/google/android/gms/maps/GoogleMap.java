// Stands in for Play services' GoogleMap: keeps camera, markers, ui settings, padding and listeners; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    View mView;
    final int[] mPadding = new int[4];
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener mClickListener;
    private OnCameraChangeListener mCameraListener;

    static double degreesPerPixel(float zoom) {
        return 360 / (256 * Math.pow(2, zoom));
    }

    int width() {
        return mView == null ? 0 : mView.getWidth();
    }

    int height() {
        return mView == null ? 0 : mView.getHeight();
    }

    void click() {
        if (mClickListener != null) {
            mClickListener.onMapClick(mCamera.target);
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        mMarkers.add(m);
        return m;
    }

    /** Bounds are fitted to the view less the padding; a zoom that can't be worked out stays as it was. */
    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.mZoom) ? mCamera.zoom : update.mZoom;
        // The library throws IllegalStateException for bounds while the map view has zero size,
        // where this stub works out a zoom from whatever size it has.
        if (update.mBounds != null) {
            double lngSpan = (update.mBounds.northeast.longitude - update.mBounds.southwest.longitude + 360) % 360;
            double latSpan = update.mBounds.northeast.latitude - update.mBounds.southwest.latitude;
            int pad = 2 * update.mPadding;
            double fit = Math.log(Math.min((width() - pad) / lngSpan, (height() - pad) / latSpan) * 360 / 256) / Math.log(2);
            if (!Double.isNaN(fit)) {
                zoom = (float) Math.min(21, fit);
            }
        }
        mCamera = new CameraPosition(update.mTarget, zoom);
        if (mCameraListener != null) {
            mCameraListener.onCameraChange(mCamera);
        }
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once here, where the library moves the camera over time.
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    /** Called once the view is laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (mView != null) {
            mView.post(callback::onMapLoaded);
        } else {
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
        }
    }

    /**
     * Ignored here, where the library shows the my-location layer and needs location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }
}
