/*
 * Holds string constants that name events and the keys for values sent with them, grouped by
 * feature: general results, location, accounts, social sign-in, suggestions, motion, weather,
 * authors and news. Every value is a fixed dotted string under the com.renmenix.findery prefix,
 * and the class has no state or methods. A sender and a reader only agree when both use the same
 * constant, because the strings are compared as exact text. All values are literals except one
 * key, which is built from an event name.
 */
package com.renmenix.findery.service;

public class Events {

    // general events
    public static final String EVENT_NEXT_COMPLETED = "com.renmenix.findery.event.next.COMPLETED";

    /**
     * Built by concatenation, so its value is com.renmenix.findery.event.next.COMPLETED.ID.
     * Because both parts are compile-time constants the result is one constant, and renaming the
     * event string changes this key with it.
     */
    public static final String EXTRA_NEXT_COMPLETED_ID = EVENT_NEXT_COMPLETED + ".ID";

    /**
     * These three names sit directly under the event segment with no feature segment, unlike the
     * grouped names further down.
     */
    public static final String EVENT_CONNECTION_ERROR = "com.renmenix.findery.event.CONNECTION_ERROR";
    public static final String EVENT_CONNECTION_SUCCESS = "com.renmenix.findery.event.CONNECTION_SUCCESS";
    public static final String EVENT_THROTTLED = "com.renmenix.findery.event.THROTTLED";

    // general tasks
    public static final String EXTRA_ERROR_MESSAGE = "com.renmenix.findery.extra.general.ERROR_MESSAGE";
    /**
     * The error keys end under extra.general, while the success keys below add a SUCCESS segment,
     * so they do not share one prefix.
     */
    public static final String EXTRA_ERROR_CODE = "com.renmenix.findery.extra.general.ERROR_CODE";

    public static final String EXTRA_SUCCESS_MESSAGE = "com.renmenix.findery.extra.general.SUCCESS.MESSAGE";
    public static final String EXTRA_SUCCESS_ID = "com.renmenix.findery.extra.general.SUCCESS.ID";
    public static final String EXTRA_GENERAL_ERRORS = "com.renmenix.findery.extra.general.ERRORS";
    public static final String EXTRA_GENERAL_RESULTCODE = "com.renmenix.findery.extra.general.RESULTCODE";
    public static final String EXTRA_GENERAL_LOCATION = "com.renmenix.findery.extra.general.LOCATION";
    public static final String EXTRA_GENERAL_LATITUDE = "com.renmenix.findery.extra.general.LATITUDE";
    public static final String EXTRA_GENERAL_LONGITUDE = "com.renmenix.findery.extra.general.LONGITUDE";

    // location
    public static final String EVENT_LOCATION_FAILED = "com.renmenix.findery.event.location.FAILED";
    public static final String EVENT_LOCATION_DISCONNECTED = "com.renmenix.findery.event.location.DISCONNECTED";
    /**
     * The value ends in location.CONNECTED, not UPDATED. Anything that matches this event by
     * literal text must use that value, so refer to the constant rather than retyping it.
     */
    public static final String EVENT_LOCATION_UPDATED = "com.renmenix.findery.event.location.CONNECTED";
    public static final String EVENT_LOCATION_UNAVAILABLE = "com.renmenix.findery.event.location.UNAVAILABLE";
    public static final String EVENT_LOCATION_ADDRESS = "com.renmenix.findery.event.location.ADDRESS";

    public static final String EXTRA_LOCATION_FAILED_RESOLUTION = "com.renmenix.findery.extra.location.FAILED_RESOLUTION";
    public static final String EXTRA_LOCATION_ADDRESS_REQUEST_ID = "com.renmenix.findery.extra.location.ADDRESS_REQUEST_ID";
    public static final String EXTRA_LOCATION_ADDRESS_ADDRESS = "com.renmenix.findery.extra.location.ADDRESS_ADDRESS";

    // authentication
    public static final String EVENT_USER_SIGN_UP_FAILED = "com.renmenix.findery.event.USER_SIGN_UP_FAILED";
    public static final String EVENT_USER_SIGN_IN_FAILED = "com.renmenix.findery.event.USER_SIGN_IN_FAILED";

    // account
    public static final String EVENT_USER_CHANGE_STARTED = "com.renmenix.findery.event.account.USER_CHANGE_STARTED";
    public static final String EVENT_USER_CHANGED = "com.renmenix.findery.event.account.USER_CHANGED";
    /**
     * Unlike its neighbours this value has no account segment, so a match on the event.account
     * prefix does not include it; the same holds for the update-failed name below.
     */
    public static final String EVENT_USER_EMAIL_CHANGED = "com.renmenix.findery.event.USER_EMAIL_CHANGED";
    public static final String EVENT_USER_DELETED = "com.renmenix.findery.event.account.USER_DELETED";
    public static final String EVENT_USER_PROFILE_UPDATED = "com.renmenix.findery.event.account.USER_PROFILE_UPDATED";
    /**
     * Dots separate USER, UPDATE and FAILED here, where the other names join words with
     * underscores.
     */
    public static final String EVENT_USER_UPDATE_FAILED = "com.renmenix.findery.event.USER.UPDATE.FAILED";

