/*
 * Builds a forward or reverse geocoding query, fetches it from BASE_URL with HttpRetriever, and
 * turns at most maxResults entries of the reply's results array into AddressV3 objects. Both
 * public methods go through geocode and differ only in the query parameter.
 */
package com.renmenix.findery.utils.geocoderplus;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.utils.geocoderplus.util.http.HttpRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Forward and reverse geocoding against the Google Geocoding API v3 (JSON).
 */
public class GeocoderV3 {
    /**
     * The geocoding endpoint; a setting, so it can point at another server.
     */
    public static String BASE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    public List<AddressV3> getFromLocationName(String locationName, int maxResults) throws IOException {
        // The name is form-encoded, so "New York" is sent as New+York.
        return geocode("address=" + URLEncoder.encode(locationName, "UTF-8"), maxResults);
    }

    public List<AddressV3> getFromLocation(LatLng location, int maxResults) throws IOException {
        // Coordinates are sent as "lat,lng" in double's default text form.
        return geocode("latlng=" + location.latitude + "," + location.longitude, maxResults);
    }

    private List<AddressV3> geocode(String query, int maxResults) throws IOException {
        String reply = new HttpRetriever().retrieve(BASE_URL + "?" + query);
        List<AddressV3> rv = new ArrayList<AddressV3>();
        try {
            JSONArray results = new JSONObject(reply).getJSONArray("results");
            // A maxResults of 0 or less gives an empty list without reading any entry.
            for (int i = 0; i < results.length() && i < maxResults; i++) {
                rv.add(new AddressV3(results.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing results array becomes an IOException, so callers handle
            // network and parse failures the same way.
            throw new IOException("bad geocoding reply", e);
        }
        return rv;
    }
}
