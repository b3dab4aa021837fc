// Stands in for Play services' ActivityRecognitionResult: a run puts one in an intent under EXTRA.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity mActivity;

    /**
     * One activity here, where the library's result holds a list of activities with times.
     */
    public ActivityRecognitionResult(DetectedActivity activity) {
        mActivity = activity;
    }

    public static boolean hasResult(Intent intent) {
        return intent.hasExtra(EXTRA);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA);
    }

    public DetectedActivity getMostProbableActivity() {
        return mActivity;
    }
}
