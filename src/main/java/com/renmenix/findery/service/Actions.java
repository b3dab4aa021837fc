/*
 * Defines the shared string keys and integer codes used to name Intent actions, Intent extras and
 * Bundle arguments, so that code which builds an Intent and code which handles it can use the same
 * values. Most strings are formed by appending a dotted suffix to one private package prefix,
 * which keeps them in a single namespace; the rest are written out as full literals. Integer codes
 * pick which API resource a request targets, and a separate pair of codes picks the ordering for
 * the "all" listing. The class holds no state and has no methods; every member is a compile-time
 * constant.
 */
package com.renmenix.findery.service;

public class Actions {

    /**
     * Prefix joined to the suffix of most keys below. Both operands are constants, so each join is
     * folded at compile time; for example ACTION_API_ALL becomes this prefix followed by
     * ".action.API.ALL". Editing this value changes every key built from it at once.
     */
    private static final String PACKAGE = "com.renmenix.findery";
    /**
     * Lies outside the range 0 to 18 used by the TYPE_API codes, so it can mark "no type" without
     * matching any of them.
     */
    public static final int TYPE_UNKNOWN = -1;
    /**
     * These Bundle argument keys are full literals rather than joins with PACKAGE, so they keep
     * their values even if PACKAGE is edited; they sit under ".bundle.arg." and cannot equal any
     * action or extra key.
     */
    public static final String BUNDLE_ARG_TYPE = "com.renmenix.findery.bundle.arg.type";
    public static final String BUNDLE_ARG_DELETE = "com.renmenix.findery.bundle.arg.delete";
    public static final String BUNDLE_ARG_DELETE_ASSOCIATED = "com.renmenix.findery.bundle.arg.delete.associated";
    public static final String BUNDLE_ARG_RADIUS = "com.renmenix.findery.bundle.arg.radius";
    public static final String BUNDLE_ARG_TEXT = "com.renmenix.findery.bundle.arg.text";
    public static final String BUNDLE_ARG_TAG = "com.renmenix.findery.bundle.arg.tag";

    // ~~~ PLACE ACTIONS ~~~
    public static final String ACTION_NAME_PLACE = PACKAGE + ".action.NAME_PLACE";
    public static final String EXTRA_PLACE_NAME = PACKAGE + ".extras.PLACE_NAME";

    // ~~~ API ACTIONS ~~~
    public static final String ACTION_RESET_PASSWORD = PACKAGE + ".action.RESET_PASSWORD";
    public static final String EXTRA_RESET_PASSWORD_EMAIL = PACKAGE + ".extras.API.RESET_PASSWORD_EMAIL";

    // type api services
    public static final int TYPE_API_NOTEMAP = 0;
    public static final int TYPE_API_NOTE = 1;
    public static final int TYPE_API_BLOG_FEATURE = 2;
    public static final int TYPE_API_TAG = 3;
    public static final int TYPE_API_FINDER = 4;
    public static final int TYPE_API_COMMENT = 5;
    public static final int TYPE_API_WEATHER = 6;
    public static final int TYPE_API_NOTE_POINT = 7;
    public static final int TYPE_API_AUTHOR = 8;
    public static final int TYPE_API_FOLLOWERS = 9;
    public static final int TYPE_API_FOLLOWING = 10;
    public static final int TYPE_API_FAVORITES = 11;
    public static final int TYPE_API_PLACES = 12;
    public static final int TYPE_API_BLOCKS = 13;
    public static final int TYPE_API_INVITE = 14;
    public static final int TYPE_API_NOTE_FLAG = 15;
    public static final int TYPE_API_RECIPIENTS = 16;
    public static final int TYPE_API_FAVORITES_COMMENT = 17;
    public static final int TYPE_API_DESTINATIONS = 18;

    // order of API ALL endpoints
    public static final int ORDER_ALL = 0;
    /**
     * These ordering codes reuse the numbers 0 and 1, which are also TYPE_API_NOTEMAP and
     * TYPE_API_NOTE, so a bare int means nothing without the extra it was read from; the two sets
     * must not be mixed.
     */
    public static final int ORDER_NEWEST = 1;

