package com.renmenix.findery.service;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.Maps;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.WeatherConditions;
import com.renmenix.findery.api.json.DataBuilder;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.helpers.TransientOpenHelper;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.BlogFeaturesRepository;
import com.renmenix.findery.data.repositories.CommentsRepository;
import com.renmenix.findery.data.repositories.DestinationsRepository;
import com.renmenix.findery.data.repositories.ExternalMediaRepository;
import com.renmenix.findery.data.repositories.NewsRepository;
import com.renmenix.findery.data.repositories.NotePointsRepository;
import com.renmenix.findery.data.repositories.NotemapsRepository;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.data.repositories.PlacesRepository;
import com.renmenix.findery.data.repositories.TagsRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.data.repositories.UserCommentsRepository;
import com.renmenix.findery.data.repositories.UserNotemapsRepository;
import com.renmenix.findery.data.repositories.UserNotesRepository;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

/**
 * Bound service that turns request messages into calls on FinderyApiClient and stores the results
 * through the repositories. Work is queued on ClientHandler, so messages are handled one at a
 * time, in the order they are sent, on the looper passed to it.
 */
public class ApiService extends Service {

    /**
     * The request tables below are static but filled by each ClientHandler constructor. Building a
     * second handler replaces every entry with request objects bound to that newer handler and its
     * repositories. The key is the content type or relation code that the handle methods use for
     * lookup.
     */
    static private final Map<Integer, IRequest> POSTS_ASSOCIATED_AUTHORS = Maps.newHashMap();
    static private final Map<Integer, IRequest> POSTS_ASSOCIATED_NOTEMAPS = Maps.newHashMap();

    static private final Map<Integer, IRequest> DELETES_ASSOCIATED_AUTHORS = Maps.newHashMap();
    static private final Map<Integer, IRequest> DELETES_ASSOCIATED_NOTEMAPS = Maps.newHashMap();

    static private final Map<Integer, IRequest> POSTS = Maps.newHashMap();

    static private final Map<Integer, IRequest> DELETES = Maps.newHashMap();

    static private final Map<Integer, IRequest> ASSOCIATIONS_NOTES = Maps.newHashMap();
    static private final Map<Integer, IRequest> ASSOCIATIONS_NOTEMAPS = Maps.newHashMap();
    static private final Map<Integer, IRequest> ASSOCIATIONS_AUTHORS = Maps.newHashMap();
    static private final Map<Integer, IRequest> ASSOCIATIONS_DESTINATIONS = Maps.newHashMap();

    static private final Map<Integer, IRequest> DETAILS = Maps.newHashMap();

    static private final Map<Integer, IRequest> ALL = Maps.newHashMap();

    static private final Map<Integer, IRequest> LOCATION = Maps.newHashMap();

    static private final Map<Integer, IRequest> NEARBY = Maps.newHashMap();

    static private final Map<Integer, IRequest> NOTABLE = Maps.newHashMap();

    static private final Map<Integer, IRequest> FOLLOWED = Maps.newHashMap();

    /**
     * Holds RepeatableRequest rather than IRequest, so news entries must accept the next-page id
     * that repeatable requests take.
     */
    static private final Map<Integer, ClientHandler.RepeatableRequest> NEWS = Maps.newHashMap();

    static private final Map<Integer, IRequest> SEARCH = Maps.newHashMap();

    static private final Map<Integer, IRequest> TAG_NOTES = Maps.newHashMap();


    /**
     * Runs on the looper given to its constructor, so every handleMessage call and every write
     * done from it happens on that one thread. The static ARG_ keys name Bundle entries that are
     * shared with senders, so a renamed key must change on both sides.
     */
    private class ClientHandler extends Handler {

        static private final String ARG_USER = "user";

        static private final String ARG_TYPE = "type";
        static private final String ARG_SUBTYPE = "subtype";

        static private final String ARG_TERM = "term";

        static private final String ARG_UPDATE_DATA = "update_data";

        static private final String ARG_WHO = "who";

        static private final String ARG_SOCIAL_NAME = "social_name";
        static private final String ARG_SOCIAL_ID = "social_id";
        static private final String ARG_SOCIAL_SERVICE = "social_service_type";
        static private final String ARG_SOCIAL_TOKEN = "social_token";
        
        static private final String ARG_USER_NAME = "user_name";

