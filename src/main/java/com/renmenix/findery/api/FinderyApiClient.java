package com.renmenix.findery.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renmenix.findery.api.data.Authentication;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.BlogFeature;
import com.renmenix.findery.api.data.Comment;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.Destinations;
import com.renmenix.findery.api.data.Flag;
import com.renmenix.findery.api.data.GreyKnoteImage;
import com.renmenix.findery.api.data.NewsItem;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.NotePoint;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.api.data.Settings;
import com.renmenix.findery.api.data.Tag;
import com.renmenix.findery.api.data.User;
import com.renmenix.findery.api.data.WeatherConditions;
import com.renmenix.findery.api.json.ArrayInterpreter;
import com.renmenix.findery.api.json.DataBuilder;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.api.json.ObjectInterpreter;
import com.renmenix.findery.api.json.ServiceResponseHandler;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.Preferences;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.notifications.NotificationStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.renmenix.findery.api.ApiPaths.*;
import static com.renmenix.findery.api.builders.RequestParamsBuilder.*;
import static com.renmenix.findery.api.builders.StringEntityBuilder.*;

/**
 * REST client of the Findery API. Every reply goes to the given DataHandler on the calling
 * thread; list replies page on through meta.nextUrl with the same handler.
 */
public class FinderyApiClient {
    private static final int GET = 0, POST = 1, PUT = 2, DELETE = 3;

    private final Context mContext;
    private final AsyncHttpClient mClient = new AsyncHttpClient();
    private final UserAuthorsRepository mUserAuthorsRepo;

    public FinderyApiClient(Context context) {
        mContext = context;
        mUserAuthorsRepo = new UserAuthorsRepository(context, UserContract.instance(), new UserOpenHelper(context));
    }

    public void authenticate(String user, String password, DataHandler<Authentication> h) {
        post(TOKEN, makeAuthenticateParams(user, password), null, DataBuilder.AUTHENTICATION, h);
    }

    public void authenticateTemporary(DataHandler<Authentication> h) {
        post(TOKEN, makeAuthenticateTemporaryParams(), null, DataBuilder.AUTHENTICATION, h);
    }

    public void authFacebook(String id, String email, String token, DataHandler<Authentication> h) {
        post(TOKEN, socialParams("facebook", id, email, token), null, DataBuilder.AUTHENTICATION, h);
    }

    public void authGoogle(String id, String email, String token, DataHandler<Authentication> h) {
        post(TOKEN, socialParams("google", id, email, token), null, DataBuilder.AUTHENTICATION, h);
    }

    public void checkFacebook(String id, String email, String token, DataHandler<Author> h) {
        get(USERS_FACEBOOK, socialParams("facebook", id, email, token), null, DataBuilder.AUTHOR, h);
    }

    public void checkGoogle(String id, String email, String token, DataHandler<Author> h) {
        get(USERS_GOOGLE, socialParams("google", id, email, token), null, DataBuilder.AUTHOR, h);
    }

    public void logout(DataHandler<Data> h) {
        post(LOGOUT, makeLogoutParams(), token(), DataBuilder.DATA, h);
    }

    public void resetPassword(String email, DataHandler<Data> h) {
        post(PASSWORD_RESET, makeResetPasswordParams(email), null, DataBuilder.DATA, h);
    }

    public void createUser(UserUpdate data, String token, DataHandler<Author> h) {
        post(USERS, makeCreateUserParams(data), token, DataBuilder.AUTHOR, h);
    }

    public void getAuthor(long id, DataHandler<Author> h) {
        get(p(USER, id), null, token(), DataBuilder.AUTHOR, h);
    }

    public void getAuthorByName(String name, DataHandler<Author> h) {
        getAuthorByName(name, token(), h);
    }

    public void getAuthorByName(String name, String token, DataHandler<Author> h) {
        get(p(USERNAME, Uri.encode(name)), null, token, DataBuilder.AUTHOR, h);
    }

    public void updateProfile(long id, UserUpdate data, DataHandler<Author> h) {
        put(p(USER, id), makeUpdateProfileEntity(data), DataBuilder.AUTHOR, h);
    }

    public void updateProfileAvatar(UserUpdate data, DataHandler<Author> h) {
        post(p(USER_AVATAR, CurrentUser.apiId()), makeUpdateAvatarParams(data), token(), DataBuilder.AUTHOR, h);
    }