    // actions
    public static final String ACTION_API_MAP_NOTES = PACKAGE + ".action.API.MAP_NOTES";
    /**
     * Each action value must stay distinct, since the action string alone tells one request from
     * another when actions are compared by equality. For example ACTION_API_DELETE ends in
     * ".action.API.DELETE" while ACTION_API_DELETE_ASSOCIATED adds ".ASSOCIATED", so a prefix or
     * startsWith test would match both.
     */
    public static final String ACTION_API_TAG_NOTES = PACKAGE + ".action.API.TAG_NOTES";
    public static final String ACTION_API_LOCATION = PACKAGE + ".action.API.LOCATION";
    public static final String ACTION_API_NOTABLE = PACKAGE + ".action.API.NOTABLE";
    public static final String ACTION_API_ALL = PACKAGE + ".action.API.ALL";
    public static final String ACTION_API_NEXT = PACKAGE + ".action.API.NEXT";
    public static final String ACTION_API_ASSOCIATED = PACKAGE + ".action.API.ASSOCIATED";
    public static final String ACTION_API_FOLLOWED = PACKAGE + ".action.API.FOLLOWED";
    public static final String ACTION_API_NEARBY = PACKAGE + ".action.API.NEARBY";
    public static final String ACTION_API_DELETE_ASSOCIATED = PACKAGE + ".action.API.DELETE.ASSOCIATED";
    public static final String ACTION_API_DELETE = PACKAGE + ".action.API.DELETE";
    public static final String ACTION_API_SEARCH = PACKAGE + ".action.API.SEARCH";
    public static final String ACTION_API_FULL = PACKAGE + ".action.API.FULL";
    public static final String ACTION_API_POST = PACKAGE + ".action.API.POST";
    public static final String ACTION_API_POST_ASSOCIATED = PACKAGE + ".action.API.POST.ASSOCIATED";
    public static final String ACTION_API_NEWS = PACKAGE + ".action.API.NEWS";
    public static final String ACTION_API_AUTHOR_INFO = PACKAGE + ".action.AUTHOR_INFO";

    /**
     * This group mixes spelled-out literals with joins on PACKAGE; the literal ones do not follow
     * an edit to PACKAGE, so their values must be kept in step by hand wherever they are matched.
     */
    public static final String ACTION_PROFILE_UPDATE = "om.renmenix.findery.action.PROFILE.UPDATE";
    public static final String ACTION_NOTE_UPDATE = "om.renmenix.findery.action.NOTE.UPDATE";
    public static final String ACTION_NOTEMAP_UPDATE = "om.renmenix.findery.action.NOTEMAP.UPDATE";
    public static final String ACTION_NOTE_TRANSLATE = PACKAGE + ".action.NOTE.TRANSLATE";
    public static final String ACTION_NOTE_UPDATE_NOTEMAPS = PACKAGE + ".action.NOTE.UPDATE.NOTEMAPS";
    public static final String ACTION_COMMENT_UPDATE = "om.renmenix.findery.action.COMMENT.UPDATE";
    public static final String ACTION_LOCATION_LOOKUP_ADDRESS = "om.renmenix.findery.action.LOCATION.LOOKUP_ADDRESS";
    public static final String ACTION_LOCATION_WEATHER = "om.renmenix.findery.action.LOCATION.WEATHER";
    public static final String ACTION_NOTEMAP_CREATE = "om.renmenix.findery.action.NOTEMAP.CREATE";

    public static final String ACTION_SUGGESTED_TAGS = PACKAGE + ".action.SUGGESTED.TAGS";
    public static final String ACTION_SUGGESTED_RECIPIENTS = PACKAGE + ".action.SUGGESTED.RECIPIENTS";
    public static final String ACTION_SUGGESTED_VENUES = PACKAGE + ".action.SUGGESTED.VENUES";
    public static final String ACTION_SUGGESTED_NOTEMAPS = PACKAGE + ".action.SUGGESTED.NOTEMAPS";
    public static final String ACTION_PREFS_UPDATE = PACKAGE + ".action.PREFS_UPDATE";
    public static final String ACTION_SEARCH_USERS = PACKAGE + ".action.SEARCH_USERS";

    // general extras
    public static final String EXTRA_API_GENERAL_API_ID = PACKAGE + ".extras.API.general.API_ID";
    /**
     * These three keys differ only in their last segment, so a value must be read back with
     * exactly the constant used to write it; the key decides nothing about the value's type, which
     * is set by whoever puts it into the Intent.
     */
    public static final String EXTRA_API_GENERAL_UPDATE_DATA = PACKAGE + ".extras.API.general.UPDATE_DATA";
    public static final String EXTRA_API_GENERAL_USER_UPDATE_DATA = PACKAGE + ".extras.API.general.USER_UPDATE_DATA";
    public static final String EXTRA_API_GENERAL_USER_PREFS_DATA = PACKAGE + ".extras.API.general.USER_PREFS_DATA";
    public static final String EXTRA_API_GENERAL_LIMIT = PACKAGE + ".extras.API.general.LIMIT";
    public static final String EXTRA_API_GENERAL_PATH_PREFIX = PACKAGE + ".extras.API.general.PATH_PREFIX";
    public static final String EXTRA_API_GENERAL_TYPE = PACKAGE + ".extras.API.general.TYPE";
    public static final String EXTRA_API_GENERAL_BUNDLE = PACKAGE + ".extras.API.general.BUNDLE";
    public static final String EXTRA_API_GENERAL_USER_NAME = PACKAGE + ".extras.API.general.USER_NAME";
    public static final String EXTRA_API_GENERAL_LAT_LNG = PACKAGE + ".extras.API.general.LAT_LNG";
    public static final String EXTRA_API_GENERAL_LOCATION = PACKAGE + ".extras.API.general.LOCATION";
    public static final String EXTRA_API_GENERAL_BOUNDS = PACKAGE + ".extras.API.general.BOUNDS";
    public static final String EXTRA_API_GENERAL_NEXT_ID = PACKAGE + ".extras.API.general.NEXT_ID";
    public static final String EXTRA_API_GENERAL_REQUEST_ID = PACKAGE + ".extras.API.general.REQUEST_ID";

