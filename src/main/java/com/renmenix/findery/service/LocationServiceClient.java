/*
 * Sends address lookup requests to LocationService as start intents, tagging each with a caller id
 * that comes back on the address broadcast.
 */
package com.renmenix.findery.service;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

public class LocationServiceClient {

    private final Context mContext;

    public LocationServiceClient(Context context) {
        mContext = context;
    }

    public void lookupAddress(String uuid, LatLng location) {
        Intent intent = new Intent(mContext, LocationService.class);
        intent.setAction("om.renmenix.findery.action.LOCATION.LOOKUP_ADDRESS");
        // uuid must be non-null; calling toString on null throws NullPointerException before the
        // service is started.
        intent.putExtra("com.renmenix.findery.extras.LOCATION.lookup.UUID", uuid.toString());
        intent.putExtra("com.renmenix.findery.extras.LOCATION.lookup.COORDINATES", location);
        mContext.startService(intent);
    }

}
