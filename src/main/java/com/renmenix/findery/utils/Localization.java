package com.renmenix.findery.utils;

import android.content.Context;

import com.renmenix.findery.R;

import java.util.Locale;

public class Localization {
    /* Constraints for weather units */
    public static final String WEATHER_UNIT_US = "us";
    public static final String WEATHER_UNIT_SI = "si";

    /* Determines if current device locale is standard for US */
    public static boolean isImperial() {
        // Only the device's default locale country is checked, so a US user with another language
        // locale such as en_GB gets metric, and a non-US user with en_US gets imperial.
        if (Locale.getDefault().getCountry().equals("US")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines which temperature string to return based upon user's preference
     *
     * @param context context to use to access strings
     * @param temperature temperature to use for String.format()
     * @param units preferred units determined internally to Findery
     * @return temperature string formatted appropriately
     */
    public static String formatTemperature(Context context, double temperature, String units) {
        // Any units value other than "us", including null or an unknown string, falls through to
        // Celsius.
        if (WEATHER_UNIT_US.equals(units)) {
            return context.getString(R.string.format_weather_farenheit, temperature);
        } else {
            return context.getString(R.string.format_weather_celcius, temperature);
        }
    }

    /**
     * Determines which distance to return based upon the measurement system used by the device
     * locale
     *
     * @param context context to use to access strings
     * @param kilometers distance to round, must be in kilometers
     * @return distance string formatted appropriately
     */
    public static String formatDistance(Context context, float kilometers) {
        String distance;
        if (isImperial()) {
            float miles = DistanceUtils.kmToMiles(kilometers);
            // Below half a mile the distance is shown in whole feet, so 0.3 km becomes about 0.19
            // mi and then roughly 980 ft.
            if (miles < 0.5f) {
                int feet = DistanceUtils.milesToFeet(miles);
                distance = context.getString(R.string.format_location_distance_ft, feet);
            } else {
                distance = context.getString(R.string.format_location_distance_mi, miles);
            }
        } else {
            // The metric cutoff is 0.5 km, so 0.42 km is shown as about 420 m instead of a
            // fractional kilometre value.
            if (kilometers < 0.5f) {
                int meters = DistanceUtils.kmToMetres(kilometers);
                distance = context.getString(R.string.format_location_distance_m, meters);
            } else {
                distance = context.getString(R.string.format_location_distance_km, kilometers);
            }
        }

        return distance;
    }
}
