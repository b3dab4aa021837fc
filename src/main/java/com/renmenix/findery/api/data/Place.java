/*
 * Wraps a place: its address, coordinates, author count, whether the viewer has notes there, and
 * the neighborhood and city from the nested "location" object.
 */
package com.renmenix.findery.api.data;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Place extends PrimaryData {
    public Place(JSONObject object) {
        super(object);
    }

    public String getAddress() { return getString("address"); }
    /**
     * Returns [latitude, longitude] from "location", or null when either value is missing.
     */
    public double[] getLocation() { return getCoordinates("location"); }
    /**
     * authorsCount defaults to 0 when missing, and currentUserHasNotes to false.
     */
    public int getAuthorsCount() { return getInt("authorsCount"); }
    public boolean getCurrentUserHasNotes() { return getBoolean("currentUserHasNotes"); }

    public String getNeighborhood() {
        String ret = null;
        JSONObject obj = getLocationObject();
        // The has check returns null quietly for an absent neighborhood; only a failed read is
        // logged.
        if (obj != null && obj.has("neighborhood")) {
            try {
                ret = obj.getString("neighborhood");
            }
            catch (JSONException ex) {
                Timber.e("Failed to get neighborhood", ex);
            }
        }
        return ret;
    }

    public String getCity() {
        String ret = null;
        JSONObject obj = getLocationObject();
        if (obj != null && obj.has("city")) {
            try {
                ret = obj.getString("city");
            } catch (JSONException ex) {
                Timber.e("Failed to get city", ex);
            }
        }
        return ret;
    }

    /**
     * getNeighborhood and getCity both read from this object, which is null when "location" is
     * absent or is not an object.
     */
    private JSONObject getLocationObject() {
        return getObject("location");
    }
}
