// Stands in for Urban Airship's AirshipConfigOptions.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    /**
     * The context is ignored and no settings are read, unlike Urban Airship, which loads its
     * options from a properties file in the app's assets.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