    // when to get "all"
    public static final String EXTRA_API_ALL_ORDER = PACKAGE + ".extras.API.all.ORDER";

    // when to get "news"
    public static final String EXTRA_API_NEWS_CATEGORY = PACKAGE + ".extras.API.news.CATEGORY";

    // when to get "search"
    public static final String EXTRA_API_SEARCH_QUERY = PACKAGE + ".extras.API.search.QUERY";
    /**
     * This bounds key is a different string from EXTRA_API_GENERAL_BOUNDS, so a value put under
     * one is not found when reading the other.
     */
    public static final String EXTRA_API_SEARCH_BOUNDS = PACKAGE + ".extras.API.search.BOUNDS";
    public static final String EXTRA_API_SEARCH_WHO = PACKAGE + ".extras.API.search.WHO";

    // notemaps
    public static final String EXTRA_API_NOTEMAPS = PACKAGE + ".extras.API.notemaps";

    // notemap
    public static final String EXTRA_NOTEMAP_ID = PACKAGE + ".extras.API.notemap.ID";
    /**
     * The single-notemap keys live under ".extras.API.notemap." while EXTRA_API_NOTEMAPS is
     * ".extras.API.notemaps"; the two differ by one letter, and that letter alone keeps them
     * distinct.
     */
    public static final String EXTRA_NOTEMAP_TITLE = PACKAGE + ".extras.API.notemap.TITLE";
    public static final String EXTRA_NOTEMAP_DESCRIPTION = PACKAGE + ".extras.API.notemap.DESCRIPTION";

    // note specific extras
    public static final String EXTRA_API_NOTE = PACKAGE + ".extras.API.note";

    // comment specific extras
    public static final String EXTRA_API_COMMENT = PACKAGE + ".extras.API.comment";

    // associated extra
    public static final String EXTRA_API_ASSOCIATED_SUBTYPES = PACKAGE + ".extras.API.associated.SUBTYPES";

    // delete associated extra
    public static final String EXTRA_API_DELETE_ASSOCIATED_SUBTYPES = PACKAGE + ".extras.API.delete.associated.SUBTYPES";

    // post associated extra
    public static final String EXTRA_API_POST_ASSOCIATED_SUBTYPES = PACKAGE + ".extras.API.post.associated.SUBTYPES";

    // get suggested tags
    public static final String EXTRA_SUGGESTED_TERM = PACKAGE + ".extras.SUGGESTED_TAGS.TERM";

    // note found status
    public static final String EXTRA_API_NOTE_FOUND_STATUS = PACKAGE + ".extras.API.NOTE_FOUND.STATUS";

    // invite extras
    public static final String EXTRA_INVITE_EMAIL = PACKAGE + ".extras.API.invite.EMAIL";
    public static final String EXTRA_INVITE_MESSAGE = PACKAGE + ".extras.API.invite.MESSAGE";
    public static final String EXTRA_SIGNUP_FROM_LAUNCH = PACKAGE + ".extras.API.SIGNUP_FROM_LAUNCH";

    /**
     * These two literals spell out the same text PACKAGE would give, such as PACKAGE plus
     * ".action.LOCATION.CONNECT", so today they match the joined form but would not follow an edit
     * to PACKAGE.
     */
    public static final String ACTION_LOCATION_CONNECT = "com.renmenix.findery.action.LOCATION.CONNECT";
    public static final String ACTION_LOCATION_DISCONNECT = "com.renmenix.findery.action.LOCATION.DISCONNECT";

