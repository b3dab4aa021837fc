/*
 * Exposes a weather reading from JSON: position, timezone name and offset, local time, summary,
 * units, temperature and icon. Each getter reads one top-level key through the inherited typed
 * accessors.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class WeatherConditions extends Data {

    public WeatherConditions(JSONObject object){
        super(object);
    }

    public double getLatitude(){
        return getDouble("latitude");
    }

    public double getLongitude(){
        return getDouble("longitude");
    }

    public String getTimezone(){
        return getString("timezone");
    }

    public int getTimezoneOffset(){
        return getInt("timezoneOffset");
    }

    public long getLocalTime(){
        return getLong("localTime");
    }

    public String getSummary(){
        return getString("summary");
    }

    /**
     * Units are returned as a string next to the temperature; this class converts nothing.
     */
    public String getUnits(){
        return getString("units");
    }

    public double getTemperature(){
        return getDouble("temperature");
    }

    public String getIcon(){
        return getString("icon");
    }
}