    public void getSettings(long id, String token, DataHandler<Settings> h) {
        get(p(USER_SETTINGS, id), null, token, DataBuilder.SETTINGS, h);
    }

    public void updateSettings(PrefsUpdate prefs, DataHandler<Settings> h) {
        put(p(USER_SETTINGS, CurrentUser.apiId()), makeUpdatePrefsEntity(prefs), DataBuilder.SETTINGS, h);
    }

    public void putUserLocation(LatLngBounds bounds) {
        put(p(USER_LOCATION, CurrentUser.apiId()), makeUserLocationEntity(bounds), DataBuilder.DATA, new DataHandler<Data>());
    }

    public void getFeaturedUsers(DataHandler<User> h) {
        list(USERS_FEATURED, makeFeaturedUsersParam(), token(), DataBuilder.USER, h);
    }

    public void getSearchUsers(DataHandler<Author> h, String term) {
        RequestParams params = makeSearchUsersParam();
        params.put("q", term);
        list(SEARCH, params, token(), DataBuilder.AUTHOR, h);
    }

    public void getFollowersForAuthor(long id, DataHandler<Author> h) {
        getFollowersForUser(id, token(), h);
    }

    public void getFollowingForAuthor(long id, DataHandler<Author> h) {
        getFollowingForUser(id, token(), h);
    }

    public void getAuthorFavorites(long id, DataHandler<Note> h) {
        getUserFavorites(id, token(), h);
    }

    public void getNotesForAuthor(long id, DataHandler<Note> h) {
        getNotesForUser(id, token(), h);
    }

    public void getNotemapsForAuthor(long id, DataHandler<Notemap> h) {
        getNotemapsForUser(id, token(), h);
    }

    public void getFollowedNotemaps(long id, DataHandler<Notemap> h) {
        getUserFollowedNotemaps(id, token(), h);
    }

    public void getAuthorFollowedPlaces(long id, DataHandler<Place> h) {
        list(p(USER_FOLLOWED_PLACES, id), null, token(), DataBuilder.PLACE, h);
    }

    public void getNotesForUser(long id, String token, DataHandler<Note> h) {
        list(p(USER_NOTES, id), null, token, DataBuilder.NOTE, h);
    }

    public void getNotemapsForUser(long id, String token, DataHandler<Notemap> h) {
        list(p(USER_NOTEMAPS, id), null, token, DataBuilder.NOTEMAP, h);
    }

    public void getUserFavorites(long id, String token, DataHandler<Note> h) {
        list(p(USER_FAVORITES, id), null, token, DataBuilder.NOTE, h);
    }

    public void getFollowersForUser(long id, String token, DataHandler<Author> h) {
        list(p(USER_FOLLOWERS, id), null, token, DataBuilder.AUTHOR, h);
    }

    public void getFollowingForUser(long id, String token, DataHandler<Author> h) {
        list(p(USER_FOLLOWING, id), null, token, DataBuilder.AUTHOR, h);
    }

    public void getUserFollowedNotemaps(long id, String token, DataHandler<Notemap> h) {
        list(p(USER_FOLLOWED_NOTEMAPS, id), null, token, DataBuilder.NOTEMAP, h);
    }

    public void getNotesForUserNext(String url, DataHandler<Note> h) {
        send(GET, url, null, token(), true, DataBuilder.NOTE, h);
    }

    public void getNotemapsForUserNext(String url, DataHandler<Notemap> h) {
        send(GET, url, null, token(), true, DataBuilder.NOTEMAP, h);
    }

    public void getUserFavoritesNext(String url, DataHandler<Note> h) {
        send(GET, url, null, token(), true, DataBuilder.NOTE, h);
    }

    public void getUserFollowedNotemapsNext(String url, DataHandler<Notemap> h) {
        send(GET, url, null, token(), true, DataBuilder.NOTEMAP, h);
    }

    public void getAllPersonalNotes(int offset, String token, DataHandler<Note> h) {
        list(PRIVATE_NOTES, new RequestParams("offset", Integer.toString(offset)), token, DataBuilder.NOTE, h);
    }

    public void getAllReceivedNotes(int offset, String token, DataHandler<Note> h) {
        list(PRIVATE_NOTES_RECEIVED, new RequestParams("offset", Integer.toString(offset)), token, DataBuilder.NOTE, h);
    }

    public void getAllSentNotes(int offset, String token, DataHandler<Note> h) {
        list(PRIVATE_NOTES_SENT, new RequestParams("offset", Integer.toString(offset)), token, DataBuilder.NOTE, h);
    }

