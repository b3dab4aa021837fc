package com.renmenix.findery.service;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.SocialAccountFriend;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.PrefsUpdate;
import com.renmenix.findery.api.VenueObject;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.BlogFeature;
import com.renmenix.findery.api.data.CurrentUserAuthorsDataReference;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.Destinations;
import com.renmenix.findery.api.data.GreyKnoteImage;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.api.data.Tag;
import com.renmenix.findery.api.data.User;
import com.renmenix.findery.api.handlers.UserSettingsHandler;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.Preferences;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.BlogFeaturesTable;
import com.renmenix.findery.data.primary.DestinationsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.PlacesTable;
import com.renmenix.findery.data.primary.TagsTable;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.ui.FeaturedUser;
import com.renmenix.findery.ui.RecipientItem;
import com.renmenix.findery.ui.SearchUser;
import com.renmenix.findery.ui.SocialAccount;
import com.renmenix.findery.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ApiService extends Service {

    /**
     * Continuations of paged requests keyed by request id; a "next" request looks up its id here
     * to fetch the following page.
     */
    private static final ConcurrentHashMap<UUID, Interpreter.DataContinuation> CONTINUATIONS =
        new ConcurrentHashMap<UUID, Interpreter.DataContinuation>();

    private class ClientHandler extends Handler {
        private AuthorsRepository mAuthorsRepo;
        private DatabaseTransaction mDatabaseTransaction;
        private UserAuthorsRepository mUserAuthorsRepo;
        private FinderyApiClient mClient;

        public ClientHandler() {
            mClient = new FinderyApiClient(ApiService.this);
        }

        private class CreateComment extends AddComment {

            public CreateComment(long noteApiId) {
                super(noteApiId);
            }

            @Override
            public void onFailure(int status, Collection<String> errors) {
                super.onFailure(status, errors);
                // The connectivity dialog is sent for every failure here, whatever the status,
                // after the parent handler has run.
                broadcastConnectionError(
                        getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_comment_post)));
            }

        }

        private void handleNext(Bundle data) {
            // Requests without a request_id are ignored; an unknown id is also ignored, so a
            // continuation that was never stored or already removed does nothing.
            if (data.containsKey("request_id")) {
                UUID nextId = (UUID) data.getSerializable("request_id");
                Timber.d(String.format("finding continuation (nextId=%s", nextId));
                if (CONTINUATIONS.containsKey(nextId)) {
                    Timber.d(String.format("running continuation (nextId=%s", nextId));
                    // The map is static and concurrent, so continuations stored by one handler
                    // instance stay reachable across instances; the check and the get are separate
                    // calls, so an entry removed in between would make this get return null.
                    CONTINUATIONS.get(nextId).next();
                }
            }
        }

        private void handleUpdateComment(Bundle data) {
            Bundle d = data.getBundle("extras");
            // Comment and note ids come from the nested extras bundle, not the top-level data; a
            // missing key reads as 0.
            long commentId = d.getLong("com.renmenix.findery.extras.API.comment");
            long noteId = d.getLong("com.renmenix.findery.extras.API.note");

            mClient.updateComment(noteId, commentId, d, new CreateComment(noteId));
        }

        private void handleUpdateNote(Bundle data) {
            final long noteApiId = data.getLong("api_id");
            final Bundle d = data.getBundle("extras");
            final File file = (File) d.getSerializable("notes_image_url");

            // With an image, the upload must finish first, because the note update needs the token
            // that the upload returns; the two requests are chained, not sent in parallel.
            if (file != null) {
                Timber.d(String.format("posting note image (name=%s)", file.getName()));
                mClient.postNoteImage(file, new DataHandler<GreyKnoteImage>() {
                    @Override
                    public void data(GreyKnoteImage data) {
                        String token = data.getToken();
                        // The image token from the upload replaces the File under the same key, so
                        // the bundle sent to updateNote holds a string token rather than a local
                        // file reference.
                        d.putString("notes_image_url", token);

                        // The handler is built with (true, true) on this path and (false, true)
                        // when there is no file; the image cache update below runs only after the
                        // update succeeds, so the local copy is never tied to a note the server
                        // rejected.
                        mClient.updateNote(noteApiId, d, new CreateNote(true, true) {
                            @Override
                            public void data(Note n) {
                                super.data(n);

                                // The uploaded file is reused as the cached image for the URL the
                                // server returns, which saves downloading the same picture again.
                                ImageUtils.cacheNoteImage(ApiService.this, n.getImage(), file);
                            }

                            @Override
                            public void onFailure(int status, Collection<String> errors) {
                                super.onFailure(status, errors);
                                // A status of zero or below means no HTTP response was received,
                                // so only then is the user told about connectivity; server-side
                                // rejections with a real status do not trigger this dialog.
                                if (status <= 0) {
                                    broadcastConnectionError(
                                            getString(R.string.no_connectivity_dialog_message,
                                                    getString(R.string.no_connectivity_dialog_message_note_post)));
                                }
                            }
                        });
                    }
                });
            } else {
                mClient.updateNote(noteApiId, d, new CreateNote(false, true));
            }
        }

        private void handleSuggestedTags(Bundle data) {
            String suggestArg = data.getString("term");
            mClient.getSuggestedTags(suggestArg, new SuggestedTags());
        }

        private void handleSuggestedVenues(Bundle data) {
            LatLng latLng = data.getParcelable("location");
            String suggestArg = data.getString("term");
            mClient.getSuggestedVenues(latLng, suggestArg, new SuggestedVenues());
        }

        private void handleSuggestedNotemaps(Bundle data) {
            String suggestArg = data.getString("term");
            mClient.getSuggestedNotemaps(CurrentUser.username(), suggestArg, new SuggestedNotemaps());
        }

        private void handleSuggestedRecipients(Bundle data) {
            String suggestArg = data.getString("term");
            mClient.getSuggestedRecipients(suggestArg, new SuggestedRecipients());
        }

        private void handleUpdatePrefs(Bundle data) {
            // A missing or wrongly typed user_prefs value gives null or a ClassCastException here
            // before any request is made.
            PrefsUpdate prefs = (PrefsUpdate) data.getSerializable("user_prefs");
            mClient.updateSettings(
                    prefs,
                    new UserSettingsHandler(CurrentUser.apiId(), mDatabaseTransaction, mUserAuthorsRepo));
        }

        private void handleAuthorInfoByUserName(Bundle data) {
            final String userName = data.getString("user_name");
            final String[] projection = FinderyContract.buildProjection("_id");
            final Function<ContentValues, Void> func = new Function<ContentValues, Void>() {
                @Override
                public Void apply(ContentValues vals) {
                    broadcastAuthorApiId(vals.getAsLong("_id"));

                    return null;
                }
            };

            // The local repository is checked first; the network is used only when no row with
            // this username exists, and in both cases the result reaches listeners through the
            // same func.
            boolean fnd = mAuthorsRepo.lookup(userName, projection, func);
            if (!fnd) {
                mClient.getAuthorByName(userName, new DataHandler<Author>() {
                    @Override
                    public void data(Author data) {
                        ContentValues values = AuthorsTable.make(data);
                        mAuthorsRepo.insertSingle(values);
                        // The lookup is repeated after the insert, so the broadcast id comes from
                        // the stored row rather than straight from the response, keeping both
                        // paths alike.
                        mAuthorsRepo.lookup(userName, projection, func);
                    }

                    @Override
                    public void onFailure(int status, Collection<String> errors) {
                        // Any failure, including a lost connection, is reported as an invalid
                        // username.
                        broadcastAuthorInvalidUsername();
                    }
                });
            }
        }

        private void handleUpdateUserLocation(Bundle data) {
            // Location is sent only when the user has bump enabled; otherwise the request is
            // dropped silently and nothing is broadcast.
            if (Preferences.isBumpEnabled(ApiService.this)) {
                LatLngBounds bounds = (LatLngBounds) data.getParcelable("bounds");
                Timber.d(String.format("updating current user's location (bounds=%s)", bounds));
                mClient.putUserLocation(bounds);
            }
        }

        private void handleFeaturedUsers(Bundle data) {
            mClient.getFeaturedUsers(new FeaturedUsers());
        }

        private void handleGetSocialAccounts(Bundle data) {
            String userId = data.getString("user");
            mClient.getSocialAccounts(new SocialAccounts(), userId);
        }

        private void handleConnectSocialAccount(Bundle data) {
            String userId = data.getString("user");
            String socialId = data.getString("social_id");
            String name = data.getString("social_name");
            String token = data.getString("social_token");
            String service = data.getString("social_service_type");
            mClient.connectSocialAccount(new SocialFriends(), userId, socialId, name, token, service);
        }

        private void handleDisconnectSocialAccount(Bundle data) {
            String userId = data.getString("user");
            String service = data.getString("social_service_type");
            // A bare DataHandler is passed, so the disconnect result is neither stored nor
            // broadcast.
            mClient.disconnectSocialAccount(new DataHandler<>(), userId, service);
        }

        private void handleGetSocialFriends(Bundle data) {
            String userId = data.getString("user");
            String service = data.getString("social_service_type");
            mClient.getSocialFriends(new SocialFriends(), userId, service);
        }

        private void handleGetFriendsAddressBook(Bundle data) {
            ArrayList<String> emails = data.getStringArrayList("emails");
            mClient.getFriendsAddressBook(new AddressBookFriends(), emails);
        }

        private void handleTranslateNote(Bundle data) {
            long apiId = data.getLong("api_id");
            // Ids of zero or below are treated as notes not yet on the server, so no translation
            // request is made and no result is broadcast.
            if (apiId > 0) {
                mClient.getTranslateNote(new TranslateNote(), apiId);
            }
        }

        private void handleNamePlace(Bundle data) {
            String placeName = data.getString("place_name");
            LatLng loc = (LatLng) data.getParcelable("location");
            mClient.createPlace(placeName, loc, new AddPlace());
        }

        private void handleSearchUsers(Bundle data) {
            String searchUser = data.getString("user_search");
            mClient.getSearchUsers(new SearchUsers(), searchUser);
        }
        public class CollectFollowers extends CollectValues<Author> {

            public CollectFollowers(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Author author) {
                return AuthorsTable.make(author);
            }
        }

        // Local result collectors
        private abstract class CollectValues<T extends Data> extends RepeatableDataHandler<T> {
            List<ContentValues> mValues = Lists.newArrayList();

            public CollectValues(UUID nextId) {
                super(nextId);
            }

            @Override
            public void data(T t) {
                mValues.add(make(t));
            }

            @Override
            public void reset() {
                mValues.clear();
            }

            protected abstract ContentValues make(T t);
        }

        private class CollectNotes extends CollectValues<Note> {

            protected Map<Long, ContentValues> mAuthors = Maps.newHashMap();

            public CollectNotes(UUID nextId) {
                super(nextId);
            }

            @Override
            public void data(Note note) {
                // The note row is added before its author, and authors are keyed by note id, so a
                // note with a null author simply has no entry in mAuthors.
                super.data(note);
                Author a = note.getAuthor();
                if (a != null) {
                    // A later note with the same id replaces the earlier author entry rather than
                    // adding a second one.
                    mAuthors.put(note.getId(), AuthorsTable.make(a));
                }
            }

            /**
             * Both the base list and the author map must be cleared together, or authors from a
             * previous page would stay paired with the next page's notes.
             */
            public void reset() {
                super.reset();
                mAuthors.clear();
            }

            @Override
            protected ContentValues make(Note note) {
                return NotesTable.make(note);
            }
        }

        public class CollectDestinations extends CollectValues<Destinations> {

            public CollectDestinations(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Destinations d) {
                return DestinationsTable.make(d);
            }
        }

        private class CollectNotemaps extends CollectValues<Notemap> {

            protected Map<Long, Long> mCounts = Maps.newHashMap();

            public CollectNotemaps(UUID nextId) {
                super(nextId);
            }

            /**
             * The counts map is cleared together with the rows for the same reason as in
             * CollectNotes.
             */
            public void reset() {
                super.reset();
                mCounts.clear();
            }

            @Override
            public void data(Notemap notemap) {
                super.data(notemap);

                // Notemaps with no notes object get a count of 0 instead of failing on null.
                long l = (notemap.getNotes() != null) ? notemap.getNotes().getCount() : 0;

                // Counts are keyed by notemap id; a repeated id keeps only the last count seen.
                mCounts.put(notemap.getId(), l);
            }

            @Override
            protected ContentValues make(Notemap notemap) {
                return NotemapsTable.make(notemap);
            }
        }

        private class CollectPlaces extends CollectValues<Place> {

            public CollectPlaces(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Place place) {
                return PlacesTable.make(place);
            }
        }

        private class CollectTags extends CollectValues<Tag> {

            public CollectTags(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Tag tag) {
                return TagsTable.make(tag);
            }
        }

        private class CollectAuthors extends CollectValues<Author> {

            public CollectAuthors(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Author a) {
                return AuthorsTable.make(a);
            }
        }

        public class CollectBlogFeatures extends CollectValues<BlogFeature> {

            public CollectBlogFeatures(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(BlogFeature f) {
                return BlogFeaturesTable.make(f);
            }
        }

        private class AddPlace extends DataHandler<Place> {

            @Override
            public void onFailure(int status, Collection<String> errors) {
                super.onFailure(status, errors);

                // A failure sends a separate error action with no extras, so listeners must
                // register for both actions.
                Intent i = new Intent("com.renmenix.findery.event.NAME_PLACE_ERROR");
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Place data) {
                // The created place is wrapped in the same VenueObject shape as suggested venues,
                // so one view can show either.
                VenueObject vo = new VenueObject(data.getName(), data.getAddress(), data.getLocation(),
                        data.getNeighborhood(), data.getCity(), data.getAuthorsCount(),
                        data.getCurrentUserHasNotes(), data.getId());

                Intent i = new Intent("com.renmenix.findery.event.NAME_PLACE");
                i.putExtra("com.renmenix.findery.extra.NAME_PLACE", vo);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }
        }

        private class SuggestedTags extends DataHandler<Tag> {
            private ArrayList<String> mSuggestedTags = Lists.newArrayList();

            /**
             * Each Suggested handler collects items in data() and sends one broadcast in finish(),
             * so listeners get the whole list at once; with no results they still receive an empty
             * list.
             */
            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SUGGESTED_TAGS");
                i.putExtra("com.renmenix.findery.extra.SUGGESTED_TAGS", mSuggestedTags);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Tag tag) {
                Timber.d(String.format("received data (tag=%s)", tag));
                mSuggestedTags.add(tag.getName());
            }
        }

        private class SuggestedVenues extends DataHandler<Place> {
            private ArrayList<VenueObject> mSuggestedVenues = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SUGGESTED_VENUES");
                i.putExtra("com.renmenix.findery.extra.SUGGESTED_VENUES", mSuggestedVenues);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Place data) {
                Timber.d(String.format("received data (venue=%s)", data));

                mSuggestedVenues.add(new VenueObject(data.getName(), data.getAddress(), data.getLocation(),
                        data.getNeighborhood(), data.getCity(), data.getAuthorsCount(),
                        data.getCurrentUserHasNotes(), data.getId()));
            }
        }

        private class SuggestedNotemaps extends DataHandler<Notemap> {
            private ArrayList<Notemap> mSuggestedNotemaps = Lists.newArrayList();

            @Override
            public void finish() {
                // The action string and the extra key here both end in a space, and a receiver
                // only matches if its filter uses exactly the same string, including that space.
                Intent i = new Intent("com.renmenix.findery.event.SUGGESTED_NOTEMAPS ");
                i.putExtra("com.renmenix.findery.extra.SUGGESTED_NOTEMAPS ", mSuggestedNotemaps);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Notemap notemap) {
                Timber.d(String.format("received data (tag=%s)", notemap));
                mSuggestedNotemaps.add(notemap);
            }
        }

        private class SuggestedRecipients extends DataHandler<Author> {
            private ArrayList<RecipientItem> mSuggestedRecipients = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SUGGESTED_RECIPIENTS");
                i.putExtra("com.renmenix.findery.extra.SUGGESTED_RECIPIENTS", mSuggestedRecipients);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Author data) {
                Timber.d(String.format("receiving data (recipient=%s", data));
                RecipientItem item = new RecipientItem();
                item.recipientApiId = data.getId();
                // Unlike the friends handlers, the avatar here is read without a null check, so
                // every recipient is expected to carry an avatar with a URL root.
                item.recipientAvatarUri = ImageUtils.makeAvatarImageUri(data.getAvatar().getUrlRoot().toString());
                item.recipientUsername = data.getUserName();

                mSuggestedRecipients.add(item);
            }
        }

        private class FeaturedUsers extends DataHandler<User> {

            private ArrayList<FeaturedUser> mFeaturedUsers = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.FEATURED_USERS");
                i.putExtra("com.renmenix.findery.extra.FEATURED_USERS", mFeaturedUsers);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(User data) {
                Timber.d(String.format("received data (user=%s)", data));
                FeaturedUser item = new FeaturedUser();

                item.apiId = data.getUserId();
                item.avatar = data.getAvatarUri();
                item.username = data.getUserName();
                item.description = data.getBlurb();
                item.isFollowing = data.getIsFollowing();

                mFeaturedUsers.add(item);
            }
        }

        private class SocialAccounts extends DataHandler<Data> {

            private ArrayList<SocialAccount> mAccounts = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SOCIAL_ACCOUNTS");
                i.putExtra("com.renmenix.findery.extra.SOCIAL_ACCOUNTS", mAccounts);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Data data) {
                SocialAccount sa = new SocialAccount();
                sa.service = data.getString("service");
                sa.name = data.getString("name");

                mAccounts.add(sa);
            }
        }

        private class SocialFriends extends DataHandler<Data> {

            private ArrayList<SocialAccountFriend> mFriends = Lists.newArrayList();

            @Override
            public void finish() {
                // Friends from every social service are broadcast under the FACEBOOK_FRIENDS
                // action, so connect and friend requests share one receiver.
                Intent i = new Intent("com.renmenix.findery.event.FACEBOOK_FRIENDS");
                i.putExtra("com.renmenix.findery.extra.FACEBOOK_FRIENDS", mFriends);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Data data) {
                JSONArray ja = data.getArray("friends");
                // A missing or empty friends array adds nothing, but finish still broadcasts the
                // (possibly empty) list.
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            JSONObject jo = ja.getJSONObject(i);

                            SocialAccountFriend sf = new SocialAccountFriend();
                            // username and id are required; if either is missing the JSONException
                            // skips just this friend and the loop goes on with the next one.
                            sf.username = jo.getString("username");
                            sf.apiId = jo.getLong("id");
                            // isFollowing and avatar are optional and stay at their defaults when
                            // absent.
                            if (jo.has("currentUserData")) {
                                sf.isFollowing = jo.getJSONObject("currentUserData").getBoolean("isFollowing");
                            }
                            if (jo.has("avatar")) {
                                String avatarUrl = jo.getJSONObject("avatar").getString("urlRoot");
                                sf.avatar = ImageUtils.makeImageUri(avatarUrl, ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE);
                            }

                            mFriends.add(sf);
                        } catch (JSONException e) {
                            Timber.w("Unable to get friend object from array: " + ja);
                        }
                    }
                }
            }
        }

        private class AddressBookFriends extends DataHandler<Data> {

            private ArrayList<SocialAccountFriend> mFriends = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.ADDRESSBOOK_FRIENDS");
                i.putExtra("com.renmenix.findery.extra.ADDRESSBOOK_FRIENDS", mFriends);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Data data) {
                SocialAccountFriend friend = new SocialAccountFriend();
                friend.username = data.getString("username");
                friend.email = data.getString("thirdPartyUid");
                friend.apiId = data.getLong("id");

                JSONObject currentUser = data.getObject("currentUserData");
                if (currentUser != null) {
                    try {
                        // A currentUserData object without isFollowing counts as not following.
                        friend.isFollowing =
                                currentUser.has("isFollowing") ? currentUser.getBoolean("isFollowing") : false;
                    } catch (JSONException e) {
                        Timber.e("Unable to retrieve currentuserdata");
                    }
                }

                JSONObject avatar = data.getObject("avatar");
                if (avatar != null) {
                    try {
                        // An avatar object without urlRoot leaves the avatar null rather than
                        // building a URI from nothing.
                        friend.avatar = avatar.has("urlRoot") ?
                                ImageUtils.makeImageUri(avatar.getString("urlRoot"), ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE) : null;
                    } catch (JSONException e) {
                        Timber.e("Unable to retrieve avatar");
                    }
                }

                mFriends.add(friend);
            }
        }

        private class SearchUsers extends DataHandler<Author> {
            private ArrayList<SearchUser> mSearchUsers = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SEARCH_USERS");
                i.putExtra("com.renmenix.findery.extra.SEARCH_USERS", mSearchUsers);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Author data) {
                SearchUser item = new SearchUser();
                item.apiId = data.getId();
                item.name = data.getName();
                item.username = data.getUserName();

                // The avatar is read without a null check, so each search result is expected to
                // have one.
                item.avatar = ImageUtils.makeImageUri(data.getAvatar().getUrlRoot().toString(),
                        ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE);

                // Following defaults to false and becomes true only when the current-user data
                // reports the value 1.
                item.isFollowing = false;

                CurrentUserAuthorsDataReference ca = data.getCurrentUserData();
                if ((ca != null) && (ca.isFollowing() == 1)) {
                    item.isFollowing = true;
                }
                mSearchUsers.add(item);
            }
        }
    }

}
