package com.renmenix.findery.service;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.Maps;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.PrefsUpdate;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.api.data.WeatherConditions;
import com.renmenix.findery.data.associations.SearchTypes;
import com.renmenix.findery.notifications.NotificationsService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import timber.log.Timber;

public class ApiService extends Service {
    /**
     * Per-type tables, keyed first by type and then by sub type, that map each request to the
     * IRequest that runs it. The static block leaves them empty, so each lookup only finds what is
     * registered into them elsewhere.
     */
    private static final Map<Integer, Map<Integer, IRequest>> POSTS_ASSOCIATED;
    private static final Map<Integer, Map<Integer, IRequest>> DELETES_ASSOCIATED;
    private static final Map<Integer, Map<Integer, IRequest>> ASSOCIATIONS;

    static {
        POSTS_ASSOCIATED = Maps.newHashMap();
        DELETES_ASSOCIATED = Maps.newHashMap();
        ASSOCIATIONS = Maps.newHashMap();
    }

    private ClientHandler mHandler;
    // multi-request next id -> the next ids of its sub requests
    private ConcurrentMap<UUID, Iterable<UUID>> MULTI_REQUEST_CONTINUATIONS = new ConcurrentHashMap<>();

    /**
     * Holds the argument keys used to pass request data on to the handler.
     */
    private class ClientHandler extends Handler {
        private static final String ARG_QUERY = "query";
        private static final String ARG_ACCOUNTS = "accounts";
        private static final String ARG_EXTRAS = "extras";
        private static final String ARG_MODE = "mode";
        private static final String ARG_SIGNUP_FROM_LAUNCH = "signup_from_launch";
        private static final String ARG_FACEBOOK_TOKEN = "facebook_token";
        private static final String ARG_FACEBOOK_ID = "facebook_id";
        private static final String ARG_GOOGLE_ID = "google_id";
        private static final String ARG_GOOGLE_TOKEN = "google_token";
        private static final String ARG_EMAIL = "email";
        private static final String ARG_EMAILS = "emails";
        private static final String ARG_PASSWORD = "password";
        private static final String ARG_CATEGORY = "category";
        private static final String ARG_LIMIT = "limit";
        private static final String ARG_BOUNDS = "bounds";
        private static final String ARG_LOCATION = "location";
        private static final String ARG_PATH_PREFIX = "path_prefix";
        private static final String ARG_PLACE_NAME = "place_name";

        private static final String ARG_API_ID = "api_id";
        /**
         * The key string is "request_id" even though the constant is named for the next id.
         */
        private static final String ARG_NEXT_ID = "request_id";

        private static final String ARG_NOTEMAP_ID = "notemap_id";

        private static final String ARG_NOTEMAP_TITLE = "notemap_title";
        private static final String ARG_NOTEMAP_DESCRIPTION = "notemap_description";
    }

    /**
     * Fans out one associations request per sub type, giving each its own continuation id under
     * nextId. A type of -1 or an apiId of 0 means there is nothing to associate against, so the
     * request is logged and dropped with no sub requests queued.
     */
    private void handleAssociated(int type, long apiId, final int[] subTypes, UUID nextId) {
        if (-1 == type || 0 == apiId) {
            Timber.w(String.format("missing a valid type or api id (type=%s; apiId=%s)", type, apiId));

            return;
        }

        overMultipleRepeatableRequests(nextId, subTypes, new IEnqueueRepeatable() {
            @Override
            public void enqueue(int subType, UUID subNextId) {
                mHandler.associated(type, apiId, subType, subNextId);
            }
        });
    }


    private void handleLocationWeather(LatLng location, String requestId) {
        mHandler.weather(location, requestId);
    }

    private void handleSignUp(UserUpdate data, boolean fromLaunch) {
        mHandler.signUp(data, fromLaunch);
    }

    private void handlePasswordResetRequest(String email) {
        mHandler.resetPassword(email);
    }

    private void handleUpdateProfile(long apiId, UserUpdate info) {
        mHandler.profileUpdate(apiId, info);
    }


    private void handleCreateNotemap(String title, String description) {
        mHandler.createNotemap(title, description);
    }

    private void handleUpdateNotemap(long id, String title, String description) {
        mHandler.updateNotemap(id, title, description);
    }

    private void handleUpdateComment(long apiId, Bundle params) {
        mHandler.updateComment(apiId, params);
    }

    private void handleUpdateNote(long apiId, Bundle params) {
        mHandler.updateNote(apiId, params);
    }