    /**
     * These three keys live under the event segment rather than extra. They are still only keys,
     * and they stay distinct from the event names because of their final segments.
     */
    public static final String EXTRA_USER_DELETED_USERNAME = "com.renmenix.findery.event.USER_DELETED.USERNAME";
    public static final String EXTRA_USER_CHANGED_API_ID = "com.renmenix.findery.event.USER_CHANGED.API_ID";
    public static final String EXTRA_USER_CHANGED_ACCOUNT = "com.renmenix.findery.event.USER_CHANGED.ACCOUNT";

    // featured users
    public static final String EXTRA_FEATURED_USERS = "com.renmenix.findery.extra.FEATURED_USERS";
    public static final String EVENT_FEATURED_USERS = "com.renmenix.findery.event.FEATURED_USERS";

    // search users
    public static final String EXTRA_SEARCH_USERS = "com.renmenix.findery.extra.SEARCH_USERS";
    public static final String EVENT_SEARCH_USERS = "com.renmenix.findery.event.SEARCH_USERS";

    // social auth (check)
    public static final String EVENT_CHECK_FACEBOOK_NO_SUCH_USER = "com.renmenix.findery.event.AUTH_FACEBOOK_NO_SUCH_USER";
    public static final String EVENT_CHECK_FACEBOOK_SUCCESS = "com.renmenix.findery.event.AUTH_FACEBOOK_SUCCESS";
    public static final String EVENT_CHECK_FACEBOOK_FAILED = "com.renmenix.findery.event.AUTH_FACEBOOK_FAILED";

    /**
     * The Google names mirror the Facebook ones above, one-for-one in the no-user, success and
     * failed cases, and differ only in the provider word.
     */
    public static final String EVENT_CHECK_GOOGLE_NO_SUCH_USER = "com.renmenix.findery.event.AUTH_GOOGLE_NO_SUCH_USER";
    public static final String EVENT_CHECK_GOOGLE_SUCCESS = "com.renmenix.findery.event.AUTH_GOOGLE_SUCCESS";
    public static final String EVENT_CHECK_GOOGLE_FAILED = "com.renmenix.findery.event.AUTH_GOOGLE_FAILED";

    // social apis
    public static final String EXTRA_SOCIAL_FRIENDS = "com.renmenix.findery.extra.FACEBOOK_FRIENDS";
    /**
     * The value still reads FACEBOOK_FRIENDS although the name is generic; matching is by value,
     * so the text must stay as it is for existing senders and readers to agree.
     */
    public static final String EVENT_SOCIAL_FRIENDS = "com.renmenix.findery.event.FACEBOOK_FRIENDS";

    public static final String EXTRA_SOCIAL_ACCOUNTS = "com.renmenix.findery.extra.SOCIAL_ACCOUNTS";
    public static final String EVENT_SOCIAL_ACCOUNTS = "com.renmenix.findery.event.SOCIAL_ACCOUNTS";

    // addressbook
    public static final String EXTRA_ADDRESSBOOK_FRIENDS = "com.renmenix.findery.extra.ADDRESSBOOK_FRIENDS";
    public static final String EVENT_ADDRESSBOOK_FRIENDS = "com.renmenix.findery.event.ADDRESSBOOK_FRIENDS";

    // suggestions
    public static final String EXTRA_SUGGESTED_TAGS = "com.renmenix.findery.extra.SUGGESTED_TAGS";
    public static final String EVENT_SUGGESTED_TAGS = "com.renmenix.findery.event.SUGGESTED_TAGS";

    public static final String EXTRA_SUGGESTED_RECIPIENTS = "com.renmenix.findery.extra.SUGGESTED_RECIPIENTS";
    public static final String EVENT_SUGGESTED_RECIPIENTS = "com.renmenix.findery.event.SUGGESTED_RECIPIENTS";

    public static final String EXTRA_SUGGESTED_VENUES = "com.renmenix.findery.extra.SUGGESTED_VENUES";
    public static final String EVENT_SUGGESTED_VENUES = "com.renmenix.findery.event.SUGGESTED_VENUES";

    /**
     * Both values in this pair end with a trailing space, which is part of the string. A
     * comparison against a retyped literal without the space would not match.
     */
    public static final String EXTRA_SUGGESTED_NOTEMAPS = "com.renmenix.findery.extra.SUGGESTED_NOTEMAPS ";
    public static final String EVENT_SUGGESTED_NOTEMAPS = "com.renmenix.findery.event.SUGGESTED_NOTEMAPS ";

    // notemaps
    public static final String EXTRA_ADD_UPDATE_NOTEMAP = "com.renmenix.findery.extra.ADD_UPDATE_NOTEMAP";
    public static final String EVENT_ADD_UPDATE_NOTEMAP_FAILED = "com.renmenix.findery.event.ADD_UPDATE_NOTEMAP_FAILED";
    /**
     * The failed event and the success event share the ADD_UPDATE_NOTEMAP stem, and the single
     * extra key above serves as the value key for this pair.
     */
    public static final String EVENT_ADD_UPDATE_NOTEMAP = "com.renmenix.findery.event.ADD_UPDATE_NOTEMAP";

