/*
 * Converts between coordinates and addresses, using either the platform Geocoder or GeocoderV3,
 * and formats map bounds as text. The two AsyncTask subclasses run the blocking lookups on a
 * background thread by passing their first argument to the matching static helper, then hand the
 * result to a listener on the UI thread. Every lookup asks for a single result and returns null
 * when nothing matches or an IOException occurs, so listeners must expect null.
 */
package com.renmenix.findery.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renmenix.findery.utils.geocoderplus.AddressV3;
import com.renmenix.findery.utils.geocoderplus.GeocoderV3;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class LocationUtils {
    /**
     * Receives the reverse-geocoded Address, or null when the lookup found nothing or failed.
     */
    public interface AddressResolverListener {
        public void onAddressRetrieved(Address address);
    }

    /**
     * Receives the AddressV3 found for a name query, or null when the lookup found nothing or
     * failed.
     */
    public interface LocationResolverListener {
        public void onLocationRetrieved(AddressV3 location);
    }

    /**
     * Async task for retrieving {@link android.location.Address} for a given {@link
     * com.google.android.gms.maps.model.LatLng}
     */
    public static class AsyncAddressResolver extends AsyncTask<LatLng, Void, Address> {
        private Context mContext;
        private AddressResolverListener mListener;

        public AsyncAddressResolver(Context context, AddressResolverListener listener) {
            mContext = context;
            mListener = listener;
        }

        /**
         * Runs on the UI thread after doInBackground; with a null listener the result is simply
         * dropped.
         */
        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            if (mListener != null) {
                mListener.onAddressRetrieved(address);
            }
        }

        @Override
        protected Address doInBackground(LatLng... params) {
            // execute must be given at least one LatLng, because only params[0] is read and an
            // empty array would throw.
            return getAddressFromLatLng(mContext, params[0]);
        }
    }

    /**
     * Async task for retrieving an {@link AddressV3} for a given location name query
     */
    public static class AsyncLocationResolver extends AsyncTask<String, Void, AddressV3> {
        private Context mContext;
        private LocationResolverListener mListener;

        public AsyncLocationResolver(Context context, LocationResolverListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        protected void onPostExecute(AddressV3 address) {
            super.onPostExecute(address);
            if (mListener != null) {
                mListener.onLocationRetrieved(address);
            }
        }

        @Override
        protected AddressV3 doInBackground(String... params) {
            // Only the first query string is used, so execute needs at least one argument.
            return getAddressFromLocationNameQuery(mContext, params[0]);
        }
    }

    /**
     * Get most probable address from latlng
     */
    public static Address getAddressFromLatLng(Context context, LatLng latLng) {
        Geocoder geocoder = new Geocoder(context);
        // A null latLng skips the lookup entirely and yields null.
        if (latLng != null) {
            List<Address> addresses = null;
            try {
                // Requesting at most one result makes element 0 the best match.
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                // A failed lookup is logged and falls through to the null return.
                Timber.w("IOException getting addresses: " + e);
            }
        }
        return null;
    }

    /**
     * Get most probable location from a given string query.
     */
    public static AddressV3 getAddressFromLocationNameQuery(Context context, String locationQuery) {
        GeocoderV3 geocoder = new GeocoderV3();
        List<AddressV3> addresses = null;
        try {
            // One result is requested, so the first element is the best match for the query.
            addresses = geocoder.getFromLocationName(locationQuery, 1);
            if (addresses != null && addresses.size() > 0) {
                Timber.w("found address");
                return addresses.get(0);
            }
        } catch (IOException e) {
            Timber.w("IOException getting address from location name: " + e.getMessage());
        }
        return null;
    }

    /**
     * Get most probable address using {@link GeocoderV3}
     */
    public static AddressV3 getAddressFromLatLngUsingWebApi(Context context, LatLng latLng) {
        GeocoderV3 geocoder = new GeocoderV3();
        List<AddressV3> addresses = null;
        try {
            // The reverse lookup also asks for one result; an IOException is logged and null is
            // returned.
            addresses = geocoder.getFromLocation(latLng, 1);
            if (addresses != null && addresses.size() > 0) {
                Timber.w("found address");
                return addresses.get(0);
            }
        } catch (IOException e) {
            Timber.w("IOException getting address from location name: " + e.getMessage());
        }
        return null;
    }

    /**
     * Convert the given bounds to a comma separated string
     *
     * @return String representation of bounds or defaults for debugging purposes
     */
    public static String boundsToString(LatLngBounds bounds) {
        double swLatUsed;
        double swLonUsed;
        double neLatUsed;
        double neLonUsed;
        // Without bounds, a fixed box from (0,0) to (1.1,1.1) is used instead.
        if (bounds != null) {
            swLatUsed = bounds.southwest.latitude;
            swLonUsed = bounds.southwest.longitude;
            neLatUsed = bounds.northeast.latitude;
            neLonUsed = bounds.northeast.longitude;
            Timber.d(
                    "Bounds were provided: (" + swLatUsed + "," + swLonUsed + ") (" + neLatUsed + ","
                            + neLonUsed + ")");
        } else {
            // use defaults
            swLatUsed = 0;
            swLonUsed = 0;
            neLatUsed = 1.1;
            neLonUsed = 1.1;
            Timber.d(
                    "Bounds were NOT provided. Using defaults for testing: (" + swLatUsed + "," + swLonUsed + ") (" + neLatUsed + "," + neLonUsed + ")");
        }

        // Order is southwest lat, southwest lon, northeast lat, northeast lon; for null bounds
        // this gives "0.0,0.0,1.1,1.1".
        return Double.toString(swLatUsed)
                + ","
                + Double.toString(swLonUsed)
                + ","
                + Double.toString(neLatUsed)
                + ","
                + Double.toString(neLonUsed);
    }
}
