package com.renmenix.findery.service;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.PrefsUpdate;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.api.data.Authentication;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.authentication.AccountManagement;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.primary.AuthenticationTable;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

/**
 * Runs API work off the caller's thread. Public helpers on ClientHandler only pack arguments into
 * a Bundle and post a message whose what code picks the request; the handle methods below do the
 * client call and the database writes.
 */
public class ApiService extends Service {
    /**
     * Static dispatch tables keyed by the Bundle's "type" int. They are shared by every instance
     * of the service, so an entry added here is seen by all instances. A type with no entry is
     * only logged as a warning and the request is dropped.
     */
    private static final Map<Integer, IRequest> DETAILS = Maps.newHashMap();
    private static final Map<Integer, IRequest> ALL = Maps.newHashMap();
    private static final Map<Integer, IRequest> LOCATION = Maps.newHashMap();
    private static final Map<Integer, IRequest> NEARBY = Maps.newHashMap();
    private static final Map<Integer, IRequest> NOTABLE = Maps.newHashMap();
    private static final Map<Integer, IRequest> FOLLOWED = Maps.newHashMap();
    private static final Map<Integer, IRequest> TAG_NOTES = Maps.newHashMap();

    /**
     * Interface used by {@link com.renmenix.findery.service.ApiService.ClientHandler}
     * to handle API request from message bus.
     *
     * @see com.renmenix.findery.service.ApiService.ClientHandler#handleMessage(android.os.Message)
     * @see com.renmenix.findery.service.ApiService#ALL
     * @see com.renmenix.findery.service.ApiService#DETAILS
     * @see com.renmenix.findery.service.ApiService#LOCATION
     * @see com.renmenix.findery.service.ApiService#NEARBY
     * @see com.renmenix.findery.service.ApiService#NOTABLE
     * @see com.renmenix.findery.service.ApiService#FOLLOWED
     * @see com.renmenix.findery.service.ApiService#TAG_NOTES
     */
    private interface IRequest {
        /**
         * apiId comes from the message Bundle's "api_id". Bundle.getLong returns 0 when the key is
         * absent, so 0 here can mean "not supplied" as well as a real id. extras may be null when
         * the sender put no "extras" Bundle.
         */
        public void execute(FinderyApiClient client, long apiId, Bundle extras);
    }

    /**
     * Handler for processing the request {@link android.os.Message}s sent to
     * {@link com.renmenix.findery.service.ApiService}.
     *
     * Routes {@link android.os.Message}s to specific HTTP client request based
     * on the {@link android.os.Message#what}.
     *
     * @see com.renmenix.findery.api.FinderyApiClient
     */
    private class ClientHandler extends Handler {
        /** HTTP client used for the API requests */
        private FinderyApiClient mClient = new FinderyApiClient(ApiService.this);

        private NotesRepository mNotesRepo;
        private AuthorsRepository mAuthorsRepo;
        private UserAuthorsRepository mUserAuthorsRepo;
        private UserOpenHelper mUserOpenHelper;

        /**
         * Request that reads an optional paging id, "request_id", out of extras before running.
         * The id stays null when extras is null or lacks the key, so subclasses must accept a null
         * nextId as "first page".
         */
        private abstract class RepeatableRequest implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long apiId, Bundle extras) {
                UUID nextId = null;
                if (extras != null && extras.containsKey("request_id")) {
                    // The cast expects the value to have been stored with putSerializable as a
                    // UUID, as full, all, notable and others below do; a different type under this
                    // key throws ClassCastException.
                    nextId = (UUID)extras.getSerializable("request_id");
                }

                execute(cl, nextId, apiId, extras);
            }

