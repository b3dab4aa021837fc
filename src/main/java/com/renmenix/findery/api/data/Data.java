/*
 * Base wrapper for one API JSON object. Every model class passes its object here and reads fields
 * through these getters. Each getter first checks that the key exists and is not JSON null, then
 * asks org.json for the typed value. A missing key yields null or a default silently, while a
 * value of the wrong type is logged as a Timber warning and also yields null or the default.
 * Callers never see JSONException but must handle null. Timestamps are seconds since the epoch.
 */
package com.renmenix.findery.api.data;

import android.net.Uri;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Data {
    /**
     * Every getter reads this object, and nothing in the class changes it after construction.
     */
    private JSONObject mObject;

    public Data(JSONObject obj) {
        mObject = obj;
    }

    public String getString(String key) {
        String rv = null;
        // The has/isNull pair lets an absent or null field return null quietly; only a present
        // value that fails coercion is logged.
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                rv = mObject.getString(key);
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to string " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    public String getUnescaptedString(String key) {
        String rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                rv = mObject.getString(key).toString();
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to string " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    /**
     * Converts seconds to milliseconds: 90 becomes a Date 90000 ms after the epoch. The 1000L
     * keeps the multiplication in long arithmetic.
     */
    public static Date timestampAsDate(long timestamp) {
        return new Date(timestamp * 1000L);
    }

    public Long getLong(String key) {
        Long rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                rv = mObject.getLong(key);
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to long " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    /**
     * Missing, null or uncoercible values give 0 here; the two-argument form lets callers choose
     * another default, as Meta does.
     */
    protected Integer getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * The default is returned both when the key is absent and when coercion fails.
     */
    protected Integer getInt(String key, Integer defVal) {
        Integer rv = defVal;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                rv = mObject.getInt(key);
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to int " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    /**
     * Expects the field to be an object holding a "meta" object. For {"notes": {"meta": {"count":
     * 3}}}, the result is a ListReference whose count is 3. If either level is not an object, a
     * warning is logged and null is returned.
     */
    protected ListReference getListReference(String key) {
        ListReference rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                JSONObject o = mObject.getJSONObject(key);
                rv = new ListReference(o.getJSONObject("meta"));
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to long " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    /**
     * The field must hold numeric seconds; org.json also accepts a numeric string, so "60" becomes
     * 60000 ms after the epoch.
     */
    protected Date getDate(String key) {
        Date rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                long timestamp = mObject.getLong(key);
                rv = timestampAsDate(timestamp);
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to long " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    /**
     * A field that is present but is an array or a scalar is logged and returned as null.
     */
    public JSONObject getObject(String key) {
        JSONObject rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                rv = mObject.getJSONObject(key);
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to object " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    public JSONArray getArray(String key) {
        JSONArray rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                rv = mObject.getJSONArray(key);
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to object " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    protected ImageReference getImageReference(String key) {
        ImageReference rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                rv = new ImageReference(mObject.getJSONObject(key));
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to JSONObject " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    /**
     * Uri.parse does not validate its input, so malformed text still yields a Uri.
     */
    protected Uri getUri(String key) {
        Uri rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                String val = mObject.getString(key);
                rv = Uri.parse(val);
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to string " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    /**
     * Reads "latitude" and "longitude" from the sub-object and returns them as [latitude,
     * longitude]. If either is missing or not numeric, a warning is logged and null is returned.
     */
    protected double[] getCoordinates(String key) {
        double[] rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            JSONObject coords = getObject(key);
            Double latitude = getDouble(coords, "latitude");
            Double longitude = getDouble(coords, "longitude");
            if (latitude != null && longitude != null) {
                rv = new double[] {latitude, longitude};
            } else {
                Timber.w(String.format("failed to extract coords " +
                        "(lat=%s; lon=%s)", latitude, longitude));
            }
        }
        return rv;
    }

    /**
     * These three getters read one string from a sub-object and return null without logging when
     * the sub-object or the field is missing.
     */
    protected String getStreetAddress(String key) {
        String ret = null;
        try {
            JSONObject obj = this.getObject(key);
            if (obj != null) {
                ret = obj.getString("streetAddress");
            }
        } catch (JSONException e) {
            // no-op
        }
        return ret;
    }

    protected String getCity(String key) {
        String ret = null;
        try {
            JSONObject obj = this.getObject(key);
            if (obj != null) {
                ret = obj.getString("city");
            }
        } catch (JSONException e) {
            // no-op
        }
        return ret;
    }

    protected String getCountry(String key) {
        String ret = null;
        try {
            JSONObject obj = this.getObject(key);
            if (obj != null) {
                ret = obj.getString("country");
            }
        } catch (JSONException e) {
            // no-op
        }
        return ret;
    }

    /**
     * Always returns a primitive: a missing, null or uncoercible value becomes false. org.json
     * also reads the strings "true" and "false" as booleans.
     */
    protected boolean getBoolean(String key) {
        Boolean rv = null;
        if (mObject.has(key) && !mObject.isNull(key)) {
            try {
                rv = mObject.getBoolean(key);
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to bool " +
                        "(key=%s)", key), e);
            }
        }
        return rv != null ? rv.booleanValue() : false;
    }

    protected Double getDouble(String key) {
        return getDouble(mObject, key);
    }

    /**
     * Takes any object so getCoordinates can read numbers from a sub-object with the same checks.
     */
    private Double getDouble(JSONObject obj, String key) {
        Double rv = null;
        if (obj.has(key) && !obj.isNull(key)) {
            try {
                rv = obj.getDouble(key);
            } catch (JSONException e) {
                Timber.w(String.format("failed to coerce key to double " +
                        "(key=%s)", key), e);
            }
        }
        return rv;
    }

    /**
     * A ListReference that reports no next page and a count of 0 without reading any JSON.
     */
    private class EmptyListReference extends ListReference {
        public EmptyListReference() {
                super(null);
        }

        @Override
        public String getNextUrl() {
            return null;
        }

        @Override
        public long getCount() {
            return 0;
        }
    }
}
