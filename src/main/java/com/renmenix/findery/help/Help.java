/*
 * Gives static entry points to the help features. init installs the Helpshift SDK with the app's
 * key, domain and app id, and is meant to be called once with the application before faq or
 * feedback open Helpshift screens. Each entry point first records a view event in tracking, then
 * opens its screen.
 */
package com.renmenix.findery.help;

import android.app.Activity;
import android.app.Application;

import com.helpshift.Helpshift;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.ui.Interactions;

/**
 * Help desk: FAQs and feedback through Helpshift, and the about page.
 */
public class Help {
    private static final String HELPSHIFT_API_KEY = "findery-helpshift-api-key";
    private static final String HELPSHIFT_DOMAIN = "findery.helpshift.com";
    private static final String HELPSHIFT_APP_ID = "findery_platform_android";
    private static final String ABOUT_URL = "https://findery.com/about";

    public static void init(Application application) {
        Helpshift.install(application, HELPSHIFT_API_KEY, HELPSHIFT_DOMAIN, HELPSHIFT_APP_ID);
    }

    public static void faq(Activity activity) {
        Tracking.categoryEvent(Tracking.Action.VIEW, Tracking.Category.FAQ);
        Helpshift.showFAQs(activity);
    }

    public static void feedback(Activity activity) {
        Tracking.categoryEvent(Tracking.Action.VIEW, Tracking.Category.FEEDBACK);
        Helpshift.showConversation(activity);
    }

    /**
     * The about page opens in a browser through Interactions, not through Helpshift.
     */
    public static void about(Activity activity) {
        Tracking.categoryEvent(Tracking.Action.VIEW, Tracking.Category.ABOUT_FINDERY);
        Interactions.startBrowser(activity, ABOUT_URL);
    }
}