    public void getNoteForRelationship(long id, String token, DataHandler<Note> h) {
        get(p(NOTE, id), null, token, DataBuilder.NOTE, h);
    }

    public void getNotemapForRelationship(long id, String token, DataHandler<Notemap> h) {
        get(p(NOTEMAP, id), null, token, DataBuilder.NOTEMAP, h);
    }

    public void postAuthorFollower(long followee, DataHandler<Data> h) {
        post(p(USER_FOLLOWERS, followee), null, token(), DataBuilder.DATA, h);
    }

    public void deleteAuthorFollower(long followee, long follower, DataHandler<Data> h) {
        delete(p(USER_FOLLOWER, followee, follower), DataBuilder.DATA, h);
    }

    public void postBlocker(long blocked, DataHandler<Data> h) {
        post(p(USER_BLOCKS, CurrentUser.apiId()), makeBlockEntity(blocked), token(), DataBuilder.DATA, h);
    }

    public void deleteBlocker(long apiId, long blocked, DataHandler<Data> h) {
        delete(p(USER_BLOCK, apiId, blocked), DataBuilder.DATA, h);
    }

    public void postInvite(String email, String message, DataHandler<Data> h) {
        post(INVITES, makePostInviteParams(email, message), token(), DataBuilder.DATA, h);
    }

    public void getAllNotes(int order, DataHandler<Note> h) {
        list(NOTES, new RequestParams("order", Integer.toString(order)), token(), DataBuilder.NOTE, h);
    }

    public void getNotableNotes(DataHandler<Note> h) {
        list(NOTES_NOTABLE, null, token(), DataBuilder.NOTE, h);
    }

    public void getLocationNotes(LatLng location, DataHandler<Note> h) {
        list(NOTES_NEARBY, makeLocationParams(location), token(), DataBuilder.NOTE, h);
    }

    public void getLocationNotes(LatLng location, int limit, DataHandler<Note> h) {
        list(NOTES_NEARBY, makeLocationLimitedParams(location, limit), token(), DataBuilder.NOTE, h);
    }

    public void getBoundedNotes(LatLngBounds bounds, int limit, DataHandler<Note> h) {
        list(NOTES_BOUNDED, makeBoundsParams(bounds, limit), token(), DataBuilder.NOTE, h);
    }

    public void getNotePoints(LatLngBounds bounds, int limit, DataHandler<NotePoint> h) {
        list(NOTE_POINTS, makeBoundsParams(bounds, limit), token(), DataBuilder.NOTEPOINT, h);
    }

    public void getNotePoints(LatLng location, int limit, DataHandler<NotePoint> h) {
        list(NOTE_POINTS, makeLocationLimitedParams(location, limit), token(), DataBuilder.NOTEPOINT, h);
    }

    public void getNotesForTag(String tagName, DataHandler<Note> h) {
        list(p(TAG_NOTES, Uri.encode(tagName)), null, token(), DataBuilder.NOTE, h);
    }

    public void getNote(long id, DataHandler<Note> h) {
        getNoteForRelationship(id, token(), h);
    }

    public void getNoteByUserName(String pathPrefix, DataHandler<Note> h) {
        get(p(PATH, pathPrefix), null, token(), DataBuilder.NOTE, h);
    }

    public void postNote(Bundle note, DataHandler<Note> h) {
        post(NOTES, makeNoteEntity(note), token(), DataBuilder.NOTE, h);
    }

    public void updateNote(long id, Bundle note, DataHandler<Note> h) {
        put(p(NOTE, id), makeNoteEntity(note), DataBuilder.NOTE, h);
    }

    public void deleteNote(long id, DataHandler<Data> h) {
        delete(p(NOTE, id), DataBuilder.DATA, h);
    }

    public void postNoteImage(File file, DataHandler<GreyKnoteImage> h) {
        post(IMAGES, makeAddNotePictureParams(file), token(), DataBuilder.GREY_KNOTE_IMAGE, h);
    }

    public void postNoteFavorite(long id, DataHandler<Data> h) {
        post(p(NOTE_FAVORITERS, id), null, token(), DataBuilder.DATA, h);
    }

    public void deleteNoteFavorite(long id, long user, DataHandler<Data> h) {
        delete(p(NOTE_FAVORITER, id, user), DataBuilder.DATA, h);
    }