        static private final String ARG_USER_PROFILE_DATA = "user_profile_data";
        static private final String ARG_USER_PREFS = "user_prefs";
        static private final String ARG_USER_SEARCH = "user_search";

        /**
         * The codes must stay unique, because handleMessage switches on them and a code listed
         * twice would not compile.
         */
        static private final int MSG_NEARBY = 5001;
        static private final int MSG_NOTABLE = 5002;
        static private final int MSG_MAP_NOTES = 5003;
        static private final int MSG_DETAILS = 5004;
        static private final int MSG_ALL = 5005;
        static private final int MSG_ASSOCIATED = 5006;
        static private final int MSG_LOCATION = 5007;
        static private final int MSG_SIGN_IN = 5008;
        static private final int MSG_AUTH_SYNC = 5009;
        static private final int MSG_NEWS = 5010;
        static private final int MSG_PROFILE_UPDATE = 5011;
        static private final int MSG_POST_ASSOCIATED = 5012;
        static private final int MSG_DELETE_ASSOCIATED = 5013;
        static private final int MSG_POST = 5014;
        static private final int MSG_FOLLOWED = 5015;
        static private final int MSG_API_SIGN_OUT = 5016;
        static private final int MSG_UPDATE_COVER_IMAGE = 5017;
        static private final int MSG_NOTEMAP_CREATE = 5018;
        static private final int MSG_SIGN_UP = 5019;
        static private final int MSG_SEARCH = 5020;
        static private final int MSG_NOTE_UPDATE_NOTEMAPS = 5021;
        static private final int MSG_NEXT = 5022;
        static private final int MSG_DELETE = 5023;
        static private final int MSG_UPDATE_PREFS = 5024;
        static private final int MSG_NOTEMAP_UPDATE = 5025;
        static private final int MSG_NOTE_UPDATE = 5026;
        static private final int MSG_SUGGESTED_TAGS = 5027;
        static private final int MSG_SUGGESTED_RECIPIENTS = 5028;
        static private final int MSG_SUGGESTED_NOTEMAPS = 5029;
        static private final int MSG_RESET_PASSWORD = 5031;
        static private final int MSG_TAG_NOTES = 5032;
        static private final int MSG_AUTHOR_INFO_USERNAME = 5033;
        static private final int MSG_SIGN_OUT = 5034;
        static private final int MSG_COMMENT_UPDATE = 5037;
        static private final int MSG_SUGGESTED_VENUES = 5038;
        static private final int MSG_UPDATE_USER_LOCATION = 5039;
        static private final int MSG_AUTH_FACEBOOK = 5040;
        static private final int MSG_CHECK_FACEBOOK = 5041;
        static private final int MSG_FEATURED_USERS = 5042;
        static private final int MSG_SEARCH_USERS = 5043;
        static private final int MSG_SOCIAL_ACCOUNTS = 5044;
        static private final int MSG_SOCIAL_FRIENDS = 5045;
        static private final int MSG_DISCONNECT_SOCIAL_ACCOUNT = 5046;
        static private final int MSG_CONNECT_SOCIAL_ACCOUNT = 5047;
        static private final int MSG_FRIENDS_ADDRESSBOOK = 5048;
        static private final int MSG_TRANSLATE_NOTE = 5049;
        static private final int MSG_AUTH_GOOGLE = 5050;
        static private final int MSG_CHECK_GOOGLE = 5051;
        static private final int MSG_NAME_PLACE = 5052;

        private FinderyApiClient mClient;
        private DatabaseTransaction mDatabaseTransaction;

        private UserOpenHelper mUserOpenHelper;

        private NotemapsRepository mNotemapsRepo;
        private NotesRepository mNotesRepo;
        private NotePointsRepository mNotePointsRepo;
        private AuthorsRepository mAuthorsRepo;
        private PlacesRepository mPlacesRepo;
        private ExternalMediaRepository mExternalMediaRepo;
        private TagsRepository mTagsRepo;
        private BlogFeaturesRepository mBlogFeaturesRepo;
        private CommentsRepository mCommentsRepo;
        private NewsRepository mNewsRepo;
        private DestinationsRepository mDestinationsRepo;

        private UserNotesRepository mUserNotesRepo;
        private UserNotemapsRepository mUserNotemapsRepo;
        private UserAuthorsRepository mUserAuthorsRepo;
        private UserCommentsRepository mUserCommentsRepo;

