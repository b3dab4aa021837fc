// Stands in for Play services' ActivityRecognition: results come only from what a run sends (see ActivityRecognitionResult).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognition {
    public static final Object API = new Object();
    public static final Recognition ActivityRecognitionApi = new Recognition();

    public static class Recognition {
        /**
         * Returns nothing and fires no updates here, where the library returns a PendingResult and
         * sends results to the PendingIntent.
         */
        public void requestActivityUpdates(GoogleApiClient client, long intervalMillis, PendingIntent callback) {
            Log.i("ActivityRecognition", "updates requested for " + callback);
        }
    }
}