    public void getNoteFavoriters(long id, DataHandler<Author> h) {
        list(p(NOTE_FAVORITERS, id), null, token(), DataBuilder.AUTHOR, h);
    }

    public void getFindersForNote(long id, DataHandler<Author> h) {
        list(p(NOTE_FINDERS, id), null, token(), DataBuilder.AUTHOR, h);
    }

    public void postNoteFoundStatus(long id, boolean found, DataHandler<Data> h) {
        post(p(NOTE_FOUND, id), new RequestParams("found", Boolean.toString(found)), token(), DataBuilder.DATA, h);
    }

    public void getRecipientsForNote(long id, DataHandler<Author> h) {
        list(p(NOTE_RECIPIENTS, id), null, token(), DataBuilder.AUTHOR, h);
    }

    public void getTagsForNote(long id, DataHandler<Tag> h) {
        list(p(NOTE_TAGS, id), null, token(), DataBuilder.TAG, h);
    }

    public void getNoteNotemaps(long id, DataHandler<Notemap> h) {
        list(p(NOTE_NOTEMAPS, id), null, token(), DataBuilder.NOTEMAP, h);
    }

    public void getFlagForNote(long id, DataHandler<Flag> h) {
        list(p(NOTE_FLAGS, id), null, token(), DataBuilder.FLAG, h);
    }

    public void postNoteFlag(long id, String type, String text, DataHandler<Flag> h) {
        post(p(NOTE_FLAGS, id), makeNoteFlagParams(type, text), token(), DataBuilder.FLAG, h);
    }

    public void getTranslateNote(DataHandler<Note> h, long id) {
        get(p(NOTE_TRANSLATION, id), new RequestParams("lang", Locale.getDefault().toString()), token(), DataBuilder.NOTE, h);
    }

    /**
     * One request per notemap: true adds the note (reply to added), false removes it (to removed).
     */
    public void updateNoteNotemaps(long noteId, Map<Long, Boolean> notemaps, DataHandler<Notemap> added, DataHandler<Notemap> removed) {
        for (Map.Entry<Long, Boolean> e : notemaps.entrySet()) {
            if (e.getValue()) {
                post(p(NOTEMAP_NOTES, e.getKey()), makeAddNoteNotemapEntity(noteId), token(), DataBuilder.NOTEMAP, added);
            } else {
                delete(p(NOTEMAP_NOTE, e.getKey(), noteId), DataBuilder.NOTEMAP, removed);
            }
        }
    }

    public void getCommentsForNote(long id, DataHandler<Comment> h) {
        list(p(COMMENTS, id), null, token(), DataBuilder.COMMENT, h);
    }

    public void getComment(long noteId, long commentId, DataHandler<Comment> h) {
        get(p(COMMENT, noteId, commentId), null, token(), DataBuilder.COMMENT, h);
    }

    public void postComment(Bundle comment, DataHandler<Comment> h) {
        post(p(COMMENTS, comment.getLong("notes_id")), makeCommentEntity(comment), token(), DataBuilder.COMMENT, h);
    }

    public void updateComment(long noteId, long commentId, Bundle comment, DataHandler<Comment> h) {
        put(p(COMMENT, noteId, commentId), makeCommentEntity(comment), DataBuilder.COMMENT, h);
    }

    public void deleteComment(long noteId, long commentId, DataHandler<Data> h) {
        delete(p(COMMENT, noteId, commentId), DataBuilder.DATA, h);
    }

    public void postCommentFavorite(long noteId, long commentId, DataHandler<Data> h) {
        post(p(COMMENT_FAVORITERS, noteId, commentId), null, token(), DataBuilder.DATA, h);
    }

    public void deleteCommentFavorite(long noteId, long commentId, long user, DataHandler<Data> h) {
        delete(p(COMMENT_FAVORITER, noteId, commentId, user), DataBuilder.DATA, h);
    }

    public void getNotemaps(long apiId, DataHandler<Notemap> h) {
        list(NOTEMAPS, null, token(), DataBuilder.NOTEMAP, h);
    }

    public void getNotableNotemaps(DataHandler<Notemap> h) {
        list(NOTEMAPS_NOTABLE, null, token(), DataBuilder.NOTEMAP, h);
    }

    public void getLocationNotemaps(LatLng location, DataHandler<Notemap> h) {
        list(NOTEMAPS_NEARBY, makeLocationParams(location), token(), DataBuilder.NOTEMAP, h);
    }

    public void getNotemap(long id, DataHandler<Notemap> h) {
        getNotemapForRelationship(id, token(), h);
    }

