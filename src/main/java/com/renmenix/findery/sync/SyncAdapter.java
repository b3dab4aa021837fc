/*
 * Runs one backend sync for an account. onPerformSync obtains a token from CurrentUser and then
 * calls setUp, which builds an API client and a set of repositories that all share one
 * UserOpenHelper. It then runs performSync and closes the helper. performSync reads the sync type
 * and the user api id from the request extras and always refreshes the current user's author
 * record first. It then takes one branch: most branches fetch data through the client with
 * handlers that write into the shared repositories, a few only change local rows, and the
 * continuation branches read a next-page URL from SyncService.NEXT_URLS_MAP.
 */
package com.renmenix.findery.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.data.NewsItem;
import com.renmenix.findery.api.handlers.AddAuthorHandler;
import com.renmenix.findery.api.handlers.AddNewsItemUsers;
import com.renmenix.findery.api.handlers.AggregateHandler;
import com.renmenix.findery.api.handlers.UserFavoritesHandler;
import com.renmenix.findery.api.handlers.UserFollowedNotemapsHandler;
import com.renmenix.findery.api.handlers.UserFollowersHandler;
import com.renmenix.findery.api.handlers.UserFollowingHandler;
import com.renmenix.findery.api.handlers.UserNewsHandler;
import com.renmenix.findery.api.handlers.UserNoteRelationshipHandler;
import com.renmenix.findery.api.handlers.UserNotemapRelationshipHandler;
import com.renmenix.findery.api.handlers.UserNotemapsHandler;
import com.renmenix.findery.api.handlers.UserNotesHandler;
import com.renmenix.findery.api.handlers.UserPrivateNotesHandler;
import com.renmenix.findery.api.handlers.UserSettingsHandler;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.resolvers.NewsResolver;
import com.renmenix.findery.content.resolvers.Resolver;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.ExternalMediaRepository;
import com.renmenix.findery.data.repositories.NewsRepository;
import com.renmenix.findery.data.repositories.NotemapsRepository;
import com.renmenix.findery.data.repositories.PlacesRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.data.repositories.UserNotemapsRepository;
import com.renmenix.findery.data.repositories.UserNotesRepository;

import timber.log.Timber;

