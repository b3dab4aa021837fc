/*
 * Sets up the whole process when the application is created. It loads six Avenir font assets into
 * public static Typeface fields, then starts crash reporting, help, image loading, push, the
 * current user, logging and attribution in a fixed order. The fonts stay null until onCreate runs,
 * and the platform runs Application.onCreate before any activity starts, so activities can read
 * them. Logging must be set up after crash reporting, because the tree planted here forwards error
 * logs to Crashlytics.
 */
package com.renmenix.findery;

import android.app.Application;
import android.graphics.Typeface;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.help.Help;
import com.renmenix.findery.utils.ImageUtils;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import io.fabric.sdk.android.Fabric;

import java.util.IllegalFormatException;

import timber.log.Timber;

public class FinderyApplication extends Application {

    /**
     * Shared typefaces, each assigned once in onCreate and read from other classes.
     * createFromAsset throws if its asset file is missing, so a renamed font file stops the
     * application from starting.
     */
    public static Typeface TYPEFACE_LIGHT_OBLIQUE;
    public static Typeface TYPEFACE_BLACK;
    public static Typeface TYPEFACE_ROMAN;
    public static Typeface TYPEFACE_BOOK;
    public static Typeface TYPEFACE_LIGHT;
    public static Typeface TYPEFACE_HEAVY;

    @Override
    public void onCreate() {

        super.onCreate();

        //Load Fonts
        TYPEFACE_LIGHT = Typeface.createFromAsset(getAssets(), "fonts/avenir_light.otf");
        TYPEFACE_LIGHT_OBLIQUE = Typeface.createFromAsset(getAssets(), "fonts/avenir_light_oblique.otf");
        TYPEFACE_BLACK = Typeface.createFromAsset(getAssets(), "fonts/avenir_black.otf");
        TYPEFACE_ROMAN = Typeface.createFromAsset(getAssets(), "fonts/avenir_roman.otf");
        TYPEFACE_BOOK = Typeface.createFromAsset(getAssets(), "fonts/avenir_book.otf");
        TYPEFACE_HEAVY = Typeface.createFromAsset(getAssets(), "fonts/avenir_heavy.otf");

        // Crashlytics is started before the other libraries. initTimber comes after it because
        // CrashReportingTree calls Crashlytics on every error log.
        initCrashlytics();
        initHelpShift();
        initImageLoader();
        initUrbanAirship();
        initCurrentUser();
        initTimber();
        initAdjust();
    }

    private void initCrashlytics() {

        // Fabric.with has to run before setString, which attaches the build type, branch and
        // commit hash to later crash reports as custom keys.
        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("buildType", BuildConfig.BUILD_TYPE);
        Crashlytics.setString("gitBranch", BuildConfig.GIT_BRANCH);
        Crashlytics.setString("gitSha", BuildConfig.GIT_SHA);
    }

    private void initHelpShift() {
        Help.init(this);
    }

    private void initUrbanAirship() {

        // Load airship configuration options
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);

        // Create and initialize the airship with the config
        UAirship.takeOff(this, options);
    }

    private void initImageLoader() {

        // UNIVERSAL IMAGE LOADER SETUP
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .threadPoolSize(3).memoryCacheSizePercentage(10)
                .memoryCacheExtraOptions(500, 500)
                .denyCacheImageMultipleSizesInMemory()
                .build();

        ImageLoader.getInstance().init(config);
        ImageUtils.init(getApplicationContext());
        // END - UNIVERSAL IMAGE LOADER SETUP
    }

    private void initCurrentUser() {
        CurrentUser.init(getApplicationContext());
    }

    private void initAdjust() {
        String appToken = getString(R.string.adjust_app_token);
        // DEBUG is false in this build, so the ternary selects the production environment. A debug
        // build would report to the sandbox environment instead.
        String environment = BuildConfig.DEBUG ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        Adjust.onCreate(config);
    }

    private void initTimber() {
        // This is the only tree planted here, so nothing is logged to logcat. Error calls are
        // forwarded to Crashlytics.
        Timber.plant(new CrashReportingTree());
    }

    /**
     * Only the two error-level methods are overridden. Calls at any other level get HollowTree's
     * own behavior.
     */
    private static class CrashReportingTree extends Timber.HollowTree {

        @Override
        public void e(String message, Object... args) {
            // String.format throws if the message has format specifiers that do not match args,
            // and a message containing a literal '%' fails the same way, so the raw message is
            // logged in that case.
            Crashlytics.log(safeFormat(message, args));
        }

        @Override
        public void e(Throwable t, String message, Object... args) {
            Crashlytics.log(safeFormat(message, args));
            // The formatted message is logged first and then the throwable, so the text shows in
            // the log that leads up to the recorded exception.
            Crashlytics.logException(t);
        }

        /**
         * With no args the message is returned unformatted, so '%' signs in it are never read as
         * specifiers. For example, e("loaded %d of %d", 3) throws MissingFormatArgumentException,
         * which is an IllegalFormatException, so "loaded %d of %d" is logged as is.
         */
        private static String safeFormat(String message, Object... args) {
            if (args == null || args.length == 0) {
                return message;
            }
            try {
                return String.format(message, args);
            } catch (IllegalFormatException ex) {
                return message;
            }
        }

    }

}
