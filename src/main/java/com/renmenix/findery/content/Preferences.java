/*
 * Static helpers over two preference stores: the private file named by PREFS holds the API base
 * URL, sync period, last map position and zoom, and the welcome flag, while the default shared
 * preferences hold the bump setting, the rate-dialog counters and the last seen app version. Each
 * getter falls back to a fixed default when its key is absent, and setters write with apply. The
 * rate-dialog logic keeps two capped counters that callers increment and then test. loadProperties
 * reads a .properties file from the app's assets.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import timber.log.Timber;

public class Preferences {

    /**
     * Shared preferences file key
     */
    private static final String PREFS = "findery";

    /**
     * Sync period key for shared preferences
     */
    private static final String KEY_SYNC_PERIOD_IN_MINUTES =
            "preferences.findery.api.SYNC_PERIOD_IN_MINUTES";

    /**
     * Base API URL key for shared preferences
     */
    private static final String KEY_API_BASE_URL = "preferences.findery.api.BASE_URL";

    /**
     * Latitude where the user left the map
     */
    private static final String KEY_LAST_LOCATION_IN_MAP_LATITUDE = "preferences.findery.map.last_location_latitude";

    /**
     * Longitude where the user left the map
     */
    private static final String KEY_LAST_LOCATION_IN_MAP_LONGITUDE = "preferences.findery.map.last_location_longitude";

    /**
     * Last known zoom level
     */
    private static final String KEY_MAP_ZOOM_LEVEL = "preferences.findery.map.zoom_level";

    /**
     * Sync period default will be an hour.
     */
    private static final long DEFAULT_SYNC_PERIOD_IN_MINUTES = 60;

    /**
     * Default map zoomm level
     */
    private static final float DEFAULT_MAP_ZOOM_LEVEL = 14;

    /**
     * Base API URL for staging.
     */
    private static final String STAGING_DEFAULT_API_BASE_URL =
            "http://staging.service.example/_api";

    /**
     * Base API URL for production.
     */
    private static final String PRODCTION_DEFAULT_API_BASE_URL =
            "https://api.service.example/";

    /**
     * Public keys are for callers to pass to the generic getters and setters; the rate-dialog and
     * version keys are also used directly below against the default preferences.
     */
    public static final String KEY_FIRST_TIME_LAUNCHED = "preferences.findery.discovery.first_time_launched";

    public static final String WALKTHROUGH_LAUNCHED = "preferences.findery.discovery.walkthrough_launched";

    public static final String KEY_LAUNCH_RATE_DIALOG = "preferences.findery.discovery.launch_rate_dialog";

    public static final String KEY_ACTION_RATE_DIALOG = "preferences.findery.discovery.action_rate_dialog";

    public static final String KEY_EVERY_OTHER_ACTION_RATE_DIALOG = "preferences.findery.discovery.every_other_action_rate_dialog";

    public static final String KEY_CURRENT_APP_VERSION = "preferences.findery.discovery.current_app_version";

    private static final String KEY_SHOW_WELCOME_MSG = "preferences.findery.discovery.show_welcome_msg";

    /**
     * Get the base URL of the Findery API.  This is stored in shared prefs.
     *
     * @param ctx Context
     *
     * @return Base URI
     */
    public static Uri getApiBaseUrl(Context ctx) {
        // The ternary compares two equal literals, so the production default is the one used
        // whenever no base URL has been stored.
        return Uri.parse(getStringPreference(ctx,
                KEY_API_BASE_URL,
                "productionServer".equals("productionServer") ? PRODCTION_DEFAULT_API_BASE_URL
                                                              : STAGING_DEFAULT_API_BASE_URL));
    }

    /**
     * Get the default sync period in minutes.
     *
     * @param ctx Context
     *
     * @return Default sync period
     */
    public static long getDefaultSyncPeriodInMinutes(Context ctx) {
        return getLongPreference(ctx, KEY_SYNC_PERIOD_IN_MINUTES, DEFAULT_SYNC_PERIOD_IN_MINUTES);
    }

    /**
     * Returns null unless both latitude and longitude have been stored. They are kept as strings
     * because SharedPreferences has no double type, and Double.toString in the setter round-trips
     * exactly through parseDouble.
     */
    public static LatLng getLastLocationLatLng(Context ctx) {
        LatLng rv = null;
        String latStr = getStringPreference(ctx, KEY_LAST_LOCATION_IN_MAP_LATITUDE, null);
        if (latStr != null) {
            String lngStr = getStringPreference(ctx, KEY_LAST_LOCATION_IN_MAP_LONGITUDE, null);
            if (lngStr != null) {
                rv = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lngStr));
            }
        }
        return rv;
    }

    /**
     * A null latLng is ignored and leaves the previous position stored. The two keys are written
     * by separate apply calls.
     */
    public static void setLastLocatinLatLng(Context ctx, LatLng latLng) {
        if (latLng != null) {
            setStringPreference(ctx, KEY_LAST_LOCATION_IN_MAP_LATITUDE, Double.toString(latLng.latitude));
            setStringPreference(ctx, KEY_LAST_LOCATION_IN_MAP_LONGITUDE, Double.toString(latLng.longitude));
        }
    }

    public static void setMapZoomLevel(Context ctx, float zoomLevel) {
        setFloatPreference(ctx, KEY_MAP_ZOOM_LEVEL, zoomLevel);
    }

    /**
     * Falls back to 14 until a zoom level has been saved; the boxed Float from getFloatPreference
     * is unboxed here and cannot be null because the default is a constant.
     */
    public static float getMapZoomLevel(Context ctx) {
        return getFloatPreference(ctx, KEY_MAP_ZOOM_LEVEL, DEFAULT_MAP_ZOOM_LEVEL);
    }

    /**
     * apply writes to disk in the background, but a read right after through the same
     * SharedPreferences already sees the new value.
     */
    private static void setFloatPreference(Context ctx, String key, float val) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putFloat(key, val).apply();
    }

    public static void setBooleanPreference(Context ctx, String key, boolean val) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, val).apply();
    }

    public static boolean getBooleanPreference(Context ctx, String key, boolean defaultVal) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.contains(key) ? prefs.getBoolean(key, defaultVal) : defaultVal;
    }

    private static Float getFloatPreference(Context ctx, String key, Float defaultVal) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.contains(key) ? Float.valueOf(prefs.getFloat(key, 0)) : defaultVal;
    }

    public static String getStringPreference(Context ctx, String key, String defaultVal) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Reads from the PREFS file, not from the default preferences used by the rate-dialog and
        // version methods.
        return prefs.getString(key, defaultVal);
    }

    public static void setStringPreference(Context ctx, String key, String val) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(key, val).apply();
    }

    private static long getLongPreference(Context ctx, String key, long defaultVal) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultVal);
    }

    public static Properties loadProperties(Context ctx, String baseName) {
        // Returns null when the asset cannot be opened or parsed, and the failure is only logged
        // as a warning. For baseName config the asset read is config.properties.
        Properties rv = null;
        try {
            InputStream is = ctx.getAssets().open(baseName + ".properties");
            Properties p = new Properties();
            p.load(is);
            rv = p;
        } catch (IOException ex) {
            Timber.w(String.format("failed to load asset properties (baseName=%s)",
                    baseName));
        }
        return rv;
    }

    public static boolean getShowWelcomeMsg(Context ctx) {
        return getBooleanPreference(ctx, KEY_SHOW_WELCOME_MSG, true);
    }

    public static void setShowWelcomeMsg(Context ctx, boolean show) {
        setBooleanPreference(ctx, KEY_SHOW_WELCOME_MSG, show);
    }

    public static boolean isBumpEnabled(Context ctx) {
        // Unlike the getters above, this reads the default shared preferences, and its default
        // comes from a boolean resource when the key has never been set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean defVal = ctx.getResources().getBoolean(R.bool.pref_default_bump_into_notes_by_people_follow);
        return prefs.getBoolean("bump_into_notes_by_people_follow", defVal);
    }

    public static boolean showRateDialogLaunch(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int launchCount = prefs.getInt(KEY_LAUNCH_RATE_DIALOG, 0);

        // True only when the counter is exactly 3. incrementRateDialogLaunch stops at 4, so after
        // the fourth increment this never fires again unless the counter is rewritten.
        if (launchCount == 3) {
            return true;
        }

        return false;
    }

    public static void incrementRateDialogLaunch(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int launchCount = prefs.getInt(KEY_LAUNCH_RATE_DIALOG, 0);
        // Counts from 0 up to 4 and then stops, keeping the stored value bounded;
        // disableRateDialog writes 4 to skip straight past the value that shows the dialog.
        if (launchCount < 4) {
            prefs.edit().putInt(KEY_LAUNCH_RATE_DIALOG, ++launchCount).apply();
        }
    }

    public static boolean showRateDialogAction(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int actionCount = prefs.getInt(KEY_EVERY_OTHER_ACTION_RATE_DIALOG, 0);

        // As the counter goes from 0 to 6, this is true on 1, 3 and 5 and false on 0, 2, 4 and 6,
        // so it fires at most three times.
        if ( (actionCount > 0 && actionCount < 6) && actionCount % 2 == 1) {
            return true;
        }

        return false;
    }

    public static void incrementRateDialogAction(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int actionCount = prefs.getInt(KEY_EVERY_OTHER_ACTION_RATE_DIALOG, 0);
        // Stops at 6, the first value past the last one that shows the dialog.
        if (actionCount < 6) {
            prefs.edit().putInt(KEY_EVERY_OTHER_ACTION_RATE_DIALOG, ++actionCount).apply();
        }
    }

    public static boolean getAppVersion(Context ctx) {
        boolean rv = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // When nothing is stored, the comparison uses 33. A versionCode above the stored or
            // fallback value returns true, and a NameNotFoundException leaves the result false.
            int currentKey = prefs.getInt(KEY_CURRENT_APP_VERSION, 33);
            if (pInfo.versionCode > currentKey) {
                rv = true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return rv;
    }

    /**
     * Storing the current versionCode makes getAppVersion return false until the installed
     * versionCode rises again; on NameNotFoundException nothing is written.
     */
    public static void updateAppVersionKey(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            int version = pInfo.versionCode;
            prefs.edit().putInt(KEY_CURRENT_APP_VERSION, version).apply();
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    public static void disableRateDialog(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Writes 4 to the launch counter and 6 to the action counter, each its cap.
        prefs.edit().putInt(KEY_LAUNCH_RATE_DIALOG, 4).apply();
        prefs.edit().putInt(KEY_ACTION_RATE_DIALOG, 4).apply();
        prefs.edit().putInt(KEY_EVERY_OTHER_ACTION_RATE_DIALOG, 6).apply();
    }

}