        /**
         * Shared state on the handler thread; it is only safe to read and write from
         * handleMessage.
         */
        private boolean mUpdateProfileInProgress = false;


        /**
         * Repeatable, so the same request can be run again with a fresh nextId to page through the
         * results.
         */
        private class NotemapAll extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long apiId, Bundle extras) {
                // The results are stored without linking them to any note or author.
                client.getNotemaps(apiId, new AddNotemapsNoAssociation(nextId));
            }
        }

        private class NotemapNotable extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long apiId, Bundle extras) {
                client.getNotableNotemaps(new AddNotemapsNotable(nextId));
            }
        }

        private class BlogFeatureAll extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long apiId, Bundle extras) {
                // The handler collects every feature first and writes them in one insertMany call
                // from finish(). If the stream ends before finish(), nothing is written.
                client.getBlogFeatures(new CollectBlogFeatures(nextId) {
                    @Override
                    public void finish() {
                        mBlogFeaturesRepo.insertMany(mValues);
                    }
                });
            }
        }

        private class DestinationsAll extends RepeatableRequest {

            @Override
            protected void execute(FinderyApiClient client, UUID nextId, long apiId, Bundle extras) {
                // The old rows are cleared only once start() reports the response. finish() then
                // inserts the complete new set, so the table always mirrors the latest full
                // response.
                mClient.getDestinations(new CollectDestinations(nextId) {
                    @Override
                    public void start(int status, int count) {
                        mDestinationsRepo.clear();
                    }

                    @Override
                    public void finish() {
                        mDestinationsRepo.insertMany(mValues);
                    }
                });
            }
        }

        /**
         * The category passed to super must match the key this request is stored under in SEARCH:
         * 1 for notes, 2 for notemaps and 3 for authors. The same holds for the two search classes
         * below.
         */
        private class SearchNotesRequest extends SearchRequest<Note> {

            public SearchNotesRequest() {
                super(1, DataBuilder.NOTE);
            }

            /**
             * A new handler is made for each page, so results from different pages are tagged with
             * their own nextId.
             */
            @Override
            protected DataHandler<Note> handler(UUID nextId) {
                return new AddSearchNotes(nextId);
            }

        }

        private class SearchNotemapsRequest extends SearchRequest<Notemap> {

            public SearchNotemapsRequest() {
                super(2, DataBuilder.NOTEMAP);
            }

            @Override
            protected DataHandler<Notemap> handler(UUID nextId) {
                return new AddSearchNotemaps(nextId);
            }
        }

        private class SearchAuthorsRequest extends SearchRequest<Author> {

            public SearchAuthorsRequest() {
                super(3, DataBuilder.AUTHOR);
            }

            @Override
            protected DataHandler<Author> handler(UUID nextId) {
                return new AddSearchAuthors(nextId);
            }

        }

        /**
         * Weather is not stored. It is broadcast together with the caller's request id so the
         * caller can match the reply to its own request.
         */
        private class WeatherDetails implements IRequest {

            @Override
            public void execute(FinderyApiClient client, long apiId, Bundle extras) {
                // A missing extras bundle gives a null location here.
                final LatLng l = extras != null ? (LatLng) extras.getParcelable("location") : null;
                final String reqId = extras.getString("com.renmenix.findery.event.weather.REQUEST_ID");
                // The data is cast to WeatherConditions, so the callback assumes the weather
                // endpoint only ever returns that type.
                mClient.getWeather(l, new DataHandler() {
                    @Override
                    public void data(Data data) {
                        broadcastWeather((WeatherConditions) data, reqId);
                    }
                });
            }

        }

        /**
         * The request tables are filled before the repositories exist. This works because the
         * request objects read the repository fields only when their callbacks run, not when they
         * are built.
         */
        public ClientHandler(Looper mainLooper) {
            super(mainLooper);
            mClient = new FinderyApiClient(ApiService.this);
            initRequestHandlers();
            initRepos();
        }

        /**
         * The keys are shared codes, so the same number can mean different things in different
         * tables. For example, 9 is followers in the authors table, and 11 is favoriters for notes
         * but favorites for authors. Each handle method picks its table by message type and then
         * looks up the code in it.
         */
        private void initRequestHandlers() {
            ASSOCIATIONS_NOTES.put(0, new NoteNotemaps());
            ASSOCIATIONS_NOTES.put(3, new NoteTags());
            ASSOCIATIONS_NOTES.put(4, new NoteFinders());
            ASSOCIATIONS_NOTES.put(11, new NoteFavoriters());
            ASSOCIATIONS_NOTES.put(5, new NoteComments());
            ASSOCIATIONS_NOTES.put(15, new NoteFlags());
            ASSOCIATIONS_NOTES.put(16, new NoteRecipients());
            ASSOCIATIONS_NOTEMAPS.put(1, new NotemapNotes());
            ASSOCIATIONS_DESTINATIONS.put(1, new DestinationNotes());
            ASSOCIATIONS_DESTINATIONS.put(0, new DestinationNotemaps());
            ASSOCIATIONS_AUTHORS.put(9, new AuthorFollowers());
            ASSOCIATIONS_AUTHORS.put(10, new AuthorFollowing());
            ASSOCIATIONS_AUTHORS.put(11, new AuthorFavorites());
            ASSOCIATIONS_AUTHORS.put(1, new AuthorNotes());
            ASSOCIATIONS_AUTHORS.put(0, new AuthorNotemaps());
            DETAILS.put(1, new NoteDetails());
            DETAILS.put(0, new NotemapDetails());
            DETAILS.put(6, new WeatherDetails());
            DETAILS.put(8, new AuthorDetails());
            ALL.put(1, new NoteAll());
            ALL.put(0, new NotemapAll());
            ALL.put(2, new BlogFeatureAll());
            ALL.put(7, new NotePointAll());
            ALL.put(18, new DestinationsAll());
            LOCATION.put(1, new NoteLocation());
            LOCATION.put(0, new NotemapLocation());
            NEARBY.put(1, new NoteNearbyLocation());
            NOTABLE.put(1, new NoteNotable());
            NOTABLE.put(0, new NotemapNotable());
            FOLLOWED.put(0, new NotemapFollowed());
            FOLLOWED.put(12, new PlacesFollowed());
            NEWS.put(1, new NewsRequest());
            TAG_NOTES.put(1, new TagNotes());
            SEARCH.put(1, new SearchNotesRequest());
            SEARCH.put(2, new SearchNotemapsRequest());
            SEARCH.put(3, new SearchAuthorsRequest());
            POSTS_ASSOCIATED_AUTHORS.put(9, new PostAuthorFollower());
            POSTS_ASSOCIATED_AUTHORS.put(13, new PostAuthorBlocker());
            POSTS_ASSOCIATED_NOTEMAPS.put(9, new PostNotemapFollower());
            DELETES_ASSOCIATED_AUTHORS.put(9, new DeleteAuthorFollower());
            DELETES_ASSOCIATED_AUTHORS.put(13, new DeleteAuthorBlocker());
            DELETES_ASSOCIATED_NOTEMAPS.put(9, new DeleteNotemapFollower());
            POSTS.put(1, new PostNote());
            POSTS.put(11, new PostNoteFavorite());
            POSTS.put(17, new PostCommentFavorite());
            POSTS.put(4, new PostNoteFoundStatus());
            POSTS.put(5, new PostComment());
            POSTS.put(14, new PostInvite());
            POSTS.put(15, new PostNoteFlag());
            DELETES.put(11, new DeleteNoteFavorite());
            DELETES.put(17, new DeleteCommentFavorite());
            DELETES.put(0, new DeleteNotemap());
            DELETES.put(1, new DeleteNote());
            DELETES.put(5, new DeleteComment());
        }

        /**
         * The transient repositories are built first; user repositories are independent of them.
         */
        private void initRepos() {
            initTransientRepos();
            initUserRepos();
        }

        /**
         * User-owned rows live in their own database through UserOpenHelper and UserContract. They
         * are kept apart from the transient cache, so clearing one does not touch the other.
         */
        private void initUserRepos() {
            mUserOpenHelper = new UserOpenHelper(ApiService.this);
            FinderyContract contract = UserContract.instance();
            mUserAuthorsRepo = new UserAuthorsRepository(ApiService.this, contract, mUserOpenHelper);
            mUserNotesRepo = new UserNotesRepository(ApiService.this, contract, mUserOpenHelper);
            mUserNotemapsRepo = new UserNotemapsRepository(ApiService.this, contract, mUserOpenHelper);
            mUserCommentsRepo = new UserCommentsRepository(ApiService.this, contract, mUserOpenHelper);
        }

        /**
         * One open helper and one contract are shared by all transient repositories and by
         * mDatabaseTransaction. A transaction started there therefore covers writes made by these
         * repositories.
         */
        private void initTransientRepos() {
            TransientOpenHelper openHelper = new TransientOpenHelper(ApiService.this);
            FinderyContract contract = TransientContract.instance();
            mDatabaseTransaction = new DatabaseTransaction(ApiService.this, contract, openHelper);
            mNotemapsRepo = new NotemapsRepository(ApiService.this, contract, openHelper);
            mNotesRepo = new NotesRepository(ApiService.this, contract, openHelper);
            mNotePointsRepo = new NotePointsRepository(ApiService.this, contract, openHelper);
            mAuthorsRepo = new AuthorsRepository(ApiService.this, contract, openHelper);
            mPlacesRepo = new PlacesRepository(ApiService.this, contract, openHelper);
            mExternalMediaRepo = new ExternalMediaRepository(ApiService.this, contract, openHelper);
            mTagsRepo = new TagsRepository(ApiService.this, contract, openHelper);
            mBlogFeaturesRepo = new BlogFeaturesRepository(ApiService.this, contract, openHelper);
            mCommentsRepo = new CommentsRepository(ApiService.this, contract, openHelper);
            mNewsRepo = new NewsRepository(ApiService.this, contract, openHelper);
            mDestinationsRepo = new DestinationsRepository(ApiService.this, contract, openHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every sender must put a Bundle, or null, in obj. Any other type fails this cast on
            // the handler thread.
            Bundle args = (Bundle) msg.obj;
            switch (msg.what) {
                case MSG_NEARBY:
                    handleNearby(args);
                    break;
                case MSG_NOTABLE:
                    handleNotable(args);
                    break;
                case MSG_MAP_NOTES:
                    handleMapNotes(args);
                    break;
                case MSG_DETAILS:
                    handleDetails(args);
                    break;
                case MSG_ALL:
                    handleAll(args);
                    break;
                case MSG_ASSOCIATED:
                    handleAssociated(args);
                    break;
                case MSG_LOCATION:
                    handleLocation(args);
                    break;
                case MSG_SIGN_IN:
                    handleSignIn(args);
                    break;
                case MSG_SIGN_OUT:
                    // Signing out runs with no arguments and then falls through, so MSG_SIGN_OUT
                    // also runs the auth sync with the message's own args.
                    handleSignOut(null);
                    // falls through to the auth sync
                case MSG_AUTH_SYNC:
                    handleAuthSync(args);
                    break;
                case MSG_NEWS:
                    handleNews(args);
                    break;
                case MSG_PROFILE_UPDATE:
                    handleUpdateProfile(args);
                    break;
                case MSG_POST_ASSOCIATED:
                    handlePostAssociated(args);
                    break;
                case MSG_DELETE_ASSOCIATED:
                    handleDeleteAssociated(args);
                    break;
                case MSG_POST:
                    handlePost(args);
                    break;
                case MSG_FOLLOWED:
                    handleFollowed(args);
                    break;
                case MSG_API_SIGN_OUT:
                    handleApiSignOut();
                    break;
                case MSG_UPDATE_COVER_IMAGE:
                    handleUpdateCoverImage(args);
                    break;
                case MSG_NOTEMAP_CREATE:
                    handleCreateNotemap(args);
                    break;
                case MSG_SIGN_UP:
                    handleSignUp(args);
                    break;
                case MSG_SEARCH:
                    handleSearch(args);
                    break;
                case MSG_NOTE_UPDATE_NOTEMAPS:
                    handleUpdateNoteNotemaps(args);
                    break;
                case MSG_NEXT:
                    handleNext(args);
                    break;
                case MSG_DELETE:
                    handleDelete(args);
                    break;
                case MSG_UPDATE_PREFS:
                    handleUpdatePrefs(args);
                    break;
                case MSG_NOTEMAP_UPDATE:
                    handleUpdateNotemap(args);
                    break;
                case MSG_NOTE_UPDATE:
                    handleUpdateNote(args);
                    break;
                case MSG_SUGGESTED_TAGS:
                    handleSuggestedTags(args);
                    break;
                case MSG_SUGGESTED_RECIPIENTS:
                    handleSuggestedRecipients(args);
                    break;
                case MSG_SUGGESTED_NOTEMAPS:
                    handleSuggestedNotemaps(args);
                    break;
                case MSG_RESET_PASSWORD:
                    handlePasswordReset(args);
                    break;
                case MSG_TAG_NOTES:
                    handleTagNotes(args);
                    break;
                case MSG_AUTHOR_INFO_USERNAME:
                    handleAuthorInfoByUserName(args);
                    break;
                case MSG_COMMENT_UPDATE:
                    handleUpdateComment(args);
                    break;
                case MSG_SUGGESTED_VENUES:
                    handleSuggestedVenues(args);
                    break;
                case MSG_UPDATE_USER_LOCATION:
                    handleUpdateUserLocation(args);
                    break;
                case MSG_AUTH_FACEBOOK:
                    handleAuthFacebook(args);
                    break;
                case MSG_CHECK_FACEBOOK:
                    handleCheckFacebook(args);
                    break;
                case MSG_FEATURED_USERS:
                    handleFeaturedUsers(args);
                    break;
                case MSG_SEARCH_USERS:
                    handleSearchUsers(args);
                    break;
                case MSG_SOCIAL_ACCOUNTS:
                    handleGetSocialAccounts(args);
                    break;
                case MSG_SOCIAL_FRIENDS:
                    handleGetSocialFriends(args);
                    break;
                case MSG_DISCONNECT_SOCIAL_ACCOUNT:
                    handleDisconnectSocialAccount(args);
                    break;
                case MSG_CONNECT_SOCIAL_ACCOUNT:
                    handleConnectSocialAccount(args);
                    break;
                case MSG_FRIENDS_ADDRESSBOOK:
                    handleGetFriendsAddressBook(args);
                    break;
                case MSG_TRANSLATE_NOTE:
                    handleTranslateNote(args);
                    break;
                case MSG_AUTH_GOOGLE:
                    handleAuthGoogle(args);
                    break;
                case MSG_CHECK_GOOGLE:
                    handleCheckGoogle(args);
                    break;
                case MSG_NAME_PLACE:
                    handleNamePlace(args);
                    break;
                // Unknown codes are dropped without any reply.
                default:
                    break;
            }
        }
        
        /**
         * With no location the request is logged and dropped, and no message is sent. The caller
         * gets no reply for that nextId.
         */
        public void nearby(int type, UUID nextId, LatLng location) {
            if (location != null) {
                Bundle l = new Bundle();
                // The location and request id travel in the nested "extras" bundle. The outer
                // bundle holds only the routing fields: type, and api_id, which is always 0 here.
                l.putParcelable("com.renmenix.findery.extras.API.general.LOCATION", location);
                l.putSerializable("request_id", nextId);
                Bundle b = new Bundle();
                b.putInt("type", type);
                b.putLong("api_id", 0);
                b.putBundle("extras", l);
                sendMessage(obtainMessage(MSG_NEARBY, b));
            } else {
                Timber.w("missing location, not running nearby request");
            }
        }

        /**
         * Sent without a request id, so the caller cannot match a reply to this particular
         * request.
         */
        public void mapNotes(LatLngBounds bounds, int limit) {
            Bundle b = new Bundle();
            b.putParcelable("bounds", bounds);
            b.putInt("limit", limit);
            sendMessage(obtainMessage(MSG_MAP_NOTES, b));
        }

        public void news(int type, UUID nextId) {
            Bundle l = new Bundle();
            // "category" carries the type; handleNews uses it to pick the entry in NEWS.
            l.putInt("category", type);
            l.putSerializable("request_id", nextId);
            sendMessage(obtainMessage(MSG_NEWS, l));
        }

        /**
         * The outer bundle holds only "category", which selects the SEARCH entry. The term, the
         * who filter, the bounds and the request id are nested in "extras" for the search request.
         * Null values are stored as they are.
         */
        public void search(String term, String who, LatLngBounds bounds, int type, UUID nextId) {
            Bundle l = new Bundle();
            l.putInt("category", type);
            Bundle extras = new Bundle();
            extras.putString("query", term);
            extras.putString(ARG_WHO, who);
            extras.putSerializable("request_id", nextId);
            extras.putParcelable("bounds", bounds);
            l.putBundle("extras", extras);
            sendMessage(obtainMessage(MSG_SEARCH, l));
        }

    }
}
