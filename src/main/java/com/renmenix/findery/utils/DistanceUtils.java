/*
 * Converts between kilometres, miles, feet and metres; integer results are rounded to the nearest
 * unit, so 0.5 miles gives 2640 feet.
 */
package com.renmenix.findery.utils;

public class DistanceUtils {

    private static final float KM_TO_MILES = 0.621f;
    private static final int MILE_TO_FEET = 5280;

    public static float kmToMiles(float kilometres) {
        return kilometres * KM_TO_MILES;
    }

    public static int milesToFeet(float miles) {
        return Math.round(miles * MILE_TO_FEET);
    }

    public static int kmToMetres(float kilometres) {
        return Math.round(kilometres * 1000);
    }
}