/**
 *  A class implementing backend synchronization logic for the given account.
 *  Instances of that class are returned from SyncService.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {


    /**
     * Set from CurrentUser when the adapter is built, but performSync overwrites it from the
     * bundle on each sync, falling back to -1 when the extra is absent. The bundle value is the
     * one every sync method uses.
     */
    private long mUserApiId = CurrentUser.apiId();

    // *** API Client ***

    private FinderyApiClient mClient;

    // **** Repositories ***

    private DatabaseTransaction mDatabaseTransaction;
    /**
     * This field and the other repositories are reassigned by setUp at the start of each sync and
     * all hold that sync's UserOpenHelper.
     */
    private AuthorsRepository mAuthorsRepo;
    private NewsRepository mNewsRepo;
    private NotemapsRepository mNotemapsRepo;
    private PlacesRepository mPlacesRepo;
    private UserAuthorsRepository mUserAuthorRepo;
    private UserNotesRepository mUserNotesRepo;
    private UserNotemapsRepository mUserNotemapsRepo;
    private ExternalMediaRepository mExternalMediaRepo;

    /**
     * Creates AbstractThreadedSyncAdapter class with given parameters.
     *
     * @param autoInitialize whether the adapter initializes itself automatically
     * @param context        provided context object of the android application
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Creates AbstractThreadedSyncAdapter with given parameters.
     *
     * @param autoInitialize     whether the adapter initializes itself automatically
     * @param allowParallelSyncs whether syncs for several accounts may run in parallel
     * @param context            provided context object of the android application
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * @see AbstractThreadedSyncAdapter#onPerformSync(Account, Bundle, String, ContentProviderClient, SyncResult)
     *
     *      Acquires a token for the account, sets up the repositories, performs api calls
     *      and stores the data in a database.
     */
    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Timber.d(String.format("sync (account=%s; bundle=%s; provider_client=%s; result=%s", account, bundle, provider, syncResult));

        // All remaining work happens inside the callback that receives the token, so nothing is
        // set up or fetched until CurrentUser hands one over.
        CurrentUser.acquireTokenForAccount(account, new Function<String, Void>() {

            @Override
            public Void apply(String token) {

                // setUp has to run before performSync because every sync method reads the client
                // and repository fields it assigns. The helper it returns is the one shared by all
                // of them.
                UserOpenHelper dh = setUp();
                SyncAdapter.this.performSync(account, token, syncResult, bundle);
                // Closed only after performSync returns, so every repository call made during the
                // sync can use it.
                dh.close();

                // Function<String, Void> needs a return value, and null is the only value of Void.
                return null;
            }
        });
    }

    /**
     * Creates the api client and repositories and returns the SQLite helper they share.
     * Be sure to close SQLite helper after usage.
     *
     * @return {@link UserOpenHelper}
     */
    private UserOpenHelper setUp() {

        Context context = getContext();

        // A new helper is created for each sync and passed to the transaction and to every
        // repository, so they all work through the same helper.
        UserOpenHelper dh = new UserOpenHelper(context);
        FinderyContract userContract = UserContract.instance();

        // The client is rebuilt for each sync together with the repositories. Handlers that
        // receive mClient below get this instance.
        mClient = new FinderyApiClient(context);

        mDatabaseTransaction = new DatabaseTransaction(context, userContract, dh);
        mNewsRepo = new NewsRepository(context, userContract, dh);
        mAuthorsRepo = new AuthorsRepository(context, userContract, dh);
        mUserAuthorRepo = new UserAuthorsRepository(context, userContract, dh);
        mUserNotesRepo = new UserNotesRepository(context, userContract, dh);
        mPlacesRepo = new PlacesRepository(context, userContract, dh);
        mNotemapsRepo = new NotemapsRepository(context, userContract, dh);
        mUserNotemapsRepo = new UserNotemapsRepository(context, userContract, dh);
        mExternalMediaRepo = new ExternalMediaRepository(context, userContract, dh);

        return dh;
    }

    /**
     * A method with app logics performing synchronisation with findery backend
     *
     * @param account    an {@link Account} object
     * @param token      an account token
     * @param syncResult an {@link SyncResult} result which communicates sync status info
     * @param bundle     a {@link Bundle} with all data that a sync requires
     */
    private void performSync(Account account, String token,
                             SyncResult syncResult, Bundle bundle) {

        // Falls back to SYNC_TYPE_USER_ONLY when the extra is absent. A type that matches no case
        // reaches default, and then the sync does nothing beyond syncUser.
        int type = bundle.getInt(
                "extra_custom_sync_type",
                CurrentUser.SYNC_TYPE_USER_ONLY
        );

        // Has to be assigned before syncUser on the next line, because syncUser and every branch
        // key their rows by mUserApiId.
        mUserApiId = bundle.getLong("extra_user_api_id", -1L);

        // Runs for every sync type before the switch, so even a local removal first updates the
        // avatar hash and fetches the user's author record.
        syncUser(account.name, token, bundle.getString("extra_avatar_hash"));

        switch (type) {
            case CurrentUser.SYNC_TYPE_ALL:
                syncAll(token);
                break;

            case CurrentUser.SYNC_TYPE_PROFILE_ONLY:
                syncProfile(token);
                break;

            case CurrentUser.SYNC_TYPE_ALL_NEWS_ONLY:
                syncNews(token);
                break;

            case CurrentUser.SYNC_TYPE_FOLLOWING_NEWS_ONLY:
                // Category 3 is the one syncNews(String) logs as following news, and category 2
                // the one it logs as @you. false asks for the latest items, not older ones.
                syncNews(3, token, false);
                break;

            case CurrentUser.SYNC_TYPE_YOU_NEWS_ONLY:
                syncNews(2, token, false);
                break;

            case CurrentUser.SYNC_TYPE_PRIVATE_NOTES_ONLY:
                syncPrivateNotes(token);
                break;

            case CurrentUser.SYNC_TYPE_PREFS_ONLY:
                syncSettings(mUserApiId, token);
                break;

            case CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY:
                // The relationship kind and the target id come from the general API extras.
                // syncSingleRelationship reads kind 1 as a note and 0 as a notemap.
                syncSingleRelationship(
                        token,
                        bundle.getInt("com.renmenix.findery.extras.API.general.TYPE"),
                        bundle.getLong("com.renmenix.findery.extras.API.general.API_ID")
                );
                break;

            case CurrentUser.TYPE_REMOVE_NOTE:
                // This case and the next three only change local rows through the repositories and
                // make no backend request.
                removeNote(bundle.getLong("com.renmenix.findery.extras.API.general.API_ID"));
                break;

            case CurrentUser.TYPE_REMOVE_NOTEMAP:
                removeNotemap(bundle.getLong("com.renmenix.findery.extras.API.general.API_ID"));
                break;

            case CurrentUser.TYPE_ADD_FOLLOWING:
                updateFollowing(bundle.getLong("com.renmenix.findery.extras.API.general.API_ID"), true);
                break;

            case CurrentUser.TYPE_REMOVE_FOLLOWING:
                updateFollowing(bundle.getLong("com.renmenix.findery.extras.API.general.API_ID"), false);
                break;

            case CurrentUser.SYNC_TYPE_PRIVATE_NOTEMAPS_ONLY:
                syncUserNotemaps(token);
                break;

            case CurrentUser.SYNC_TYPE_FOLLOWING_NEWS_CONTINUATION:
                // true makes syncNews fetch items older than the oldest one already stored in the
                // category, in place of the latest.
                syncNews(3, token, true);
                break;

            case CurrentUser.SYNC_TYPE_YOU_NEWS_CONTINUATION:
                syncNews(2, token, true);
                break;

            case CurrentUser.SYNC_TYPE_USER_NOTES_NEXT:
                // The four *_NEXT cases fetch a following page from a URL stored earlier in
                // SyncService.NEXT_URLS_MAP, so they pass no token.
                syncUserNotesNext();
                break;

            case CurrentUser.SYNC_TYPE_USER_NOTEMAPS_NEXT:
                syncUserNotemapsNext();
                break;

            case CurrentUser.SYNC_TYPE_USER_FAVORITE_NOTES_NEXT:
                syncUserFavoritesNext();
                break;

            case CurrentUser.SYNC_TYPE_USER_FOLLOWED_NOTEMAPS_NEXT:
                syncUserFollowedNotemapsNext();
                break;

            default:
                break;
        }
    }

    /**
     * Removes the user-to-note row and the news item for that note from local storage only.
     */
    private void removeNote(long notesApiId) {
        mUserNotesRepo.delete(mUserApiId, notesApiId);
        mNewsRepo.deleteNoteNewsItem(notesApiId);
    }

    /**
     * Unlike removeNote, this leaves news items alone and only deletes the user-to-notemap row
     * locally.
     */
    private void removeNotemap(long notemapApiId) {
        mUserNotemapsRepo.delete(mUserApiId, notemapApiId);
    }

    /**
     * Applies the new state locally through two repository calls: one keyed by the author alone,
     * and one keyed by the current user together with that author.
     */
    private void updateFollowing(long authorWhoseListIsChangedApiId, boolean followingUpdateStatus) {

        mUserAuthorRepo.updateFollowingStateUser(followingUpdateStatus, authorWhoseListIsChangedApiId);
        mUserAuthorRepo.updateFollowingForAuthor(mUserApiId, authorWhoseListIsChangedApiId, followingUpdateStatus);
    }

    /**
     * Runs the groups in this order: both news categories, then settings, then private notes, then
     * the profile lists. Each group issues its own requests.
     */
    private void syncAll(String token) {

        syncNews(token);
        syncSettings(mUserApiId, token);
        syncPrivateNotes(token);
        syncProfile(token);
    }

    /**
     * Favorites and followed notemaps clear their stored rows before fetching. Notes, notemaps,
     * followers and following do not.
     */
    private void syncProfile(String token) {

        syncUserNotes(token);
        syncUserNotemaps(token);
        syncUserFavorites(token);
        syncUserFollowers(token);
        syncUserFollowing(token);
        syncUserFollowedNotemaps(token);
    }

    private void syncUser(String userName, String token, String newHash) {
        Timber.i(String.format("syncing user (name=%s; hash=%s)", userName, newHash));
        // A null hash leaves the stored avatar hash as it is. Otherwise the hash is written
        // locally before the author is fetched by name.
        if (newHash != null) {
            mAuthorsRepo.updateAuthorsAvatarHash(mUserApiId, newHash);
        }

        // AddAuthorHandler receives the transaction and both author repositories, so the fetched
        // author is stored through them.
        mClient.getAuthorByName(
                userName,
                token,
                new AddAuthorHandler(mDatabaseTransaction, mAuthorsRepo, mUserAuthorRepo)
        );
    }

    private void syncNews(String token) {

        Timber.i("syncing news/following");
        // Fetches only the latest page of each category, first following (3), then @you (2).
        syncNews(3, token, false);

        Timber.i("syncing news/@you");
        syncNews(2, token, false);
    }

    private void syncUserNotes(String token) {

        Timber.i("syncing user notes");

        // The final false marks this as a first-page load. syncUserNotesNext passes true for later
        // pages.
        mClient.getNotesForUser(
                mUserApiId,
                token,
                new UserNotesHandler(mUserApiId, mDatabaseTransaction, mUserNotesRepo,
                        mUserAuthorRepo, mExternalMediaRepo, mPlacesRepo, false
                )
        );
    }

    private void syncUserNotesNext() {

        // The URL is read from the entry stored under the same type constant. A missing or empty
        // entry skips the request.
        String url = SyncService.NEXT_URLS_MAP.get(CurrentUser.SYNC_TYPE_USER_NOTES_NEXT);
        if (!TextUtils.isEmpty(url)) {
            mClient.getNotesForUserNext(
                    url,
                    new UserNotesHandler(mUserApiId, mDatabaseTransaction, mUserNotesRepo,
                            mUserAuthorRepo, mExternalMediaRepo, mPlacesRepo, true
                    )
            );
        }
    }

    private void syncUserNotemaps(String token) {

        Timber.i("syncing user notemaps");

        // The handler also receives mClient, so it can reach the same client instance. The false
        // flag marks a first-page load, as for notes.
        mClient.getNotemapsForUser(
                mUserApiId,
                token,
                new UserNotemapsHandler(
                        mUserApiId,
                        mDatabaseTransaction,
                        mUserAuthorRepo,
                        mUserNotemapsRepo,
                        mClient,
                        false
                )
        );
    }

    private void syncUserNotemapsNext() {

        String url = SyncService.NEXT_URLS_MAP.get(CurrentUser.SYNC_TYPE_USER_NOTEMAPS_NEXT);
        if (!TextUtils.isEmpty(url)) {

            mClient.getNotemapsForUserNext(
                    url,
                    new UserNotemapsHandler(
                            mUserApiId,
                            mDatabaseTransaction,
                            mUserAuthorRepo,
                            mUserNotemapsRepo,
                            mClient,
                            true
                    )
            );
        }
    }

    private void syncUserFavorites(String token) {

        Timber.i("syncing user favorites");

        // Stored note relationships and this user's favorites are cleared before the fetch, so any
        // favorite no longer returned by the backend does not remain. clearRelationships takes no
        // user id.
        mUserNotesRepo.clearRelationships();
        mUserNotesRepo.clearFavorites(mUserApiId);

        mClient.getUserFavorites(
                mUserApiId,
                token,
                new UserFavoritesHandler(mUserApiId, mDatabaseTransaction, mUserNotesRepo)
        );
    }

    private void syncUserFavoritesNext() {

        // No clearing happens here, so rows from this page are added to those stored by the
        // first-page sync.
        String url = SyncService.NEXT_URLS_MAP.get(CurrentUser.SYNC_TYPE_USER_FAVORITE_NOTES_NEXT);
        if (!TextUtils.isEmpty(url)) {

            mClient.getUserFavoritesNext(
                    url,
                    new UserFavoritesHandler(mUserApiId, mDatabaseTransaction, mUserNotesRepo)
            );
        }
    }

    private void syncUserFollowers(String token) {

        Timber.i("syncing user followers");

        // Nothing is cleared beforehand, unlike favorites. The handler gets the user id and the
        // author repository for writing followers.
        mClient.getFollowersForUser(
                mUserApiId,
                token,
                new UserFollowersHandler(mUserApiId, mDatabaseTransaction, mUserAuthorRepo)
        );
    }

    private void syncUserFollowing(String token) {

        Timber.i("syncing user following");

        mClient.getFollowingForUser(
                mUserApiId,
                token,
                new UserFollowingHandler(mUserApiId, mDatabaseTransaction, mUserAuthorRepo)
        );
    }

    private void syncUserFollowedNotemaps(String token) {

        Timber.i("syncing user followed notemaps");

        // Clears stored notemap relationships and this user's followed notemaps before the fetch,
        // in the same way syncUserFavorites clears notes.
        mUserNotemapsRepo.clearRelationships();
        mUserNotemapsRepo.clearFollowed(mUserApiId);

        mClient.getUserFollowedNotemaps(
                mUserApiId,
                token,
                new UserFollowedNotemapsHandler(
                        mUserApiId,
                        mDatabaseTransaction,
                        mUserNotemapsRepo,
                        mClient
                )
        );
    }

    private void syncUserFollowedNotemapsNext() {

        // Pages after the first do not clear rows, so they add to what the first page stored.
        String url = SyncService.NEXT_URLS_MAP.get(CurrentUser.SYNC_TYPE_USER_FOLLOWED_NOTEMAPS_NEXT);
        if (!TextUtils.isEmpty(url)) {

            mClient.getUserFollowedNotemapsNext(
                    url,
                    new UserFollowedNotemapsHandler(
                            mUserApiId,
                            mDatabaseTransaction,
                            mUserNotemapsRepo,
                            mClient
                    )
            );
        }
    }

    /**
     * Looks up the timestamp of the oldest stored news item in the category specified and calls findery backend
     * either for the latest news items or, when continuing, for news items created before that timestamp.
     *
     * @param category the category type to load news for
     * @param token    a user account access token to perform backend queries
     * @param loadNext load news items older than the oldest stored one
     */
    private void syncNews(final int category, final String token, final boolean loadNext) {

        // The resolver looks up the oldest stored news item in the category. The chosen request
        // runs inside its callbacks.
        NewsResolver resolver = new NewsResolver(getContext(), UserContract.instance());

        // The two handlers are added in this order: one stores the users attached to each news
        // item, and the other stores the items for this category together with the loadNext flag.
        final DataHandler<NewsItem> handler = new AggregateHandler<NewsItem>()
                .add(new AddNewsItemUsers(mDatabaseTransaction, mAuthorsRepo, mUserAuthorRepo))
                .add(new UserNewsHandler(mDatabaseTransaction, mNewsRepo, loadNext, category));


        resolver.lookupOldestNewsTimestampInCategory(category, new Resolver.IResolution() {

            // The cursor form of the resolution is left empty, so only the ContentValues form and
            // missing() trigger a request.
            @Override
            public void apply(Cursor cursor) {
            }

            @Override
            public void apply(ContentValues firstValue) {

                // When loadNext is true and the oldest stored item has created_at T, getNewsBefore
                // asks for items created before T. When it is false, the stored timestamp is
                // ignored.
                if (loadNext) {

                    // looking for older news: load those created before the oldest stored timestamp

                    String date = firstValue.getAsString("news_created_at");

                    mClient.getNewsBefore(category, token, date, handler);

                } else {

                    // looking for the latest news

                    mClient.getNews(category, token, handler);
                }
            }

            // With no stored items in the category, the latest news is fetched even when loadNext
            // was true.
            @Override
            public void missing() {

                // no news items stored yet - load the latest

                mClient.getNews(category, token, handler);
            }
        });
    }

    private void syncPrivateNotes(String token) {

        Timber.i("syncing private notes");

        // Three requests share the same first argument 0 and differ only in the handler tag: 1 for
        // personal notes, 3 for received notes and 2 for sent notes.
        mClient.getAllPersonalNotes(
                0,
                token,
                new UserPrivateNotesHandler(
                        mDatabaseTransaction,
                        mUserNotesRepo,
                        mPlacesRepo,
                        mExternalMediaRepo,
                        1
                )
        );

        mClient.getAllReceivedNotes(
                0,
                token,
                new UserPrivateNotesHandler(
                        mDatabaseTransaction,
                        mUserNotesRepo,
                        mPlacesRepo,
                        mExternalMediaRepo,
                        3
                )
        );

        mClient.getAllSentNotes(0, token,
                new UserPrivateNotesHandler(mDatabaseTransaction, mUserNotesRepo,
                    mPlacesRepo, mExternalMediaRepo, 2)
        );
    }

    /**
     * Syncs the current user's relationship with a single note or notemap.
     *
     * @param token   a user account access token to perform backend queries
     * @param type    a type of relationship: 0 for a notemap, 1 for a note
     * @param typeApi typeApi an id of relationship
     */
    private void syncSingleRelationship(String token, int type, long typeApi) {

        Timber.i(String.format("syncing relationship for type = %s and apiId = %s", type, typeApi));

        // Any type other than 1 or 0 matches no case, and nothing is fetched.
        switch (type) {

            case 1:

                mClient.getNoteForRelationship(
                        typeApi,
                        token,
                        new UserNoteRelationshipHandler(
                                mDatabaseTransaction,
                                mUserNotesRepo
                        )
                );

                break;

            case 0:

                mClient.getNotemapForRelationship(
                        typeApi,
                        token,
                        new UserNotemapRelationshipHandler(
                                mDatabaseTransaction,
                                mUserNotemapsRepo
                        )
                );

                break;
        }
    }

    private void syncSettings(long apiId, String accessToken) {

        Timber.i("syncing settings");

        // Callers pass mUserApiId as apiId, so the request id and the id given to the handler are
        // the same.
        mClient.getSettings(
                apiId,
                accessToken,
                new UserSettingsHandler(
                        mUserApiId,
                        mDatabaseTransaction,
                        mUserAuthorRepo
                )
        );
    }
}