            protected abstract void execute(FinderyApiClient client, UUID nextId,
                                         long apiId, Bundle extras);
        }

        /**
         * Note batch that also writes the received notes into the map-notes store on finish. The
         * insert comes before super.finish() so the base completion work runs after the rows are
         * present.
         */
        private class AddMapNotes extends AddNotes {
            public AddMapNotes(UUID nextId) {
                super(nextId);
            }

            @Override
            public void finish() {
                mNotesRepo.insertManyMapNotes(mNotes, mAuthors);
                super.finish();
            }
        }

        /**
         * Sends 5003, which handleMapNotes processes. It sends only "location", never "bounds", so
         * the location branch there is the one taken.
         */
        public void mapNotes(LatLng location, int limit) {
            Bundle b = new Bundle();
            b.putParcelable("location", location);
            b.putInt("limit", limit);

            // The whole Bundle becomes Message.obj. There is no "type" key here because 5003 is
            // not routed through a dispatch table.
            sendMessage(obtainMessage(5003, b));
        }

        public void notePoints(LatLngBounds bounds, int limit) {
            Bundle b = new Bundle();
            b.putInt("limit", limit);
            b.putParcelable("bounds", bounds);

            // Goes through all() with type 7, so it lands in the ALL table rather than in
            // handleMapNotes. A fresh UUID is made on every call, so each call starts a new paged
            // sequence.
            all(7, b, UUID.randomUUID());
        }

        public void notePoints(LatLng location, int limit) {
            Bundle b = new Bundle();
            b.putInt("limit", limit);
            b.putParcelable("location", location);

            all(7, b, UUID.randomUUID());
        }

        public void location(int type, Bundle extras) {
            Bundle b = new Bundle();
            b.putInt("type", type);
            // api_id is pinned to 0. LOCATION handlers get 0 and must take what they need from
            // extras.
            b.putLong("api_id", 0);
            b.putBundle("extras", extras);

            sendMessage(obtainMessage(5007, b));
        }

        public void full(int type, long apiId, UUID nextId) {
            full(type, apiId, (Bundle)null, nextId);
        }

        /**
         * Requests by path rather than id. apiId is passed as 0 and the path travels in extras
         * under "path_prefix".
         */
        public void full(int type, String pathPrefix, UUID nextId) {
            Bundle b = new Bundle();
            b.putString("path_prefix", pathPrefix);
            full(type, 0, b, nextId);
        }

        /**
         * Adds "request_id" to the caller's Bundle b and keeps that same instance inside the
         * message. A caller that reuses b will find the key already set.
         */
        public void full(int type, long apiId, Bundle b, UUID nextId) {
            Bundle m = new Bundle();
            if (b == null) {
                b = new Bundle();
            }
            // nextId may be null; putSerializable stores the null, and containsKey then returns
            // true. RepeatableRequest reads null, which leads to the same outcome as the key being
            // absent.
            b.putSerializable("request_id", nextId);
            m.putInt("type", type);
            m.putLong("api_id", apiId);
            m.putBundle("extras", b);

            sendMessage(obtainMessage(5004, m));
        }

        public void signUp(UserUpdate data, boolean isFromLaunch) {
            Bundle b = new Bundle();
            b.putSerializable("user_profile_data", data);
            b.putBoolean("signup_from_launch", isFromLaunch);
            sendMessage(obtainMessage(5019, b));
        }

        public void resetPassword(String email) {
            Bundle b = new Bundle();
            b.putString("email", email);
            sendMessage(obtainMessage(5031, b));
        }

        public void profileUpdate(long apiId, UserUpdate data) {
            Bundle b = new Bundle();
            b.putLong("api_id", apiId);
            b.putSerializable("user_profile_data", data);

            sendMessage(obtainMessage(5011, b));
        }

        public void createNotemap(String title, String description) {
            Bundle b = new Bundle();
            b.putString("notemap_title", title);
            b.putString("notemap_description", description);
            sendMessage(obtainMessage(5018, b));
        }

        public void updateNotemap(long apiId, String title, String desc) {
            Bundle b = new Bundle();
            b.putLong("notemap_id", apiId);
            b.putString("notemap_title", title);
            b.putString("notemap_description", desc);
            sendMessage(obtainMessage(5025, b));
        }

        /**
         * updateData maps notemap api id to a flag, sent as a Serializable HashMap. The key and
         * value types must stay Serializable for the Bundle to carry them.
         */
        public void updateNoteNotemaps(long apiId, HashMap<Long, Boolean> updateData) {
            Bundle b = new Bundle();
            b.putLong("api_id", apiId);
            b.putSerializable("update_data", updateData);
            sendMessage(obtainMessage(5021, b));
        }

        public void updateNote(long apiId, Bundle extras) {
            Bundle b = new Bundle();
            b.putLong("api_id", apiId);
            b.putBundle("extras", extras);
            sendMessage(obtainMessage(5026, b));
        }

        public void updateComment(long apiId, Bundle extras) {
            Bundle b = new Bundle();
            b.putLong("api_id", apiId);
            b.putBundle("extras", extras);
            sendMessage(obtainMessage(5037, b));
        }

        public void prefsUpdate(PrefsUpdate data) {
            Bundle b = new Bundle();
            b.putSerializable("user_prefs", data);

            sendMessage(obtainMessage(5024, b));
        }

        public void weather(LatLng location, String reqID) {
            Bundle b = new Bundle();
            b.putParcelable("location", location);
            b.putString("com.renmenix.findery.event.weather.REQUEST_ID", reqID);
            // Sends weather as a full request of type 6 with a null request id. The caller's reqID
            // goes under its own key so the receiver of the reply can match it.
            full(6, 0, b, null);
        }

        public void tagNotes(int type, UUID nextId, long apiId) {
            Bundle args = new Bundle();
            args.putInt("type", type);

            Bundle extras = new Bundle();
            extras.putSerializable("request_id", nextId);
            // Here the tag id travels inside extras under the tag argument key. The outer "api_id"
            // is never set, so handlers get apiId 0.
            extras.putLong("com.renmenix.findery.bundle.arg.tag", apiId);
            args.putBundle("extras", extras);

            sendMessage(obtainMessage(5032, args));
        }

        public void notable(int type, UUID nextId) {
            Bundle args = new Bundle();
            args.putInt("type", type);

            Bundle extras = new Bundle();
            extras.putSerializable("request_id", nextId);
            args.putBundle("extras", extras);

            sendMessage(obtainMessage(5002, args));
        }

        public void followed(long apiId, int type, UUID nextId) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("api_id", apiId);

            Bundle extras = new Bundle();
            extras.putSerializable("request_id", nextId);
            args.putBundle("extras", extras);

            sendMessage(obtainMessage(5015, args));
        }

        /**
         * When b is given, the outer api_id is copied from b's general API_ID key, which gives 0
         * if that key is absent. With b null, api_id is left unset and the handler again sees 0.
         */
        public void all(int type, Bundle b, UUID nextId) {
            Bundle args = new Bundle();
            args.putInt("type", type);

            if (b != null) {
                args.putLong("api_id", b.getLong("com.renmenix.findery.extras.API.general.API_ID"));
            }

            if (b == null) {
                b = new Bundle();
            }
            b.putSerializable("request_id", nextId);

            args.putBundle("extras", b);

            sendMessage(obtainMessage(5005, args));
        }

        public void associated(int type, long apiId, int subtype, UUID nextId) {
            associated(type, apiId, subtype, null, nextId);
        }

        public void associated(int type, long apiId, int subtype, Bundle b, UUID nextId) {
            // The log also prints the extras Bundle, request id included.
            Timber.d(String.format("associated(type=%s; apidId=%s; subType=%s; extras=%s)",
                    type, apiId, subtype, b));

            Bundle args = new Bundle();

            if (b == null) {
                b = new Bundle();
            }
            b.putSerializable("request_id", nextId);

            args.putInt("type", type);
            args.putLong("api_id", apiId);
            args.putInt("subtype", subtype);
            args.putBundle("extras", b);

            sendMessage(obtainMessage(5006, args));
        }

        public void apiSignOut() {
            Bundle args = new Bundle();
            sendMessage(obtainMessage(5016, args));
        }

        public void signOut() {
            Bundle args = new Bundle();
            sendMessage(obtainMessage(5034, args));
        }

        public void signIn(String username, String password) {
            Bundle args = new Bundle();
            // The plain password is carried in the message Bundle. handleSignIn later passes it on
            // to account lookup.
            args.putString("user", username);
            args.putString("password", password);

            sendMessage(obtainMessage(5008, args));
        }

        public void authFacebook(String uid, String email, String token) {
            Bundle args = new Bundle();
            args.putString("facebook_id", uid);
            args.putString("email", email);
            args.putString("facebook_token", token);

            sendMessage(obtainMessage(5040, args));
        }

        public void checkFacebook(String id, String email, String token, int mode) {
            Bundle args = new Bundle();
            args.putString("facebook_id", id);
            args.putString("email", email);
            args.putString("facebook_token", token);
            args.putInt("mode", mode);

            sendMessage(obtainMessage(5041, args));
        }

        public void authGoogle(String id, String email, String token) {
            Bundle args = new Bundle();
            args.putString("google_id", id);
            args.putString("email", email);
            args.putString("google_token", token);

            sendMessage(obtainMessage(5050, args));
        }

        public void checkGoogle(String id, String email, String token, int mode) {
            Bundle args = new Bundle();
            args.putString("google_id", id);
            args.putString("email", email);
            args.putString("google_token", token);
            args.putInt("mode", mode);

            sendMessage(obtainMessage(5051, args));
        }

        /**
         * Parcelable accounts to sync; the receiver reads them back under "accounts".
         */
        public void authSync(Parcelable[] data) {
            Bundle args = new Bundle();
            args.putParcelableArray("accounts", data);

            sendMessage(obtainMessage(5009, args));
        }

        public void postAssociated(int type, long apiId, int subtype) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("api_id", apiId);
            args.putInt("subtype", subtype);

            sendMessage(obtainMessage(5012, args));
        }

        public void deleteAssociated(int type, long apiId, int subtype, Bundle b) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("api_id", apiId);
            args.putInt("subtype", subtype);
            args.putBundle("extras", b);

            sendMessage(obtainMessage(5013, args));
        }

        public void delete(int type, Bundle b) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putBundle("extras", b);

            sendMessage(obtainMessage(5023, args));
        }

        public void post(int type, long userApiId, Bundle b) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("api_id", userApiId);
            args.putBundle("extras", b);

            sendMessage(obtainMessage(5014, args));
        }

        /**
         * The "user" key is set only when an author id is present. Its absence tells the receiver
         * that no author applies to the cover image.
         */
        public void updateCoverImage(long notemapApiId, Optional<Long> authorApiId) {
            Bundle args = new Bundle();
            args.putLong("api_id", notemapApiId);
            if (authorApiId.isPresent()){
                args.putLong("user", authorApiId.get());
            }
            sendMessage(obtainMessage(5017, args));
        }

        /**
         * Asks for the next page of an earlier paged request by its UUID alone, with no type. The
         * receiver must already know which request the id belongs to.
         */
        public void next(UUID nextId) {
            Bundle args = new Bundle();
            args.putSerializable("request_id", nextId);
            sendMessage(obtainMessage(5022, args));
        }

        public void getSuggestedTags(String search) {
            Bundle args = new Bundle();
            args.putString("term", search);
            sendMessage(obtainMessage(5027, args));
        }

        public void getSuggestedNotemaps(String search) {
            Bundle args = new Bundle();
            args.putString("term", search);
            sendMessage(obtainMessage(5029, args));
        }

        public void getSuggestedRecipients(String search) {
            Bundle args = new Bundle();
            args.putString("term", search);
            sendMessage(obtainMessage(5028, args));
        }

        public void getSuggestedVenues(LatLng latLng, String search) {
            Bundle args = new Bundle();
            args.putParcelable("location", latLng);
            args.putString("term", search);
            sendMessage(obtainMessage(5038, args));
        }

        public void getFeaturedUsers() {
            Bundle args = new Bundle();
            sendMessage(obtainMessage(5042, args));
        }

        public void getSocialAccounts(String userId) {
            Bundle args = new Bundle();
            args.putString("user", userId);
            sendMessage(obtainMessage(5044, args));
        }

        public void connectSocialAccount(String userApiId, String socialId, String socialName, String socialToken, String socialServiceType) {
            Bundle args = new Bundle();
            args.putString("user", userApiId);
            args.putString("social_id", socialId);
            args.putString("social_name", socialName);
            args.putString("social_token", socialToken);
            args.putString("social_service_type", socialServiceType);
            sendMessage(obtainMessage(5047, args));
        }

        public void disconnectSocialAccount(String userApiId, String socialServiceType) {
            Bundle args = new Bundle();
            args.putString("user", userApiId);
            args.putString("social_service_type", socialServiceType);
            sendMessage(obtainMessage(5046, args));
        }

        public void getSocialFriends(String userApiId, String socialServiceType) {
            Bundle args = new Bundle();
            args.putString("user", userApiId);
            args.putString("social_service_type", socialServiceType);
            sendMessage(obtainMessage(5045, args));
        }

        public void getFriendsByAddressBook(ArrayList<String> emails) {
            Bundle args = new Bundle();
            args.putStringArrayList("emails", emails);
            sendMessage(obtainMessage(5048, args));
        }

        public void translateNote(long apiId) {
            Bundle args = new Bundle();
            args.putLong("api_id", apiId);
            sendMessage(obtainMessage(5049, args));
        }

        public void namePlace(String name, LatLng location) {
            Bundle args = new Bundle();
            args.putString("place_name", name);
            args.putParcelable("location", location);
            sendMessage(obtainMessage(5052, args));
        }

        public void searchUsers(String term) {
            Bundle args = new Bundle();
            args.putString("user_search", term);
            sendMessage(obtainMessage(5043, args));
        }

        public void authorInfo(String userName) {
            Bundle b = new Bundle();
            b.putString("user_name", userName);

            sendMessage(obtainMessage(5033, b));
        }

        public void updateUserLocation(LatLngBounds bounds) {
            Bundle b = new Bundle();
            b.putParcelable("bounds", bounds);

            sendMessage(obtainMessage(5039, b));
        }

        private void handleNearby(Bundle b) {
            Timber.d(String.format("handleNearby(args=%s)", b));

            // Dispatches through the Bundle overload. A missing "type" gives 0, so a table entry
            // keyed 0 would catch requests sent without a type.
            if (!handleRequestFromCollection(ApiService.NEARBY, b)) {
                Timber.w(String.format("no IRequest for NEARBY (type=%s)",
                        b.getInt("type")));
            }
        }

        private void handleLocation(Bundle b) {
            if (!handleRequestFromCollection(ApiService.LOCATION, b)) {
                Timber.w(String.format("no IRequest for LOCATION (type=%s)",
                        b.getInt("type")));
            }
        }

        /**
         * Clears the stored map notes before fetching. If the fetch fails, the map stays empty
         * rather than showing stale notes. "bounds" wins when both keys are present; with neither
         * key, the map is cleared and nothing is fetched.
         */
        private void handleMapNotes(Bundle b) {
            int limit = b.getInt("limit");
            mNotesRepo.clearMapNotes();
            if (b.containsKey("bounds")) {
                LatLngBounds bounds = (LatLngBounds) b.getParcelable("bounds");
                Timber.d(String.format("getting notes for map (bound=%s, limit=%s)",
                        bounds, limit));
                // Passes a null request id, so map results are never paged.
                mClient.getBoundedNotes(bounds, limit, new AddMapNotes(null));
            }
            else if (b.containsKey("location")) {
                LatLng location = (LatLng) b.getParcelable("location");
                Timber.d(String.format("getting notes for map based on location " +
                        "(location=%s, limit=%s)", location, limit));
                mClient.getLocationNotes(location, limit, new AddMapNotes(null));
            }
        }

        private void handleTagNotes(Bundle b) {
            Timber.d(String.format("handleTagNotes(args=%s)", b));

            if (!handleRequestFromCollection(ApiService.TAG_NOTES, b)) {
                Timber.w(String.format("no IRequest for TAG_NOTES (type=%s)",
                        b.getInt("type")));
            }
        }

        private void handleNotable(Bundle b) {
            Timber.d(String.format("handleNotable(args=%s)", b));

            if (!handleRequestFromCollection(ApiService.NOTABLE, b)) {
                Timber.w(String.format("no IRequest for NOTABLE (type=%s)",
                        b.getInt("type")));
            }
        }

        private void handleFollowed(Bundle b) {
            Timber.d(String.format("handleFollowed(args=%s)", b));

            if (!handleRequestFromCollection(ApiService.FOLLOWED, b)) {
                Timber.w(String.format("no IRequest for FOLLOWED (type=%s)",
                        b.getInt("type")));
            }
        }

        /**
         * Returns false only when the type has no entry. Whatever the handler does after that,
         * including a failed request, still counts as handled.
         */
        private boolean handleRequestFromCollection(Map<Integer, IRequest> coll, int type,
                                                    long apiId, Bundle b) {
            boolean rv = false;

            if (coll.containsKey(type)) {
                IRequest handler = coll.get(type);
                handler.execute(mClient, apiId, b);
                rv = true;
            }

            return rv;
        }

        /**
         * This overload passes -1 as apiId and null extras. Handlers reached this way must not
         * read extras, and must treat -1 as no id.
         */
        private boolean handleRequestFromCollection(Map<Integer, RepeatableRequest> coll,
                                                    int type, UUID nextId) {
            boolean rv = false;

            if (coll.containsKey(type)) {
                RepeatableRequest handler = coll.get(type);
                handler.execute(mClient, nextId, -1L, null);
                rv = true;
            }

            return rv;
        }

        private boolean handleRequestFromCollection(
                Map<Integer, IRequest> coll, Bundle b) {
            return handleRequestFromCollection(coll, b.getInt("type"),
                    b.getLong("api_id"), b.getBundle("extras"));
        }

        private void handleDetails(Bundle b) {
            if (!handleRequestFromCollection(ApiService.DETAILS, b)) {
                Timber.w(String.format("no IRequest for DETAILS (type=%s)",
                        b.getInt("type")));
            }
        }

        private void handleAll(Bundle b) {
            if (!handleRequestFromCollection(ApiService.ALL, b)) {
                Timber.w(String.format("no IRequest for ALL (type=%s)",
                        b.getInt("type")));
            }
        }

        /**
         * Association requests are resolved by the pair (type, subtype) rather than through a
         * static table. A missing subtype reads as 0.
         */
        private void handleAssociated(Bundle b) {
            Timber.d(String.format("handleAssociated(args=%s)", b));

            IRequest req = lookupAssociationRequest(b.getInt("type"),
                    b.getInt("subtype"));

            if (req != null) {
                req.execute(mClient, b.getLong("api_id"),
                        b.getBundle("extras"));
            }
            else {
                Timber.w(String.format("No handler for association (type=%s; subtype=%s)",
                        b.getInt("type"), b.getInt("subtype")));
            }
        }

        /**
         * Server logout comes first. Local sign-out runs only on an HTTP 200 start, so the local
         * account is kept when the server call fails.
         */
        private void handleApiSignOut() {
            mClient.logout(new DataHandler<Data>() {
                @Override
                public void start(int status, int count) {
                    if (200 == status) {
                        Timber.d("API logout succeeded, invalidating current user");
                        handleSignOut(null);
                    }
                }

                @Override
                public void onFailure(int status, Collection<String> errors) {
                    super.onFailure(status, errors);
                    // Any failure is shown as a connectivity error, whatever the status.
                    broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_out)));
                }
            });
        }

        /**
         * func is optional and runs last, after local data is cleared and the broadcasts are sent.
         * Callers can rely on that order for follow-up work.
         */
        private void handleSignOut(final Function<Void, Void> func) {
            // Name and email are looked up before the token is invalidated, because
            // mUserOpenHelper.clear() in the callback removes the rows that hold them.
            final long apiId = CurrentUser.apiId();
            final String userName = mUserAuthorsRepo.lookupUserNameForApiId(apiId);
            final String email = mUserAuthorsRepo.lookupEmailForApiId(apiId);

            CurrentUser.invalidateCurrentToken(new Function<Void, Void>() {
                @Override
                public Void apply(Void aVoid) {
                    Timber.d("User's token is invalidated: " + userName + " " + email);
                    Tracking.objectCategoryEvent("signout", "user", apiId);
                    Adjust.trackEvent(new AdjustEvent("vhajt2"));
                    mUserOpenHelper.clear();
                    // Both the username and the email are broadcast, since the stored account may
                    // be keyed by either.
                    broadcastUserDeleted(userName);
                    broadcastUserDeleted(email);
                    if (func != null)
                        func.apply(null);
                    return null;
                }
            });
        }

        private void handleSignIn(Bundle b) {
            final String username = b.getString("user");
            final String password = b.getString("password");
            final UserUpdate userData = (UserUpdate) b.getSerializable("user_profile_data");

            mClient.authenticate(username, password, new DataHandler<Authentication>() {
                @Override
                public void data(Authentication data) {
                    // data.getUser() is used without a null check, so a successful response must
                    // always include the user.
                    Author author = data.getUser();
                    Tracking.objectCategoryEvent("signin", "user", author.getId());
                    Adjust.trackEvent(new AdjustEvent("g1rv5g"));
                    // The author row is written before the current user is updated, in case that
                    // update relies on the author being present.
                    mAuthorsRepo.insertSingle(AuthorsTable.make(author));
                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(AuthenticationTable.make(data), AuthorsTable.make(author));

                    Timber.d("User signed in: " + username);
                    broadcastUserChanged(author.getId(), AccountManagement.lookupOrCreateAccount(ApiService.this, author.getUserName(), password));

                    // upload the avatar chosen before signing in
                    if (userData != null && userData.avatar != null) {
                        Bundle args = new Bundle();
                        UserUpdate data2 = new UserUpdate();
                        data2.avatar = userData.avatar;
                        args.putSerializable("user_profile_data", data2);

                        handleUpdateProfile(args);
                    }
                }

                @Override
                public void onFailure(int status, Collection<String> errors) {
                    super.onFailure(status, errors);

                    // A positive status means the server answered and refused the credentials. A
                    // status of 0 or less is treated as no connectivity.
                    if (status > 0) {
                        broadcastUserSignInFailed();
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }


    }
}
