/*
 * Holds the keys and codes that activities share when they start one another. These are namespaced
 * Intent extra names, request and result codes for startActivityForResult, a broadcast action,
 * navigation section and subsection names, and a list or map display mode. Sender and receiver
 * must use the same constant, because an extra read under a different key string comes back absent
 * instead of failing.
 */
package com.renmenix.findery.activities;

public class ActivityConstants {

    /**
     * Chooses whether content is shown as a list or on a map. Enum values are Serializable, so a
     * value can travel inside an Intent.
     */
    public enum ContentMode {
        LIST, MAP
    }

    // Intent extras
    public static final String EXTRA_API_ID = "com.renmenix.findery.activities.extras.API_ID";
    public static final String EXTRA_API_IDS = "com.renmenix.findery.activities.extras.API_IDS";
    public static final String EXTRA_TOKEN = "com.renmenix.finder.activities.extras.TOKEN";
    public static final String EXTRA_NOTES = "com.renmenix.findery.activities.extras.NOTES";
    public static final String EXTRA_NEXT_ID = "com.renmenix.findery.activities.extras.NEXT_ID";
    public static final String EXTRA_TITLE = "com.renmenix.findery.activities.extras.TITLE";
    public static final String EXTRA_USER_NAME = "com.renmenix.findery.activities.extras.USER_NAME";
    public static final String EXTRA_LOCATION_LATLNG = "com.renmenix.findery.activities.extras.LOCATION";
    public static final String EXTRA_ADDRESS = "com.renmenix.findery.activities.extras.ADDRESS";
    public static final String EXTRA_CONNECTED = "com.renmenix.findery.activities.extras.CONNECTED";
    public static final String EXTRA_QUERY = "com.renmenix.findery.activities.extras.QUERY";
    public static final String EXTRA_COMMENT = "com.renmenix.findery.activities.extras.COMMENT";
    public static final String EXTRA_SEARCH_STRING = "com.renmenix.findery.activities.extras.SEARCH.string";
    public static final String EXTRA_EMAIL = "com.renmenix.findery.activities.extras.EMAIL";
    public static final String EXTRA_CONTENT_URI = "com.renmenix.findery.activities.extras.CONTENT_URI";
    public static final String EXTRA_CONTENT_MODE = "com.renmenix.findery.activities.extras.CONTENT_MODE";
    public static final String EXTRA_CONTENT_SYNC_TYPE_NEXT = "com.renmenix.findery.activities.extras.CONTENT_SYNC_TYPE_NEXT";
    public static final String EXTRA_NOTEMAP_APIID = "com.renmenix.findery.activities.extras.NOTEMAP_APIID";
    public static final String EXTRA_NOTEMAP_TITLE = "com.renmenix.findery.activities.extras.NOTEMAP_TITLE";
    public static final String EXTRA_TYPE = "com.renmenix.findery.activities.extras.TYPE";

    /**
     * The navigation section the user was in when he started the activity.
     */
    public static final String EXTRA_MAIN_SECTION = "com.renmenix.findery.activities.extras.MAIN_SECTION";

    /**
     * The navigation subsection the user was in when he started the activity (e.g. FOLLOWING).
     */
    public static final String EXTRA_SUB_SECTION = "com.renmenix.findery.activities.extras.SUB_SECTION";

    public static final String EXTRA_DETAILS_SHOW_MAP = "com.renmenix.findery.activities.extras.DETAILS_SHOW_MAP";

    public static final String EXTRA_IS_PRIVATE_NOTE = "com.renmenix.findery.activities.extras.IS_PRIVATE_NOTE";
    public static final String EXTRA_CONTENT_AUTHOR_ID = "com.renmenix.findery.activities.extras.CONTENT_AUTHOR_ID";
    public static final String EXTRA_SOCIAL_ACCOUNT_NAME = "com.renmenix.findery.activities.extras.SOCIAL_ACCOUNT_NAME";

    // Request codes
    public static final int REQUEST_CODE_EDIT_PROFILE = 5001;
    public static final int REQUEST_CODE_LOADING = 5002;
    public static final int REQUEST_CODE_FACEBOOK_ACCOUNT_ALREADY_EXISTS = 5003;
    public static final int REQUEST_CODE_FACEBOOK_NO_SUCH_ACCOUNT = 5004;
    public static final int REQUEST_CODE_NO_FACEBOOK_EMAIL = 5005;
    public static final int REQUEST_CODE_GOOGLE_ACCOUNT_ALREADY_EXISTS = 5006;
    public static final int REQUEST_CODE_GOOGLE_NO_SUCH_ACCOUNT = 5007;
    public static final int REQUEST_CODE_ADD_NOTE = 5008;
    /**
     * This value lies outside the 5001–5009 block but still fits in 16 bits.
     */
    public static final int REQUEST_CODE_FACEBOOK = 64206;



    // Result codes
    public static final int RESULT_CODE_DISCARD = 5009;

    // Actions
    public static final String ACTION_RESULT = "com.twbkco.findery.activities.actions.RESULT";

    // Sections
    public static final String SECTION_DISCOVER = "discover";
    public static final String SECTION_MAP = "map";
    public static final String SECTION_ACTIVITY = "activity";
    public static final String SECTION_PROFILE = "profile";
    public static final String SECTION_SETTINGS = "settings";
    public static final String SECTION_HELP = "help";

    // Sub-sections
    public static final String SUBSECTION_ACTIVITY_YOU = "activity_you";
    public static final String SUBSECTION_ACTIVITY_FOLLOWING = "activity_following";
    public static final String SUBSECTION_ACTIVITY_RECENT = "activity_recent";

    // URLs
    public static final String APP_STORE_URL = "https://play.google.com/store/apps/details?id=com.renmenix.findery";

}
