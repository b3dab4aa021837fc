// Stands in for Play services' LocationServices: the fused location hands on what android.location.LocationManager holds.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocation FusedLocationApi = new FusedLocation();

    public static class FusedLocation {
        private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The newest of the GPS, network and passive providers' last known locations. */
        public Location getLastLocation(GoogleApiClient client) {
            Location best = null;
            for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                Location l = manager(client).getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            return best;
        }

        /** Hands on the last location, then every later one (the passive provider sees every provider's fixes). */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            // as in Play services, a client's requests end when it disconnects
            android.location.LocationListener forward = location -> {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                }
            };
            mListeners.put(listener, forward);
            manager(client).requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, forward, Looper.getMainLooper());
            Location last = getLastLocation(client);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (mListeners.get(listener) == forward) {
                        listener.onLocationChanged(last);
                    }
                });
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = mListeners.remove(listener);
            if (forward != null) {
                manager(client).removeUpdates(forward);
            }
        }
    }
}
