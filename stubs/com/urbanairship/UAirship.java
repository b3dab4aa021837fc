// Stands in for Urban Airship's UAirship: takeOff keeps the app, its options and a push id (APID) made for the run.
package com.urbanairship;

import android.app.Application;

import java.util.UUID;

public class UAirship {
    private static UAirship sShared;

    private final Application mApplication;
    private final AirshipConfigOptions mOptions;
    private final String mApid = UUID.randomUUID().toString();

    private UAirship(Application application, AirshipConfigOptions options) {
        mApplication = application;
        mOptions = options;
    }

    /**
     * Each call replaces the shared instance, unlike Urban Airship, which ignores repeat takeOff
     * calls once flying.
     */
    public static void takeOff(Application application, AirshipConfigOptions options) {
        sShared = new UAirship(application, options);
    }

    public static UAirship shared() {
        return sShared;
    }

    public Application getApplicationContext() {
        return mApplication;
    }

    public String getApid() {
        return mApid;
    }
}
