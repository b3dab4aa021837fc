// Stands in for Google Analytics: records what it is given to the log.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        // A new object on every call here, where the library returns one shared instance.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        Log.i("Analytics", "start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i("Analytics", "stop " + activity.getClass().getSimpleName());
    }
}
