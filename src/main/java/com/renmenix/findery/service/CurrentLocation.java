package com.renmenix.findery.service;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.base.Function;
import com.google.maps.android.SphericalUtil;

import timber.log.Timber;

/**
 * Tracks the last known position and the current motion type, and reports a new search area to a
 * callback only when the position leaves the area for that motion.
 */
public class CurrentLocation {

    /**
     * Half-width in metres of the area used while motion is unknown or on foot; the first area is
     * 500 m in each direction.
     */
    public static final int DEFAULT_DISTANCE = 500;

    /**
     * Starts unknown, so areas use DEFAULT_DISTANCE until a confident motion reading arrives.
     */
    private int mActivityType = DetectedActivity.UNKNOWN;
    private LatLng mLocation = null;
    private LatLng mCentre = null;

    /**
     * get the current location
     */
    public LatLng location() {
        return mLocation;
    }

    /**
     * update the current location
     */
    public void update(LatLng location, Function<LatLngBounds, Void> func) {
        // The area centre has to be checked before it is moved, because outOfBounds measures
        // from it.
        if(mCentre != null && outOfBounds(location)) {
            Timber.d(String.format(
                    "out of current bounds (location=%s; activity=%s)",
                    location, mActivityType));

            mCentre = location;
            LatLngBounds bounds = boundsForCurrentMotion(location);

            if (bounds != null)
                func.apply(bounds);
        } else if (mCentre == null) {
            Timber.d(String.format(
                    "setting up current bounds (location=%s)", location));

            mCentre = location;

            func.apply(boundsFromLocationAndDistance(location, DEFAULT_DISTANCE));
        }

        // Stored on every call for location(); the area centre moves only when a new area is
        // reported, so slow drift still triggers a callback once it leaves the area.
        mLocation = location;
    }

    /**
     * look up a range for the current type of motion if possible
     * otherwise  return some arbitrary value
     */
    private double lookupRangeForActivity(int type) {
        double rv = DEFAULT_DISTANCE;

        // Bicycle widens the half-width to 1000 m and vehicle to 2000 m; any other type keeps 500
        // m.
        switch(type) {
            case DetectedActivity.ON_BICYCLE:
                rv = 1000;
                break;
            case DetectedActivity.IN_VEHICLE:
                rv = 2000;
                break;
        }

        return rv;
    }

    /**
     * pull in the current motion
     */
    public void motion(int confidence, int type) {
        Timber.d(String.format(
                "received new motion (confidence=%s; type=%s)",
                confidence, type));

        // Readings at 60 or below are ignored and the previous type stays; a value of 61 or more
        // replaces it.
        if(confidence > 60)
            mActivityType = type;
    }

    /**
     * determine if the current location is outside the current bounds based on the
     * user's current motion
     */
    private boolean outOfBounds(LatLng location) {
        // The area is centred on the position where it was last reported, not on the new one, so
        // it needs mCentre to be non-null.
        LatLngBounds bounds = boundsForCurrentMotion(mCentre);

        Timber.d(String.format(
                "checking out of bounds (previous=%s; bounds=%s; new=%s)",
                mCentre, bounds, location));

        return !bounds.contains(location);
    }

    /**
     * get the bounds for the current motion type, near the current location
     */
    private LatLngBounds boundsForCurrentMotion(LatLng location) {
        return boundsFromLocationAndDistance(location,
                lookupRangeForActivity(mActivityType));
    }

    /**
     * get the bounds for the current location
     */
    private static LatLngBounds boundsFromLocationAndDistance(LatLng location, double distance) {
        // Offsets north, east, south and west by the distance give a box about twice that distance
        // across, e.g. about 1 km square for 500 m.
        return LatLngBounds.builder()
                .include(SphericalUtil.computeOffset(location, distance, 0))
                .include(SphericalUtil.computeOffset(location, distance, 90))
                .include(SphericalUtil.computeOffset(location, distance, 180))
                .include(SphericalUtil.computeOffset(location, distance, 270))
                .build();
    }
}
