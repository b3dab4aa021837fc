/*
 * Exposes a note's position by reading the "location" coordinate pair from its JSON; each getter
 * reads it again on every call.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

/**
 * A note reduced to its id and its "location" {latitude, longitude}.
 */
public class NotePoint extends PrimaryData {
    public NotePoint(JSONObject obj) {
        super(obj);
    }

    public Double getLatitude() {
        double[] location = getCoordinates("location");
        // Index 0 is read as latitude and index 1 as longitude; both getters return null when
        // getCoordinates returns null.
        return location == null ? null : location[0];
    }

    public Double getLongitude() {
        double[] location = getCoordinates("location");
        return location == null ? null : location[1];
    }
}
