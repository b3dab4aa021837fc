/*
 * Snapshots the user's email and phone notification switches from SharedPreferences into a
 * serializable object, one boolean per event type and channel.
 * StringEntityBuilder.makeUpdatePrefsEntity later turns each flag into a 1 or 0 JSON field.
 */
package com.renmenix.findery.api;

import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * API class to hold user options for emails/push notifications about events in the app
 */
public class PrefsUpdate implements Serializable {
    public boolean emailLeaves;
    public boolean emailMentions;
    public boolean emailComments;
    public boolean emailFollows;
    public boolean emailFavorites;
    public boolean phoneLeaves;
    public boolean phoneMentions;
    public boolean phoneComments;
    public boolean phoneFollows;
    public boolean phoneFavorites;

    /**
     * Reads each switch under its own snake_case key and defaults to true when the key is absent,
     * so a fresh install with no stored prefs yields all ten flags on, which the prefs entity
     * sends as ten 1 values.
     */
    public static PrefsUpdate make(SharedPreferences sharedPrefs) {
        PrefsUpdate prefsUpdate = new PrefsUpdate();
        prefsUpdate.emailLeaves = sharedPrefs.getBoolean("email_leaves", true);
        prefsUpdate.emailMentions = sharedPrefs.getBoolean("email_mentions", true);
        prefsUpdate.emailComments = sharedPrefs.getBoolean("email_comments", true);
        prefsUpdate.emailFollows = sharedPrefs.getBoolean("email_follows", true);
        prefsUpdate.emailFavorites = sharedPrefs.getBoolean("email_favorites", true);
        prefsUpdate.phoneLeaves = sharedPrefs.getBoolean("phone_leaves", true);
        prefsUpdate.phoneMentions = sharedPrefs.getBoolean("phone_mentions", true);
        prefsUpdate.phoneComments = sharedPrefs.getBoolean("phone_comments", true);
        prefsUpdate.phoneFollows = sharedPrefs.getBoolean("phone_follows", true);
        prefsUpdate.phoneFavorites = sharedPrefs.getBoolean("phone_favorites", true);
        return prefsUpdate;
    }
}
