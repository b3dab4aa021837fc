/*
 * Hosts a Google map and, once the activity exists, moves it to a starting place taken from the
 * fragment arguments or from the default constants, handing the map to the subclass through
 * prepareMap. Map access in this class goes through withValidMap, which passes a non-null map to a
 * callback or calls the callback's failure path. Initial setup retries on failure, half a second
 * apart, up to a fixed cap. One Handler owned by the fragment runs those retries and also backs
 * the post, repost and remove helpers that subclasses use to schedule work.
 */
package com.renmenix.findery.fragments.maps;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import timber.log.Timber;

/**
 * Base map fragment acting as a wrapper around the SupportMapFragment
 */
public abstract class SharedMapFragment extends SupportMapFragment {
    public static final LatLng DEFAULT_LOCATION = new LatLng(37.763603, -122.441205);
    public static final String ARG_ZOOM = "map_zoom";
    public static final String ARG_LOCATION = "map_location";
    public static final float DEFAULT_ZOOM = 10;

    /**
     * Attempt counting starts at 0, and a failure retries only while the counter is below 5, so
     * setup is tried at most six times, 500 ms apart.
     */
    private static final int MAX_INIT_ATTEMPTS = 5;
    private static final int DELAY_INIT_ATTEMPT = 500;

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it, and
     * every delayed runnable here runs on that thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        moveToInitialLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        container.requestTransparentRegion(v);
        return v;
    }

    private void moveToInitialLocation(final int attempt) {
        withValidMap(new IOnValidMap() {
            @Override
            public void with(GoogleMap map) {
                LatLng location = DEFAULT_LOCATION;
                float zoom = DEFAULT_ZOOM;
                // When an arguments bundle exists, both location and zoom are read from it, and
                // the defaults are not used for either key.
                Bundle args = getArguments();
                if (args != null) {
                    location = args.getParcelable(ARG_LOCATION);
                    zoom = args.getFloat(ARG_ZOOM);
                }

                prepareMap(map, location, zoom);
            }

            @Override
            public void failure() {
                if (attempt < MAX_INIT_ATTEMPTS) {
                    delayedMoveToInitialPosition(attempt);
                } else {
                    Timber.e(String.format("failure setting up initial map, max attempts have been reached"));
                }
            }
        });
    }

    private void delayedMoveToInitialPosition(final int attempt) {
        Timber.w(String.format("failure setting up initial map, delaying for retry (attempts=%s)",
                attempt));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveToInitialLocation(attempt + 1);
            }
        }, DELAY_INIT_ATTEMPT);
    }

    /**
     * Exceptions thrown by getMap and by the callback's own with method both end in failure, so an
     * exception inside prepareMap also triggers the initial-location retry.
     */
    protected void withValidMap(IOnValidMap onValid) {
        try {
            GoogleMap map = getMap();
            if (map != null) {
                onValid.with(map);
            } else {
                Timber.w("map was null");
                onValid.failure();
            }
        } catch (Exception e) {
            Timber.w("exception getting map", e);
            onValid.failure();
        }
    }

    protected void post(Runnable r, int timeout) {
        if (r != null) {
            mHandler.postDelayed(r, timeout);
        }
    }

    /**
     * Remove then replace any pending callbacks of this runnable
     */
    protected void repost(Runnable r, int timeout) {
        // Clearing first leaves a single pending run, so repeated calls push that run later
        // instead of stacking copies.
        if (r != null) {
            mHandler.removeCallbacks(r);
            mHandler.postDelayed(r, timeout);
        }
    }

    protected void remove(Runnable r) {
        if (r != null) {
            mHandler.removeCallbacks(r);
        }
    }

    private void moveToInitialLocation() {
        moveToInitialLocation(0);
    }

    protected abstract void prepareMap(GoogleMap map, LatLng location, float zoom);

    private interface IOnValidMap {
        public void with(GoogleMap map);

        public void failure();
    }

    /**
     * Lets callers implement only with; failure does nothing, so an unavailable map is skipped
     * without a retry.
     */
    public abstract class OnValidMap implements IOnValidMap {
        protected OnValidMap() {
        }

        @Override
        public void failure() {
        }
    }
}
