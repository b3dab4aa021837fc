// Stands in for Crashlytics: records to the log (android.util.Log, since Timber's error tree calls back here).
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setString(String key, String value) {
        Log.i("Crashlytics", key + "=" + value);
    }

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }

    public static void logException(Throwable t) {
        Log.w("Crashlytics", t);
    }
}