    private void handleUpdateNoteNotemaps(long apiId, HashMap<Long, Boolean> notemaps) {
        mHandler.updateNoteNotemaps(apiId, notemaps);
    }


    private void handleUpdatePrefs(PrefsUpdate data) {
        mHandler.prefsUpdate(data);
    }


    private void handleApiSignOut() {
        mHandler.apiSignOut();
    }

    private void handleSignOut() {
        mHandler.signOut();
    }

    /**
     * Empty or null credentials are dropped before any network call, so no sign-in failure
     * broadcast is sent for them.
     */
    private void handleSignIn(String credential, String password) {
        if (TextUtils.isEmpty(credential) || TextUtils.isEmpty(password)) {
            Timber.w("Received sign in request without valid user or password, discarding");

            return;
        }

        mHandler.signIn(credential, password);
    }

    /**
     * All three fields are required. The checks run in order, so only the first missing field is
     * logged.
     */
    private void handleAuthFacebook(String id, String email, String token) {
        if (TextUtils.isEmpty(id)) {
            Timber.w("Received Facebook auth request without valid id, discarding");

            return;
        }

        if (TextUtils.isEmpty(email)) {
            Timber.w("Received Facebook auth request without valid email, discarding");

            return;
        }

        if (TextUtils.isEmpty(token)) {
            Timber.w("Received Facebook auth request without valid token, discarding");

            return;
        }

        mHandler.authFacebook(id, email, token);
    }

    /**
     * Uses the same required-field order as handleAuthFacebook. mode is forwarded unchecked.
     */
    private void handleCheckFacebook(String id, String email, String token, int mode) {
        if (TextUtils.isEmpty(id)) {
            Timber.w("Received Facebook status request without valid id, discarding");

            return;
        }

        if (TextUtils.isEmpty(email)) {
            Timber.w("Received Facebook status request without valid email, discarding");

            return;
        }

        if (TextUtils.isEmpty(token)) {
            Timber.w("Received Facebook status request without valid token, discarding");

            return;
        }

        mHandler.checkFacebook(id, email, token, mode);
    }

    /**
     * All three fields are required. The checks run in order, so only the first missing field is
     * logged.
     */
    private void handleAuthGoogle(String id, String email, String token) {
        if (TextUtils.isEmpty(id)) {
            Timber.w("Received Google auth request without valid id, discarding");

            return;
        }

        if (TextUtils.isEmpty(email)) {
            Timber.w("Received Google auth request without valid email, discarding");

            return;
        }

        if (TextUtils.isEmpty(token)) {
            Timber.w("Received Google auth request without valid token, discarding");

            return;
        }

        mHandler.authGoogle(id, email, token);
    }

    /**
     * Uses the same required-field order as handleAuthGoogle. mode is forwarded unchecked.
     */
    private void handleCheckGoogle(String id, String email, String token, int mode) {
        if (TextUtils.isEmpty(id)) {
            Timber.w("Received Google status request without valid id, discarding");

            return;
        }

        if (TextUtils.isEmpty(email)) {
            Timber.w("Received Google status request without valid email, discarding");

            return;
        }

        if (TextUtils.isEmpty(token)) {
            Timber.w("Received Google status request without valid token, discarding");

            return;
        }

        mHandler.checkGoogle(id, email, token, mode);
    }

    /**
     * Queues one post per sub type. Unlike handleAssociated, no continuation ids are handed out,
     * and an empty subTypes array queues nothing.
     */
    private void handlePostAssociated(int type, long apiId, int[] subTypes) {
        if (-1 == type || 0 == apiId) {
            Timber.w(String.format("missing a valid type or api id (type=%s; apiId=%s)", type, apiId));

            return;
        }

        for (int subType : subTypes) {
            mHandler.postAssociated(type, apiId, subType);
        }
    }

    /**
     * Queues one delete per sub type, and every one of them gets the same params bundle.
     */
    private void handleDeleteAssociated(int type, long apiId, int[] subTypes, Bundle params) {
        if (-1 == type || 0 == apiId) {
            Timber.w(String.format("missing a valid type or api id (type=%s; apiId=%s)", type, apiId));

            return;
        }

        for (int subType : subTypes) {
            mHandler.deleteAssociated(type, apiId, subType, params);
        }
    }

    /**
     * Only -1 is treated as a missing type. Any other value, including 0, is forwarded unchecked.
     */
    private void handleDelete(int type, Bundle params) {
        if (-1 == type) {
            Timber.w(String.format("missing a valid type (type=%s)", type));

            return;
        }

        mHandler.delete(type, params);
    }