    // ~~~ AUTH ACTIONS ~~~
    // actions
    public static final String ACTION_AUTH_SIGN_IN = PACKAGE + ".action.AUTH.SIGN_IN";
    public static final String ACTION_AUTH_SIGN_UP = PACKAGE + ".action.AUTH.SIGN_UP";
    public static final String ACTION_AUTH_SIGN_OUT = PACKAGE + ".action.AUTH.SIGN_OUT";                 // sign out both local persistence and api
    public static final String ACTION_AUTH_API_SIGN_OUT = PACKAGE + ".action.AUTH.SIGN_OUT_API";        // only sign out api
    public static final String ACTION_AUTH_FACEBOOK = PACKAGE + ".action.AUTH.FACEBOOK";
    public static final String ACTION_AUTH_CHECK_FACEBOOK = PACKAGE + ".action.AUTH.CHECK_FACEBOOK";
    public static final String ACTION_AUTH_GOOGLE = PACKAGE + ".action.AUTH.GOOGLE";
    public static final String ACTION_AUTH_CHECK_GOOGLE = PACKAGE + ".action.AUTH.CHECK_GOOGLE";
    public static final String ACTION_AUTH_SYNC = PACKAGE + ".action.AUTH.SYNC";

    public static final String ACTION_CONNECT_SOCIAL_ACCOUNT = PACKAGE + ".action.CONNECT_SOCIAL_ACCOUNT";
    public static final String ACTION_DISCONNECT_SOCIAL_ACCOUNT = PACKAGE + ".action.DISCONNECT_SOCIAL_ACCOUNT";
    public static final String ACTION_GET_SOCIAL_ACCOUNTS = PACKAGE + ".action.GET_SOCIAL_ACCOUNTS";
    public static final String ACTION_GET_SOCIAL_FRIENDS = PACKAGE + ".action.GET_SOCIAL_FRIENDS";
    public static final String ACTION_GET_FRIENDS_ADDRESSBOOK = PACKAGE + ".action.GET_FRIENDS_ADDRESSBOOK";
    public static final String ACTION_FEATURED_USERS = PACKAGE + ".action.FEATURED_USERS";

    // extras
    public static final String EXTRA_AUTH_GENERAL_USER = PACKAGE + ".extras.AUTH.general.USER";
    public static final String EXTRA_AUTH_GENERAL_PASSWORD = PACKAGE + ".extras.AUTH.general.PASSWORD";
    public static final String EXTRA_AUTH_SYNC_ACCOUNTS = PACKAGE + ".extras.AUTH.sync.ACCOUNTS";
    public static final String EXTRA_SIGN_IN_SERVICE = PACKAGE + ".extras.AUTH.sign_in.SERVICE";

    public static final String EXTRA_FACEBOOK_ID = PACKAGE + ".extras.AUTH.facebook.ID";
    public static final String EXTRA_FACEBOOK_EMAIL = PACKAGE + ".extras.AUTH.facebook.EMAIL";
    public static final String EXTRA_FACEBOOK_TOKEN = PACKAGE + ".extras.AUTH.facebook.TOKEN";

    /**
     * The Google mode key sits under ".extras.AUTH.google." and EXTRA_MODE under
     * ".extras.AUTH.facebook."; because the strings differ, a mode stored under one key is not
     * seen when reading the other.
     */
    public static final String EXTRA_GOOGLE_MODE = PACKAGE + ".extras.AUTH.google.MODE";
    public static final String EXTRA_GOOGLE_ID = PACKAGE + ".extras.AUTH.google.ID";
    public static final String EXTRA_GOOGLE_EMAIL = PACKAGE + ".extras.AUTH.google.EMAIL";
    public static final String EXTRA_GOOGLE_TOKEN = PACKAGE + ".extras.AUTH.google.TOKEN";

    public static final String EXTRA_MODE = PACKAGE + ".extras.AUTH.facebook.MODE";

    /**
     * The string ends in ".TYPE" though the constant says SERVICE, so code should always refer to
     * the constant rather than rebuild the string by hand.
     */
    public static final String EXTRA_SOCIAL_SERVICE = PACKAGE + ".extras.CONNECT.SOCIAL.TYPE";
    public static final String EXTRA_SOCIAL_TOKEN = PACKAGE + ".extras.CONNECT.SOCIAL.TOKEN";
    public static final String EXTRA_SOCIAL_ID = PACKAGE + ".extras.CONNECT.SOCIAL.ID";
    public static final String EXTRA_SOCIAL_NAME = PACKAGE + ".extras.CONNECT.SOCIAL.NAME";
    public static final String EXTRA_ADDRESSBOOK_EMAILS = PACKAGE + ".extras.CONNECT.SOCIAL.ADDRESSBOOK_EMAILS";

    public static final String EXTRA_SEARCH_USER_QUERY = PACKAGE + ".extras.SEARCH_USER_QUERY";

    // ~~~ LOCATION LOOKUP ACTIONS ~~~
    public static final String EXTRA_LOCATION_LOOKUP_UUID = PACKAGE + ".extras.LOCATION.lookup.UUID";
    public static final String EXTRA_LOCATION_LOOKUP_COORDINATES = PACKAGE + ".extras.LOCATION.lookup.COORDINATES";
}