    public void getNotemapByUserName(String pathPrefix, DataHandler<Notemap> h) {
        get(p(PATH, pathPrefix), null, token(), DataBuilder.NOTEMAP, h);
    }

    public void getNotemapNotes(long id, DataHandler<Note> h) {
        list(p(NOTEMAP_NOTES, id), null, token(), DataBuilder.NOTE, h);
    }

    public void getFirstNotemapNoteWithImage(long id, DataHandler<Note> h) {
        list(p(NOTEMAP_NOTES_WITH_IMAGES, id), new RequestParams("limit", "1"), token(), DataBuilder.NOTE, h);
    }

    public void createNotemap(String title, String description, DataHandler<Notemap> h) {
        post(NOTEMAPS, makeUpdateNotemapsEntity(title, description), token(), DataBuilder.NOTEMAP, h);
    }

    public void updateNotemap(long id, String title, String description, DataHandler<Notemap> h) {
        put(p(NOTEMAP, id), makeUpdateNotemapsEntity(title, description), DataBuilder.NOTEMAP, h);
    }

    public void deleteNotemap(long id, DataHandler<Data> h) {
        delete(p(NOTEMAP, id), DataBuilder.DATA, h);
    }

    public void postNotemapFollower(long id, DataHandler<Data> h) {
        post(p(NOTEMAP_FOLLOWERS, id), null, token(), DataBuilder.DATA, h);
    }

    public void deleteNotemapFollower(long id, long user, DataHandler<Data> h) {
        delete(p(NOTEMAP_FOLLOWER, id, user), DataBuilder.DATA, h);
    }

    public void getSuggestedNotemaps(String username, String term, DataHandler<Notemap> h) {
        list(p(USERNAME_SUGGESTED_NOTEMAPS, Uri.encode(username)), makeSuggestedNotemapsParams(term), token(), DataBuilder.NOTEMAP, h);
    }

    public void getNews(int category, DataHandler<NewsItem> h) {
        getNews(category, token(), h);
    }

    public void getNews(int category, String token, DataHandler<NewsItem> h) {
        list(NEWS, makeNewsParams(category), token, DataBuilder.NEWS_ITEM, h);
    }

    public void getNewsBefore(int category, String token, String msTimestamp, DataHandler<NewsItem> h) {
        list(NEWS, makeNewsBeforeParams(category, msTimestamp), token, DataBuilder.NEWS_ITEM, h);
    }

    /**
     * The query comes URL-encoded already, so it goes into the URL as it is.
     */
    public <T extends Data> void search(String query, int type, LatLngBounds bounds, DataBuilder<T> builder, DataHandler<T> h) {
        list(query == null ? SEARCH : SEARCH + "?q=" + query, makeSearchParams(type, bounds), token(), builder, h);
    }

    public void createPlace(String name, LatLng location, DataHandler<Place> h) {
        post(PLACES, makePlaceNameEntity(name, location), token(), DataBuilder.PLACE, h);
    }

    public void getSuggestedVenues(LatLng location, String term, DataHandler<Place> h) {
        list(SUGGESTED_VENUES, makeSuggestedVenuesParams(location, term), token(), DataBuilder.PLACE, h);
    }

    public void getSuggestedTags(String term, DataHandler<Tag> h) {
        list(SUGGESTED_TAGS, makeSuggestedTagsParams(term), token(), DataBuilder.TAG, h);
    }

    public void getSuggestedRecipients(String term, DataHandler<Author> h) {
        list(SUGGESTED_RECIPIENTS, makeSuggestedRecipientsParams(term), token(), DataBuilder.AUTHOR, h);
    }

    public void getDestinations(DataHandler<Destinations> h) {
        list(DESTINATIONS, makeRandomDestinationsParam(), token(), DataBuilder.DESTINATIONS, h);
    }

    public void getDestinationNotes(long id, DataHandler<Note> h) {
        list(p(DESTINATION_NOTES, id), makeDestinationNotesParam(), token(), DataBuilder.NOTE, h);
    }

    public void getDestinationNotemaps(long id, DataHandler<Notemap> h) {
        list(p(DESTINATION_NOTEMAPS, id), makeDestinationNotemapsParam(), token(), DataBuilder.NOTEMAP, h);
    }

    public void getBlogFeatures(DataHandler<BlogFeature> h) {
        list(BLOG_FEATURES, null, token(), DataBuilder.BLOG_FEATURE, h);
    }

