/*
 * Sends screen views and events to Google Analytics through a single tracker stored under
 * APPLICATION. init must run first: it creates the tracker from the app_tracker XML config and
 * fills a table that maps fragment class names to screen names. Until then, track logs a warning
 * and drops every hit. fragmentStart reports a screen view, and the event helpers send an action
 * with an optional category and label. activityStart and activityStop call GoogleAnalytics
 * directly and do not use the tracker map.
 */
package com.renmenix.findery.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.renmenix.findery.R;

import java.util.Map;

import timber.log.Timber;

public class Tracking {
    /**
     * Process-wide static state filled by init; while TRACKERS is empty, nothing is sent.
     */
    private static final Map<Trackers, Tracker> TRACKERS = Maps.newConcurrentMap();
    private static final Map<String, String> FRAGMENTS = Maps.newConcurrentMap();

    private static void track(Trackers tracker, Function<Tracker, Void> func) {
        // An unregistered tracker logs a warning instead of throwing, so tracking calls made
        // before init are harmless.
        if (TRACKERS.containsKey(tracker)) {
            func.apply(TRACKERS.get(tracker));
        } else {
            Timber.w("no tracker: " + tracker);
        }
    }

    public static void init(Context ctx) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);
        Tracker tr = ga.newTracker(R.xml.app_tracker);

        // Calling init again replaces the tracker and re-puts the same screen names.
        TRACKERS.put(Trackers.APPLICATION, tr);

        FRAGMENTS.put("com.renmenix.findery.fragments.sections.DiscoverFragment", "Discover");
        // HomeFragment and DiscoverFragment both report as the "Discover" screen.
        FRAGMENTS.put("com.renmenix.findery.fragments.sections.HomeFragment", "Discover");
        FRAGMENTS.put("com.renmenix.findery.fragments.sections.MapFragment", "MapWithNoteScrollView");
        FRAGMENTS.put("com.renmenix.findery.fragments.sections.HelpFragment", "Help");
        FRAGMENTS.put("com.renmenix.findery.fragments.sections.SettingsFragment", "Settings");
        FRAGMENTS.put("com.renmenix.findery.fragments.activity.FollowingFragment", "ActivityFollowing");
        FRAGMENTS.put("com.renmenix.findery.fragments.activity.YouFragment", "ActivityYou");
        FRAGMENTS.put("com.renmenix.findery.fragments.activity.RecentFragment", "ActivityRecent");
        FRAGMENTS.put("com.renmenix.findery.fragments.privatenotes.ReceivedFragment", "PrivateNotesReceived");
        FRAGMENTS.put("com.renmenix.findery.fragments.privatenotes.SentFragment", "PrivateNotesSent");
        FRAGMENTS.put("com.renmenix.findery.fragments.privatenotes.ToMyselfFragment", "PrivateNotesMyself");
        FRAGMENTS.put("com.renmenix.findery.fragments.SignInFragment", "SignIn");
        FRAGMENTS.put("com.renmenix.findery.fragments.sections.AuthorProfileFragment", "MeTab");
    }

    public static void activityStart(Activity activity) {
        // Meant to be paired with activityStop for the same activity.
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void activityStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    public static void fragmentStart(final Fragment fragment) {
        track(Trackers.APPLICATION, new Function<Tracker, Void>() {
            @Override
            public Void apply(Tracker tr) {
                String screenName = fragment.getClass().getCanonicalName();
                // A fragment missing from the table reports its full canonical class name as the
                // screen name.
                if (FRAGMENTS.containsKey(screenName)) {
                    screenName = FRAGMENTS.get(screenName);
                }
                tr.setScreenName(screenName);
                tr.send(new HitBuilders.ScreenViewBuilder().build());
                return null;
            }
        });
    }

    private static void event(final String action, final String category, final String label) {
        track(Trackers.APPLICATION, new Function<Tracker, Void>() {
            @Override
            public Void apply(Tracker tr) {
                HitBuilders.EventBuilder bldr = new HitBuilders.EventBuilder();
                bldr.setAction(action);
                // A null category or label is simply left unset, so simpleEvent sends only the
                // action.
                if (category != null) {
                    bldr.setCategory(category);
                }
                if (label != null) {
                    bldr.setLabel(label);
                }
                tr.send(bldr.build());
                return null;
            }
        });
    }

    public static void simpleEvent(String action) {
        event(action, null, null);
    }

    public static void categoryEvent(String action, String category) {
        event(action, category, null);
    }

    public static void objectCategoryEvent(String action, String category, long apiId) {
        // Example: objectCategoryEvent("favorite", "note", 42) sends the label "note-42".
        event(action, category, String.format("%s-%s", category, apiId));
    }
    public static void objectCategoryEventDestination(String destinationName, long destinationId) {
        // Always sends action select-destination with category far; for example, name "Lisbon" and
        // id 12 give the label "Lisbon (12)".
        event(com.renmenix.findery.analytics.Tracking.Action.SELECT_DESTINATION, com.renmenix.findery.analytics.Tracking.Category.FAR, String.format("%s (%s)", destinationName, destinationId));
    }

    /**
     * Action values are passed as the event action, and Category values as the event category.
     */
    public interface Action {
        String SIGNUP = "signup";
        String SIGNUP_START = "signup_start";
        String SIGNUP_END = "signup_end";
        String GOOGLE_SIGNUP = "google_signup";
        String GOOGLE_SIGNUP_START = "google_signup_start";
        String GOOGLE_SIGNUP_END = "google_signup_end";
        String FACEBOOK_SIGNUP = "facebook_signup";
        String FACEBOOK_SIGNUP_START = "facebook_signup_start";
        String FACEBOOK_SIGNUP_END = "facebook_signup_end";
        String NOTIFICATION = "notification";
        String CREATE = "create";
        String FAVORITE = "favorite";
        String NO_NOTES_NEARBY = "no-notes-near-location";
        String NO_NOTEMAPS_NEARBY = "no-notemaps-near-location";
        String FOLLOW = "follow";
        String SIGNIN = "signin";
        String SIGNOUT = "signout";
        String APP_OPEN = "app-open";
        String VIEW = "view";
        String SELECT_DESTINATION = "select-destination";
    }

    public interface Category {
        String DISCOVERY = "discovery";
        String PLACE = "place";
        String NOTE = "note";
        String NOTEMAP = "notemap";
        String FAR = "far";
        String COMMENT = "comment";
        String FEEDBACK = "feedback";
        String USER = "user";
        String NEWS = "news";
        String ABOUT_FINDERY = "about_findery";
        String FAQ = "FAQ";
    }

    /**
     * APPLICATION is the only key, and init registers it.
     */
    public enum Trackers {
        APPLICATION
    }
}
