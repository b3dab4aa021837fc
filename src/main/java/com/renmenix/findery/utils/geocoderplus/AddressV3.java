/*
 * Parses one entry of a geocoding JSON reply into coordinates, a viewport, the formatted address,
 * and the locality and country names. It can then copy these into an android.location.Address. All
 * parsing happens in the constructor, and the getters only return the stored values.
 */
package com.renmenix.findery.utils.geocoderplus;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One result of a Geocoding API v3 reply.
 */
public class AddressV3 {
    private final String mFormattedAddress;
    private final double mLatitude;
    private final double mLongitude;
    private final LatLngBounds mViewPortBounds;
    /**
     * Left null when no component of that type appears. toAddress passes the null on unchanged.
     */
    private String mLocality;
    private String mCountryName;

    public AddressV3(JSONObject result) {
        mFormattedAddress = result.optString("formatted_address");
        JSONObject geometry = result.optJSONObject("geometry");
        JSONObject location = geometry.optJSONObject("location");
        // optDouble returns NaN rather than throwing when lat or lng is missing, and the same
        // holds for the viewport corners.
        mLatitude = location.optDouble("lat");
        mLongitude = location.optDouble("lng");
        JSONObject viewport = geometry.optJSONObject("viewport");
        mViewPortBounds = new LatLngBounds(
                toLatLng(viewport.optJSONObject("southwest")), toLatLng(viewport.optJSONObject("northeast")));

        JSONArray components = result.optJSONArray("address_components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.optJSONObject(i);
            // The types array is matched as JSON text. The quotes make "locality" match only a
            // whole entry: ["locality","political"] matches, but "sublocality" does not.
            String types = component.optJSONArray("types").toString();
            // A component typed as both locality and country sets only the locality. A later
            // component of the same type overwrites an earlier one.
            if (types.contains("\"locality\"")) {
                mLocality = component.optString("long_name");
            } else if (types.contains("\"country\"")) {
                mCountryName = component.optString("long_name");
            }
        }
    }

    private static LatLng toLatLng(JSONObject o) {
        return new LatLng(o.optDouble("lat"), o.optDouble("lng"));
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public LatLngBounds getViewPortBounds() {
        return mViewPortBounds;
    }

    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    public Address toAddress() {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, mFormattedAddress);
        address.setLatitude(mLatitude);
        address.setLongitude(mLongitude);
        address.setLocality(mLocality);
        address.setCountryName(mCountryName);
        return address;
    }
}