    /**
     * apiId is not checked here, so an apiId of 0 still reaches the handler. Only the type guards
     * the call.
     */
    private void handlePost(int type, long apiId, Bundle params) {
        if (-1 == type) {
            Timber.w(String.format("missing a valid type (type=%s)", type));

            return;
        }

        mHandler.post(type, apiId, params);
    }

    /**
     * A null id cannot be matched to any continuation, so it is logged as an error and nothing is
     * queued.
     */
    private void handleNext(UUID nextId) {
        if (null != nextId) {
            // A multi-request id maps to the ids of its sub requests, so one next call resumes
            // every sub request. Any other id is passed through as a single continuation.
            if (MULTI_REQUEST_CONTINUATIONS.containsKey(nextId)) {
                Timber.d(String.format("enqueuing sub next requests (nextId=%s)", nextId));

                // The entry is read but not removed, so a later next call with the same
                // multi-request id queues every sub request again.
                Iterable<UUID> subNexts = MULTI_REQUEST_CONTINUATIONS.get(nextId);

                for (UUID subNext: subNexts) {
                    mHandler.next(subNext);
                }
            } else {
                Timber.d(String.format("enqueuing next request (nextId=%s)", nextId));

                mHandler.next(nextId);
            }
        } else {
            Timber.e("Received ACTION_NEXT w/o id");
        }
    }

    private void handleAuthSync(Parcelable[] accounts){
        mHandler.authSync(accounts);
    }

    private void handleNews(int category, UUID nextId) {
        mHandler.news(category, nextId);
    }

    /**
     * Runs one search for every registered search type, each under its own continuation id derived
     * from nextId. The query, who and bounds are shared across all of those searches.
     */
    private void handleSearch(final String query, final String who, UUID nextId, final LatLngBounds bounds) {
        overMultipleRepeatableRequests(nextId, SearchTypes.TYPES.values(), new IEnqueueRepeatable() {
            @Override
            public void enqueue(int type, UUID nextId) {
                mHandler.search(query, who, bounds, type, nextId);
            }
        });
    }

    private void handleSuggestedTags(String userId) {
        mHandler.getSuggestedTags(userId);
    }

    private void handleSuggestedNotemaps(String pathPrefix) {
        mHandler.getSuggestedNotemaps(pathPrefix);
    }

    private void handleSuggestedRecipients(String pathPrefix) {
        mHandler.getSuggestedRecipients(pathPrefix);
    }

    private void handleSuggestedVenues(LatLng location, String placeName) {
        mHandler.getSuggestedVenues(location, placeName);
    }

    /**
     * A null username is ignored without a log entry, while an empty string is still forwarded.
     */
    private void handleAuthorInfo(String username) {
        if (null != username) {
            mHandler.authorInfo(username);
        }
    }

    private void handleFeaturedUsers() {
        mHandler.getFeaturedUsers();
    }

    private void handleGetSocialAccounts(String username) {
        mHandler.getSocialAccounts(username);
    }

    private void handleConnectSocialAccount(String username, String token, String userId, String accountName, String service) {
        mHandler.connectSocialAccount(username, token, userId, accountName, service);
    }

    private void handleDisconnectSocialAccount(String username, String service) {
        mHandler.disconnectSocialAccount(username, service);
    }

    private void handleGetSocialFriends(String username, String service) {
        mHandler.getSocialFriends(username, service);
    }

    private void handleGetFriendsByAddressBook(ArrayList<String> emails) {
        mHandler.getFriendsByAddressBook(emails);
    }

    private void handleTranslateNote(long noteApiId) {
        mHandler.translateNote(noteApiId);
    }

    private void handleNamePlace(String name, LatLng location) {
        mHandler.namePlace(name, location);
    }

    private void handleSearchUsers(String query) {
        mHandler.searchUsers(query);
    }