    public void getWeather(LatLng location, DataHandler<WeatherConditions> h) {
        get(WEATHER, makeLocationWeatherParams(location), token(), DataBuilder.WEATHER_CONDITIONS, h);
    }

    public void getSocialAccounts(DataHandler<Data> h, String userId) {
        list(p(SOCIAL_ACCOUNTS, userId), null, token(), DataBuilder.DATA, h);
    }

    public void connectSocialAccount(DataHandler<Data> h, String userId, String socialId, String name, String token, String service) {
        post(p(SOCIAL_ACCOUNT, userId, service), makeConnectSocialAccountEntity(socialId, name, token), token(), DataBuilder.DATA, h);
    }

    public void disconnectSocialAccount(DataHandler<Data> h, String userId, String service) {
        delete(p(SOCIAL_ACCOUNT, userId, service), DataBuilder.DATA, h);
    }

    public void getSocialFriends(DataHandler<Data> h, String userId, String service) {
        get(p(SOCIAL_FRIENDS, userId, service), null, token(), DataBuilder.DATA, h);
    }

    public void getFriendsAddressBook(DataHandler<Data> h, ArrayList<String> emails) {
        send(POST, url(ADDRESS_BOOK), makeAddressBookEntity(emails), token(), true, DataBuilder.DATA, h);
    }

    private static RequestParams socialParams(String service, String id, String email, String token) {
        RequestParams params = new RequestParams();
        params.put(service + "_id", id);
        params.put("email", email);
        params.put(service + "_access_token", token);
        params.put("grant_type", service);
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("android_apid", NotificationStatus.apId());
        return params;
    }

    private static String p(String path, Object... args) {
        return String.format(Locale.US, path, args);
    }

    private String url(String path) {
        String base = Preferences.getApiBaseUrl(mContext).toString();
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * The signed-in user's token as stored at sign-in, or null when nobody is signed in.
     */
    private String token() {
        return CurrentUser.signedIn() ? mUserAuthorsRepo.lookupTokenForUser(CurrentUser.username()) : null;
    }

    private <T extends Data> void list(String path, RequestParams params, String token, DataBuilder<T> b, DataHandler<T> h) {
        send(GET, url(path), params, token, true, b, h);
    }

    private <T extends Data> void get(String path, RequestParams params, String token, DataBuilder<T> b, DataHandler<T> h) {
        send(GET, url(path), params, token, false, b, h);
    }

    private <T extends Data> void post(String path, Object body, String token, DataBuilder<T> b, DataHandler<T> h) {
        send(POST, url(path), body, token, false, b, h);
    }

    private <T extends Data> void put(String path, HttpEntity body, DataBuilder<T> b, DataHandler<T> h) {
        send(PUT, url(path), body, token(), false, b, h);
    }

    private <T extends Data> void delete(String path, DataBuilder<T> b, DataHandler<T> h) {
        send(DELETE, url(path), null, token(), false, b, h);
    }

    /**
     * The response handler is made here, on the calling thread, so loopj posts the reply back to
     * it. A next page is fetched with the same token, handler and interpreter.
     */
    private <T extends Data> void send(int method, String url, Object body, final String token, final boolean array,
                                       final DataBuilder<T> b, final DataHandler<T> h) {
        ServiceResponseHandler.IContinuation next = new ServiceResponseHandler.IContinuation() {
            @Override
            public void next(String nextUrl) {
                send(GET, nextUrl, null, token, array, b, h);
            }
        };
        JsonHttpResponseHandler r = array
                ? new ServiceResponseHandler<T, JSONArray>(url, h, b, new ArrayInterpreter<T>(), next)
                : new ServiceResponseHandler<T, JSONObject>(url, h, b, new ObjectInterpreter<T>(), next);
        Header[] headers = token == null ? null : new Header[] {new BasicHeader("Authorization", "Bearer " + token)};
        switch (method) {
            case GET:
                mClient.get(null, url, headers, (RequestParams) body, r);
                break;
            case POST:
                if (body instanceof HttpEntity) {
                    mClient.post(null, url, headers, (HttpEntity) body, "application/json", r);
                } else {
                    mClient.post(null, url, headers, (RequestParams) body, null, r);
                }
                break;
            case PUT:
                mClient.put(null, url, headers, (HttpEntity) body, "application/json", r);
                break;
            default:
                mClient.delete(null, url, headers, r);
        }
    }
}
