package com.renmenix.findery.api;

/**
 * REST paths below the API base URL, shared by FinderyApiClient and the stand-in server.
 */
public class ApiPaths {
    // POST: authenticate, temporary, Facebook and Google sign-in; POST: logout; POST: reset
    public static final String TOKEN = "oauth/token";
    public static final String LOGOUT = "oauth/logout";
    public static final String PASSWORD_RESET = "passwords/reset";

    // POST: sign-up; GET: featured, by username, Facebook/Google account check
    public static final String USERS = "users";
    public static final String USERS_FEATURED = "users/featured";
    public static final String USERS_FACEBOOK = "users/facebook";
    public static final String USERS_GOOGLE = "users/google";
    public static final String USERNAME = "usernames/%s";
    public static final String USERNAME_SUGGESTED_NOTEMAPS = "usernames/%s/suggested_notemaps";

    // GET, PUT: user; POST: avatar; GET, PUT: settings; PUT: location
    public static final String USER = "users/%d";
    public static final String USER_AVATAR = "users/%d/avatar";
    public static final String USER_SETTINGS = "users/%d/settings";
    public static final String USER_LOCATION = "users/%d/location";

    // GET: user lists; POST followers/blocks; DELETE one follower/block
    public static final String USER_NOTES = "users/%d/notes";
    public static final String USER_NOTEMAPS = "users/%d/notemaps";
    public static final String USER_FAVORITES = "users/%d/favorites";
    public static final String USER_FOLLOWED_NOTEMAPS = "users/%d/followed_notemaps";
    public static final String USER_FOLLOWED_PLACES = "users/%d/followed_places";
    public static final String USER_FOLLOWING = "users/%d/following";
    public static final String USER_FOLLOWERS = "users/%d/followers";
    public static final String USER_FOLLOWER = "users/%d/followers/%d";
    public static final String USER_BLOCKS = "users/%d/blocks";
    public static final String USER_BLOCK = "users/%d/blocks/%d";

    // GET: accounts; POST, DELETE: one service; GET: its friends
    public static final String SOCIAL_ACCOUNTS = "users/%s/social_accounts";
    public static final String SOCIAL_ACCOUNT = "users/%s/social_accounts/%s";
    public static final String SOCIAL_FRIENDS = "users/%s/social_accounts/%s/friends";

    // GET: the signed-in user's private notes; POST: invites, address book; GET: search, news
    public static final String PRIVATE_NOTES = "private_notes";
    public static final String PRIVATE_NOTES_RECEIVED = "private_notes/received";
    public static final String PRIVATE_NOTES_SENT = "private_notes/sent";
    public static final String INVITES = "invites";
    public static final String ADDRESS_BOOK = "address_book";
    public static final String SEARCH = "search";
    public static final String NEWS = "news";

    // GET, POST: notes; GET: lists, points, by path, by tag; POST: images
    public static final String NOTES = "notes";
    public static final String NOTES_NOTABLE = "notes/notable";
    public static final String NOTES_NEARBY = "notes/nearby";
    public static final String NOTES_BOUNDED = "notes/bounded";
    public static final String NOTE_POINTS = "note_points";
    public static final String PATH = "paths/%s";
    public static final String TAG_NOTES = "tags/%s/notes";
    public static final String IMAGES = "images";

    // GET, PUT, DELETE: note; GET, POST: its lists; DELETE: one favoriter
    public static final String NOTE = "notes/%d";
    public static final String NOTE_FAVORITERS = "notes/%d/favoriters";
    public static final String NOTE_FAVORITER = "notes/%d/favoriters/%d";
    public static final String NOTE_FINDERS = "notes/%d/finders";
    public static final String NOTE_FOUND = "notes/%d/found";
    public static final String NOTE_RECIPIENTS = "notes/%d/recipients";
    public static final String NOTE_TAGS = "notes/%d/tags";
    public static final String NOTE_NOTEMAPS = "notes/%d/notemaps";
    public static final String NOTE_FLAGS = "notes/%d/flags";
    public static final String NOTE_TRANSLATION = "notes/%d/translation";

    // GET, POST: comments; GET, PUT, DELETE: comment; POST, DELETE: its favoriters
    public static final String COMMENTS = "notes/%d/comments";
    public static final String COMMENT = "notes/%d/comments/%d";
    public static final String COMMENT_FAVORITERS = "notes/%d/comments/%d/favoriters";
    public static final String COMMENT_FAVORITER = "notes/%d/comments/%d/favoriters/%d";

    // GET, POST: notemaps; GET, PUT, DELETE: notemap; GET, POST, DELETE: its notes; POST, DELETE: followers
    public static final String NOTEMAPS = "notemaps";
    public static final String NOTEMAPS_NOTABLE = "notemaps/notable";
    public static final String NOTEMAPS_NEARBY = "notemaps/nearby";
    public static final String NOTEMAP = "notemaps/%d";
    public static final String NOTEMAP_NOTES = "notemaps/%d/notes";
    public static final String NOTEMAP_NOTE = "notemaps/%d/notes/%d";
    public static final String NOTEMAP_NOTES_WITH_IMAGES = "notemaps/%d/notes_with_images";
    public static final String NOTEMAP_FOLLOWERS = "notemaps/%d/followers";
    public static final String NOTEMAP_FOLLOWER = "notemaps/%d/followers/%d";

    // POST: places; GET: suggestions, destinations, blog features, weather
    public static final String PLACES = "places";
    public static final String SUGGESTED_VENUES = "suggestions/venues";
    public static final String SUGGESTED_TAGS = "suggestions/tags";
    public static final String SUGGESTED_RECIPIENTS = "suggestions/recipients";
    public static final String DESTINATIONS = "destinations";
    public static final String DESTINATION_NOTES = "destinations/%d/notes";
    public static final String DESTINATION_NOTEMAPS = "destinations/%d/notemaps";
    public static final String BLOG_FEATURES = "blog_features";
    public static final String WEATHER = "weather";
}