    /**
     * The request id is only attached when it is present. A receiver can match its own request by
     * that id, or treat the broadcast as untargeted when the id is missing.
     */
    private void broadcastWeather(WeatherConditions conditions, String requestId) {
        Intent intent = new Intent("com.renmenix.findery.event.weather.UPDATED");

        intent.putExtra("com.renmenix.findery.extra.general.LATITUDE", conditions.getLatitude());
        intent.putExtra("com.renmenix.findery.extra.general.LONGITUDE", conditions.getLongitude());
        intent.putExtra("com.renmenix.findery.event.weather.TIMEZONE_NAME", conditions.getTimezone());
        intent.putExtra("com.renmenix.findery.event.weather.TIMEZONE_OFFSET", conditions.getTimezoneOffset());
        intent.putExtra("com.renmenix.findery.event.weather.LOCAL_TIME", conditions.getLocalTime());
        intent.putExtra("com.renmenix.findery.event.weather.SUMMARY", conditions.getSummary());
        intent.putExtra("com.renmenix.findery.event.weather.UNITS", conditions.getUnits());
        intent.putExtra("com.renmenix.findery.event.weather.TEMPERATURE", conditions.getTemperature());
        intent.putExtra("com.renmenix.findery.event.weather.ICON", conditions.getIcon());

        if (null != requestId) {
            intent.putExtra("com.renmenix.findery.event.weather.REQUEST_ID", requestId);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void broadcastUserChanged(long apiId, Account account) {
        Intent intent = new Intent("com.renmenix.findery.event.account.USER_CHANGED");

        intent.putExtra("com.renmenix.findery.event.USER_CHANGED.API_ID", apiId);
        intent.putExtra("com.renmenix.findery.event.USER_CHANGED.ACCOUNT", account);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserEmailChanged() {
        Intent intent = new Intent("com.renmenix.findery.event.USER_EMAIL_CHANGED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserChangeStarted() {
        Intent intent = new Intent("com.renmenix.findery.event.account.USER_CHANGE_STARTED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserProfileUpdated() {
        Intent intent = new Intent("com.renmenix.findery.event.account.USER_PROFILE_UPDATED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserChangeFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.USER.UPDATE.FAILED");

        // The collection is copied into an ArrayList because putStringArrayListExtra only accepts
        // an ArrayList. A null collection throws here.
        intent.putStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserDeleted(String name) {
        Intent intent = new Intent("com.renmenix.findery.event.account.USER_DELETED");

        intent.putExtra("com.renmenix.findery.event.USER_DELETED.USERNAME", name);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastRecentNewsRefreshCompleted() {
        Intent intent = new Intent("com.renmenix.findery.event.RECENT_NEWS_REFRESH_COMPLETED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastNextCompleted(UUID id) {
        Intent intent = new Intent("com.renmenix.findery.event.next.COMPLETED");

        intent.putExtra("com.renmenix.findery.event.next.COMPLETED.ID", id);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a connection error with no status code, since 0 falls under the statusCode > 0 check.
     */
    private void broadcastConnectionError(String error) {
        broadcastConnectionError(error, 0);
    }

    /**
     * Each extra is added only when it carries meaning. An empty message is left out, and a status
     * code of 0 or below is left out, so the one-argument overload never sends a code.
     */
    private void broadcastConnectionError(String error, int statusCode) {
        Intent intent = new Intent("com.renmenix.findery.event.CONNECTION_ERROR");

        if (!TextUtils.isEmpty(error)) {
            intent.putExtra("com.renmenix.findery.extra.general.ERROR_MESSAGE", error);
        }

        if (statusCode > 0) {
            intent.putExtra("com.renmenix.findery.extra.general.ERROR_CODE", statusCode);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastConnectionSuccess(long accountId, String message) {
        Intent intent = new Intent("com.renmenix.findery.event.CONNECTION_SUCCESS");

        intent.putExtra("com.renmenix.findery.extra.general.SUCCESS.ID", accountId);
        intent.putExtra("com.renmenix.findery.extra.general.SUCCESS.MESSAGE", message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserSignInFailed() {
        Intent intent = new Intent("com.renmenix.findery.event.USER_SIGN_IN_FAILED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserSignUpFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.USER_SIGN_UP_FAILED");

        intent.putStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The user name is put under the general API key instead of a provider-specific one, so
     * Facebook and Google success broadcasts share that key.
     */
    private void broadcastCheckFacebookSuccess(String id, String email, String token, int mode, String name) {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_FACEBOOK_SUCCESS");

        intent.putExtra("com.renmenix.findery.extras.AUTH.facebook.ID", id);
        intent.putExtra("com.renmenix.findery.extras.AUTH.facebook.EMAIL", email);
        intent.putExtra("com.renmenix.findery.extras.AUTH.facebook.TOKEN", token);
        intent.putExtra("com.renmenix.findery.extras.AUTH.facebook.MODE", mode);
        intent.putExtra("com.renmenix.findery.extras.API.general.USER_NAME", name);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckFacebookFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_FACEBOOK_FAILED");

        intent.putStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckFacebookNoSuchUser() {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_FACEBOOK_NO_SUCH_USER");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckGoogleSuccess(String id, String email, String token, int mode, String name) {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_GOOGLE_SUCCESS");

        intent.putExtra("com.renmenix.findery.extras.AUTH.google.ID", id);
        intent.putExtra("com.renmenix.findery.extras.AUTH.google.EMAIL", email);
        intent.putExtra("com.renmenix.findery.extras.AUTH.google.TOKEN", token);
        intent.putExtra("com.renmenix.findery.extras.AUTH.google.MODE", mode);
        intent.putExtra("com.renmenix.findery.extras.API.general.USER_NAME", name);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckGoogleFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_GOOGLE_FAILED");

        intent.putStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckGoogleNoSuchUser() {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_GOOGLE_NO_SUCH_USER");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastAuthorApiId(long apiId) {
        Intent intent = new Intent("com.renmenix.findery.event.author_info.API_ID");

        intent.putExtra("com.renmenix.findery.extra.author_info.API_ID", apiId);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastAuthorInvalidUsername() {
        Intent intent = new Intent("com.renmenix.findery.event.author.INVALID_USERNAME");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A single method covers both outcomes. Success or failure is carried only by the action, and
     * no extras are added.
     */
    private void broadcastPasswordReset(boolean success) {
        Intent intent = new Intent(success ? "com.renmenix.findery.event.PASSWORD_RESET_SUCCESS"
                : "com.renmenix.findery.event.PASSWORD_RESET_FAILED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastAddUpdateNotemap(long apiId) {
        Intent intent = new Intent("com.renmenix.findery.event.ADD_UPDATE_NOTEMAP");

        intent.putExtra("com.renmenix.findery.extra.ADD_UPDATE_NOTEMAP", apiId);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastAddUpdateNotemapFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.ADD_UPDATE_NOTEMAP_FAILED");

        // The failure list goes under the same extra key that broadcastAddUpdateNotemap uses for
        // the notemap id, so receivers must tell the two cases apart by the action.
        intent.putStringArrayListExtra("com.renmenix.findery.extra.ADD_UPDATE_NOTEMAP", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns null, and logs which key was missing, when either the type or the sub type has no
     * entry. Callers must handle null as "no such request".
     */
    private IRequest lookupAssociationRequest(int type, int subType) {
        IRequest rv = null;

        if (ASSOCIATIONS.containsKey(type)) {
            Map<Integer, IRequest> methods = ASSOCIATIONS.get(type);

            if (methods.containsKey(subType)) {
                rv = methods.get(subType);
            } else {
                Timber.w(String.format("associations do not contains specified subtype (type=%s; subtype=%s)", type, subType));
            }
        } else {
            Timber.w(String.format("Could not locate associations (type=%s)", type));
        }

        return rv;
    }

    /**
     * Same contract as lookupAssociationRequest, but reads the post table: null when the type or
     * sub type is not registered.
     */
    private IRequest lookupPostAssociatedRequest(int type, int subType) {
        IRequest rv = null;

        if (POSTS_ASSOCIATED.containsKey(type)) {
            Map<Integer, IRequest> methods = POSTS_ASSOCIATED.get(type);

            if (methods.containsKey(subType)) {
                rv = methods.get(subType);
            } else {
                Timber.w(String.format("posts do not contain specified subtype (type=%s; subtype=%s)", type, subType));
            }
        } else {
            Timber.w(String.format("Could not locate posts (type=%s)", type));
        }

        return rv;
    }

    /**
     * Same contract as lookupAssociationRequest, but reads the delete table: null when the type or
     * sub type is not registered.
     */
    private IRequest lookupDeleteAssociatedRequest(int type, int subType) {
        IRequest rv = null;

        if (DELETES_ASSOCIATED.containsKey(type)) {
            Map<Integer, IRequest> methods = DELETES_ASSOCIATED.get(type);

            if (methods.containsKey(subType)) {
                rv = methods.get(subType);
            } else {
                Timber.w(String.format("deletes do not contain specified subtype (type=%s; subtype=%s)", type, subType));
            }
        } else {
            Timber.w(String.format("Could not locate deletes (type=%s)", type));
        }

        return rv;
    }

    /**
     * Runs one registered request against the client, using the owning object's apiId and a bundle
     * of extra parameters.
     */
    private interface IRequest {
        void execute(FinderyApiClient client, long apiId, Bundle params);
    }

    /**
     * Callback used to queue one sub request of a multi-request under its own continuation id.
     */
    private interface IEnqueueRepeatable {
        void enqueue(int type, UUID nextId);
    }

    private void startNotificationService() {
        startService(new Intent(this, NotificationsService.class));
    }
}