    // motion
    public static final String EXTRA_USER_IN_MOTION_TYPE = "com.renmenix.findery.extra.USER_IN_MOTION.TYPE";
    public static final String EXTRA_USER_IN_MOTION_CONFIDENCE = "com.renmenix.findery.extra.USER_IN_MOTION.CONFIDENCE";
    /**
     * The three motion keys share the USER_IN_MOTION segment with the event name below, and differ
     * only by TYPE, CONFIDENCE and NAME.
     */
    public static final String EXTRA_USER_IN_MOTION_NAME = "com.renmenix.findery.extra.USER_IN_MOTION.NAME";

    public static final String EVENT_USER_IN_MOTION = "com.renmenix.findery.event.USER_IN_MOTION";

    // password reset
    public static final String EVENT_PASSWORD_RESET_SUCCESS = "com.renmenix.findery.event.PASSWORD_RESET_SUCCESS";
    public static final String EVENT_PASSWORD_RESET_FAILED = "com.renmenix.findery.event.PASSWORD_RESET_FAILED";

    // name a new place
    public static final String EXTRA_NAME_PLACE = "com.renmenix.findery.extra.NAME_PLACE";
    public static final String EVENT_NAME_PLACE = "com.renmenix.findery.event.NAME_PLACE";
    /**
     * The error event repeats the NAME_PLACE stem, so code that tests only whether a string starts
     * with the success name would also accept the error name.
     */
    public static final String EVENT_NAME_PLACE_ERROR = "com.renmenix.findery.event.NAME_PLACE_ERROR";

    // translate note
    public static final String EVENT_TRANSLATE_NOTE = "com.renmenix.findery.event.TRANSLATE_NOTE";
    public static final String EVENT_TRANSLATE_NOTE_ERROR = "com.renmenix.findery.event.TRANSLATE_NOTE_ERROR";
    /**
     * The translate keys carry an id, a title and a message as separate keys, all under the extra
     * segment.
     */
    public static final String EXTRA_TRANSLATE_NOTE_ID = "com.renmenix.findery.extra.TRANSLATE_NOTE_ID";

    public static final String EXTRA_TRANSLATE_NOTE_TITLE = "com.renmenix.findery.extra.TRANSLATE_NOTE_TITLE";
    public static final String EXTRA_TRANSLATE_NOTE_MESSAGE = "com.renmenix.findery.extra.TRANSLATE_NOTE_MESSAGE";


    // byusername
    public static final String EVENT_BY_USERNAME = "com.renmenix.findery.event.BY_USERNAME";

    public static final String EXTRA_BY_USERNAME_ID = "com.renmenix.findery.extra.BY_USERNAME_ID";
    /**
     * The id and type keys share the BY_USERNAME stem with the event name.
     */
    public static final String EXTRA_BY_USERNAME_TYPE = "com.renmenix.findery.extra.BY_USERNAME_TYPE";

    // weather
    public static final String EVENT_WEATHER_UPDATED = "com.renmenix.findery.event.weather.UPDATED";

    /**
     * Unlike most keys, the weather keys sit under the event.weather segment, the same as the
     * update event. They stay distinct only through their last segment.
     */
    public static final String EXTRA_WEATHER_REQUEST_ID = "com.renmenix.findery.event.weather.REQUEST_ID";
    public static final String EXTRA_WEATHER_TEMPERATURE = "com.renmenix.findery.event.weather.TEMPERATURE";
    public static final String EXTRA_WEATHER_LOCAL_TIME = "com.renmenix.findery.event.weather.LOCAL_TIME";
    public static final String EXTRA_WEATHER_ICON = "com.renmenix.findery.event.weather.ICON";
    public static final String EXTRA_WEATHER_SUMMARY = "com.renmenix.findery.event.weather.SUMMARY";
    public static final String EXTRA_WEATHER_TIMEZONE_OFFSET = "com.renmenix.findery.event.weather.TIMEZONE_OFFSET";
    public static final String EXTRA_WEATHER_TIMEZONE_NAME = "com.renmenix.findery.event.weather.TIMEZONE_NAME";
    public static final String EXTRA_WEATHER_UNITS = "com.renmenix.findery.event.weather.UNITS";

    // authors
    public static final String EVENT_AUTHOR_INFO_API_ID = "com.renmenix.findery.event.author_info.API_ID";
    /**
     * This key and the event name above end alike in author_info.API_ID and differ only in the
     * event versus extra segment.
     */
    public static final String EXTRA_AUTHOR_INFO_API_ID = "com.renmenix.findery.extra.author_info.API_ID";

    /**
     * This name uses an author segment, not the author_info segment of the pair above.
     */
    public static final String EVENT_AUTHOR_INVALID_USERNAME = "com.renmenix.findery.event.author.INVALID_USERNAME";

    // recent news
    public static final String EVENT_RECENT_NEWS_REFRESH_COMPLETED = "com.renmenix.findery.event.RECENT_NEWS_REFRESH_COMPLETED";
}
