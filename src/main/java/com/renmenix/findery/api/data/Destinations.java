/*
 * Wraps a destination with a bounding box and a cover image. The south-west and north-east corners
 * arrive as "lat,lng" strings and are split into two-element arrays. The image URL and original
 * dimensions come from the nested "image" object, giving null or 0 when it is absent.
 */
package com.renmenix.findery.api.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Destinations extends PrimaryData {
    public Destinations(JSONObject object) {
        super(object);
    }

    /**
     * For "40.5,-74.25" the split gives ["40.5", "-74.25"] and the result is {40.5, -74.25}. A
     * missing or empty string returns null; otherwise the string must hold two comma-separated
     * numbers.
     */
    public double[] getSwCoordinates () {
        double[] rv = null;
        String coords = this.getString("swCoords");
        if (!TextUtils.isEmpty(coords)) {
            String[] c = coords.split(",");
            double lat = Double.parseDouble(c[0]);
            double lng = Double.parseDouble(c[1]);
            rv = new double[] {lat, lng};
        }
        return rv;
    }

    /**
     * Parses "neCoords" the same way as the south-west corner.
     */
    public double[] getNeCoordinates () {
        double[] rv = null;
        String coords = this.getString("neCoords");
        if (!TextUtils.isEmpty(coords)) {
            String[] c = coords.split(",");
            double lat = Double.parseDouble(c[0]);
            double lng = Double.parseDouble(c[1]);
            rv = new double[] {lat, lng};
        }
        return rv;
    }

    public String getImage() {
        String rv = null;
        JSONObject jo = getObject("image");
        if (jo != null) {
            try {
                rv = jo.getString("urlRoot");
            } catch (JSONException e) {
                Timber.e("JSONException in getting image url in Destinations", e);
            }
        }
        return rv;
    }

    /**
     * Returns 0 when "image" is absent or has no numeric "originalWidth"; only the second case is
     * logged as an error.
     */
    public int getImageWidth() {
        int rv = 0;
        JSONObject jo = getObject("image");
        if (jo != null) {
            try {
                rv = jo.getInt("originalWidth");
            } catch (JSONException e) {
                Timber.e("JSONException in getting image width in Destinations", e);
            }
        }
        return rv;
    }

    public int getImageHeight() {
        int rv = 0;
        JSONObject jo = getObject("image");
        if (jo != null) {
            try {
                rv = jo.getInt("originalHeight");
            } catch (JSONException e) {
                Timber.e("JSONException in getting image height in Destinations", e);
            }
        }
        return rv;
    }
}
