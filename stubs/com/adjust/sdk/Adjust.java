// Stands in for Adjust: records to the log.
package com.adjust.sdk;

import android.util.Log;

/**
 * Neither call starts Adjust's SDK or sends anything, unlike the real methods.
 */
public class Adjust {
    public static void onCreate(AdjustConfig config) {
        Log.i("Adjust", "onCreate " + config);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event);
    }
}
