package com.renmenix.findery.service;
import android.app.Service;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.BlogFeature;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.Destinations;
import com.renmenix.findery.api.data.NewsItem;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.WeatherConditions;
import com.renmenix.findery.api.json.DataBuilder;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.BlogFeaturesTable;
import com.renmenix.findery.data.primary.DestinationsTable;
import com.renmenix.findery.data.primary.NewsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.BlogFeaturesRepository;
import com.renmenix.findery.data.repositories.CommentsRepository;
import com.renmenix.findery.data.repositories.DestinationsRepository;
import com.renmenix.findery.data.repositories.NewsRepository;
import com.renmenix.findery.data.repositories.NotePointsRepository;
import com.renmenix.findery.data.repositories.NotemapsRepository;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.data.repositories.TagsRepository;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class ApiService extends Service {

    private static interface IRequest {
        public void execute(FinderyApiClient client, long api_id, Bundle args);
    }


    private class ClientHandler extends Handler {

        private FinderyApiClient mClient = new FinderyApiClient(ApiService.this);

        private CommentsRepository mCommentsRepo;
        private AuthorsRepository mAuthorsRepo;
        private NotesRepository mNotesRepo;
        private NewsRepository mNewsRepo;
        private BlogFeaturesRepository mBlogFeaturesRepo;
        private DestinationsRepository mDestinationsRepo;
        private NotemapsRepository mNotemapsRepo;
        private TagsRepository mTagsRepo;
        private NotePointsRepository mNotePointsRepo;

        // Reads the optional request id from the extras and passes it on
        private abstract class RepeatableRequest implements IRequest {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle args) {
                // The request id is optional; without one, nextId is null and is handed on
                // unchanged to every handler.
                final UUID nextId = (args != null && args.containsKey("request_id"))
                        ? (UUID) args.getSerializable("request_id") : null;
                execute(client, nextId, api_id, args);
            }


            protected abstract void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args);
        }

        private abstract class LocationRequest extends RepeatableRequest {
            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                // This reads args without a null check, so location requests need a non-null
                // Bundle even though the id lookup above tolerates null.
                LatLng location = (LatLng) args.getParcelable("com.renmenix.findery.extras.API.general.LOCATION");
                execute(client, nextId, location);
            }


            protected abstract void execute(FinderyApiClient client, UUID nextId, LatLng location);

        }

        private abstract class SearchRequest<T extends Data> extends RepeatableRequest {
            private final int mType;
            private final DataBuilder<T> mBuilder;


            public SearchRequest(int type, DataBuilder<T> builder) {
                mType = type;
                mBuilder = builder;
            }


            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                String query = args.getString("query");
                // Only a non-empty query is URL encoded; null or "" goes to the client as is.
                if (!TextUtils.isEmpty(query)) {
                    query = URLEncoder.encode(query);
                }
                String who = args.getString("who");
                LatLngBounds bounds = (LatLngBounds)args.getParcelable("bounds");
                execute(client, nextId, query, who, bounds);
            }


            private void execute(FinderyApiClient client, UUID nextId, String query, String who, LatLngBounds bounds) {
                // Any exception from the search call is only logged, so the caller gets no result
                // and no error broadcast.
                try {
                    client.search(query, mType, bounds, mBuilder, handler(nextId));
                } catch (Exception e) {
                    Timber.e(e.getMessage());
                }
            }


            /**
             * Creates the handler that receives the search results for the type of
             * model object being searched for.
             */
            protected abstract DataHandler<T> handler(UUID nextId);
        }


        private class SearchNotesRequest extends SearchRequest<Note> {

            public SearchNotesRequest() {
                // The number passed to super is the search type sent to the client: 1 for notes, 2
                // for notemaps, 3 for authors.
                super(1, DataBuilder.NOTE);
            }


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


        private class NoteNotable extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                mClient.getNotableNotes(new AddNotesNotable(nextId));
            }
        }


        private class NotePointAll extends RepeatableRequest {
            
            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                // A missing "limit" extra reads as 0 through Bundle.getInt.
                int limit = args.getInt("limit");
                AddNotePoints handler = new AddNotePoints(nextId, limit);
                // The stored note points are cleared before the request is sent, so they stay
                // empty if neither "bounds" nor "location" is present or the call fails.
                mNotePointsRepo.clear();
                // Bounds take precedence when both extras are given; with neither, nothing is
                // fetched and the cleared table stays empty.
                if (args.containsKey("bounds")) {
                    LatLngBounds bounds = (LatLngBounds) args.getParcelable("bounds");
                    Timber.d(String.format("handleNotePoints(bounds=%s; limit=%s)", bounds, limit));
                    mClient.getNotePoints(bounds, limit, handler);
                } 
                else if (args.containsKey("location")) {
                    LatLng location = (LatLng) args.getParcelable("location");
                    Timber.d(String.format("handleNotePoints(location=%s; limit=%s)", location, limit));
                    mClient.getNotePoints(location, limit, handler);
                }
            }
        }
        

        private class NoteNearbyLocation extends LocationRequest {

            @Override
            protected void execute(FinderyApiClient client, UUID nextId, LatLng location) {
                // A null location clears the stored nearby notes instead of querying, so sending
                // no location is how callers empty that list.
                if (location == null) {
                    mNotesRepo.clearNearby();
                }
                else {
                    mClient.getLocationNotes(location, new AddNotesNearby(nextId));
                }
            }
        }


        private class TagNotes extends RepeatableRequest {
            
            @Override
            protected void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                long tagApiId = args.getLong("com.renmenix.findery.bundle.arg.tag");
                String tagName = mTagsRepo.lookupNameForApiId(tagApiId);
                mClient.getNotesForTag(tagName, new AddTagNotes(nextId, tagApiId));
            }
        }


        private class DeleteNote implements IRequest {

            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle args) {
                // The author id is captured when the request runs, not when the response arrives,
                // so a later change of user does not redirect the local delete.
                final long authorApiId = CurrentUser.apiId();
                final long noteApid = args.getLong("com.renmenix.findery.bundle.arg.delete");
                client.deleteNote(noteApid, new DataHandler() {
                    @Override
                    public void start(int status, int count) {
                        // Only a 200 response removes the note locally and asks for an immediate
                        // sync; other statuses leave local data untouched.
                        if (status == 200) {
                            mNotesRepo.delete(authorApiId, noteApid);

                            Bundle extras = new Bundle();
                            extras.putLong("com.renmenix.findery.extras.API.general.API_ID", noteApid);
                            CurrentUser
                                    .requestImmediateSync(9, extras);
                        }
                    }


                    @Override
                    public void onFailure(int status, Collection errors) {
                        super.onFailure(status, errors);
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_note_delete)));
                    }
                });
            }
        }


        private class DeleteComment implements IRequest {

            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle args) {
                final long noteId = args.getLong("com.renmenix.findery.extras.API.note");
                final long commentId = args.getLong("com.renmenix.findery.extras.API.comment");
                client.deleteComment(noteId, commentId, new DataHandler() {
                    @Override
                    public void start(int status, int count) {
                        // Unlike the note delete, this calls super.start before touching the
                        // repositories.
                        super.start(status, count);
                        if (status == 200) {
                            mCommentsRepo.delete(noteId, commentId);
                            // The stored comment count of the note is decremented only after the
                            // comment row itself was removed on a 200 response.
                            mNotesRepo.decCommentCount(noteId);
                        }
                    }


                    @Override
                    public void onFailure(int status, Collection errors) {
                        super.onFailure(status, errors);
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_comment_delete)));
                    }
                });
            }
        }


        private class NotemapNotes extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, final long local_api_id, Bundle args) {
                client.getNotemapNotes(local_api_id, new AddNotes(nextId) {
                    @Override
                    public void finish() {
                        // The notes are linked to the notemap before super.finish runs, so the
                        // base finish sees the data already stored.
                        mNotesRepo.insertManyWithAssociatedNotemap(mNotes, mAuthors, local_api_id);
                        super.finish();
                    }
                });
            }
        }
        

        private class NotemapAll extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                client.getNotemaps(api_id, new AddNotemapsNoAssociation(nextId));
            }
        }


        private class NotemapNotable extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                client.getNotableNotemaps(new AddNotemapsNotable(nextId));
            }
        }
        

        private class NotemapFollowed extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                client.getFollowedNotemaps(api_id, new AddNotemapsFollowed(nextId, api_id));
            }
        }


        private class NotemapNearby extends LocationRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, LatLng location) {
                // As with nearby notes, a null location only clears the stored nearby notemaps and
                // makes no request.
                if (location == null) {
                    mNotemapsRepo.clearNearby();
                }
                else {
                    client.getLocationNotemaps(location, new AddNotemapsNearby(nextId));
                }
            }
        }

        private class NotemapLocation extends LocationRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, LatLng location) {
                // Unlike the nearby request, a null location is passed straight to the client
                // here.
                client.getLocationNotemaps(location, new AddLocationNotemaps(nextId));
            }
        }


        private class WeatherDetails implements IRequest {

            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle args) {
                // The null check on args covers only the location; the next line still requires a
                // non-null Bundle.
                LatLng l = args != null ? (LatLng)args.getParcelable("location") : null;
                final String reqId = args.getString("com.renmenix.findery.event.weather.REQUEST_ID");
                mClient.getWeather(l, new DataHandler() {
                    @Override
                    public void data(Data data) {
                        // The weather reply is broadcast with the caller's request id so the
                        // receiver can match it to its own request.
                        broadcastWeather((WeatherConditions)data, reqId);
                    }
                });
            }
        }


        private class DestinationsAll extends RepeatableRequest {

            @Override
            protected void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                mClient.getDestinations(new CollectDestinations(nextId) {

                    @Override
                    public void start(int status, int count) {
                        // The stored destinations are cleared as soon as the response starts and
                        // refilled only in finish, so between the two the table is empty and a
                        // failed response leaves it empty.
                        mDestinationsRepo.clear();
                    }

                    @Override
                    public void finish() {
                        // Neither override calls super, so the base start and finish steps of
                        // CollectValues are skipped here and only the repository calls run.
                        mDestinationsRepo.insertMany(mValues);
                    }
                });
            }
        }


        private class BlogFeatureAll extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                client.getBlogFeatures(new CollectBlogFeatures(nextId) {
                    @Override
                    public void finish() {
                        // Blog features are inserted without clearing first; whether old rows are
                        // kept or replaced depends on insertMany.
                        mBlogFeaturesRepo.insertMany(mValues);
                    }
                });
            }
        }
        
        
        private class NewsRequest extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                client.getNews(1, new RepeatableDataHandler<NewsItem>(nextId) {
                    @Override
                    public void data(NewsItem it) {
                        // only items that are not stored yet are interpreted
                        if (!mNewsRepo.exists(it.getId())) {
                            interpret(it);
                        }
                    }

                    protected void reset() {
                    }

                    @Override
                    public void start(int status, int count) {
                        super.start(status, count);
                        // The completion broadcast goes out when the response starts, before any
                        // item has been interpreted.
                        broadcastRecentNewsRefreshCompleted();
                    }
                });
            }

            protected void interpret(NewsItem it) {
                // store the news item together with its note and the note's author
                final String type = it.getType();
                // Only type id 1 is stored; any other type is logged and dropped, so a new server
                // type needs its own case here before it shows up locally.
                final int typeId = NewsTable.typeId(type);
                switch(typeId) {
                    case 1: {
                        Note note = it.getNote();
                        // A note without content yields a null author, which is still handed to
                        // AuthorsTable.make; whatever that produces for null is what gets
                        // inserted.
                        Author author = note != null ? note.getAuthor() : null;
                        // The author row is written before the news row, so whatever the news
                        // entry points at through its note already exists when the entry lands.
                        mAuthorsRepo.insertSingle(AuthorsTable.make(author));
                        mNewsRepo.insertNewGlobalNote(NewsTable.make(it), NotesTable.make(note));
                    } break;
                    default:
                        Timber.w(String.format("unhandled news item type (type=%s; id=%s)", type, typeId));
                        break;
                }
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


        public class CollectBlogFeatures extends CollectValues<BlogFeature> {

            public CollectBlogFeatures(UUID nextId) {
                super(nextId);
            }

            @Override protected ContentValues make(BlogFeature f) {
                return BlogFeaturesTable.make(f);
            }
        }


        private class AddSearchAuthors extends RepeatableDataHandler<Author> {

            protected List<ContentValues> mAuthors = Lists.newArrayList();
            private int mCount;

            public AddSearchAuthors(UUID nextId) {
                super(nextId);
            }

            @Override
            public void start(int status, int count) {
                super.start(status, count);
                // The list is cleared on each start, so a handler reused for another response does
                // not carry authors over.
                mAuthors.clear();
                // The total count reported by the server is kept for insertManySearchAuthors,
                // since the list may hold fewer entries than the total.
                mCount = count;
            }

            @Override
            public void data(Author a) {
                Timber.d(String.format("received data (a=%s)", a));
                // Null authors are logged and skipped, so the stored list can be shorter than the
                // count.
                if (a != null) {
                    mAuthors.add(AuthorsTable.make(a));
                }
                else {
                    Timber.w("cannot process null author");
                }
            }

            @Override
            protected void reset() {
                mAuthorsRepo.clearSearch();
            }

            @Override
            public void finish() {
                mAuthorsRepo.insertManySearchAuthors(mCount, mAuthors);
            }
        }


        private class AddNotesNotable extends AddNotes {

            public AddNotesNotable(UUID nextId) {
                super(nextId);
            }

            @Override
            protected void reset() {
                super.reset();
                mNotesRepo.clearNotable();
            }

            @Override
            public void finish() {
                Timber.d(String.format("finished (notes=%s; authors=%s)", mNotes.size(), mAuthors.size()));
                mNotesRepo.insertManyNotable(mNotes, mAuthors);
                super.finish();
            }
        }


        private class AddSearchNotes extends AddNotes {

            private int mCount;
            
            public AddSearchNotes(UUID nextId) {
                super(nextId);
            }

            @Override
            public void start(int status, int count) {
                super.start(status, count);
                mCount = count;
            }

            @Override
            protected void reset() {
                super.reset();
                mNotesRepo.clearSearch();
            }

            @Override
            public void finish() {
                mNotesRepo.insertManySearchNotes(mCount, mNotes, mAuthors);
                super.finish();
            }
        }


        private class AddTagNotes extends AddNotes {
            
            private long mTagApiId;

            public AddTagNotes(UUID nextId, long tagApiId) {
                super(nextId);
                mTagApiId = tagApiId;
            }
            
            @Override
            public void finish() {
                mNotesRepo.insertManyNotesForTag(mTagApiId, mNotes, mAuthors);
                super.finish();
            }
        }


        private class AddSearchNotemaps extends AddNotemaps {
            private int mCount;

            public AddSearchNotemaps(UUID nextId) {
                super(nextId);
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearSearch();
            }


            @Override
            public void start(int status, int count) {
                super.start(status, count);
                mCount = count;
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManySearchNotemaps(mCount, mNotemaps, mAuthors);
                super.finish();
            }
        }


        private class AddDestinationNotemaps extends AddNotemaps {

            private long mDestinationId;


            public AddDestinationNotemaps(UUID nextId, long destinationId) {
                super(nextId);
                mDestinationId = destinationId;
            }

            @Override
            public void reset() {
                super.reset();
            }

            @Override
            public void start(int status, int count) {
                mNotemapsRepo.clearDestination(mDestinationId);
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyWithAssociatedDestination(mNotemaps, mAuthors, mDestinationId);
                super.finish();
            }
        }


        private class AddNotemapsNearby extends AddNotemaps {
        
            public AddNotemapsNearby(UUID nextId) {
                super(nextId);
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearNearby();
            }

            @Override
            public void finish() {
                // An empty nearby result is tracked as an analytics event but still passed on, so
                // the stored nearby list ends up empty.
                if (mNotemaps.isEmpty()) {
                    Tracking.categoryEvent("no-notemaps-near-location", "discovery");
                }
                mNotemapsRepo.insertManyNearby(mNotemaps, mAuthors);
                super.finish();
            }
        }

        private class AddLocationNotemaps extends AddNotemaps {

            public AddLocationNotemaps(UUID nextId) {
                super(nextId);
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearLocationNotemaps();
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyLocationNotemaps(mNotemaps, mAuthors);
                super.finish();
            }
        }


        private class AddNotemapsFollowed extends AddNotemaps {
            private long mUserApiId;

            public AddNotemapsFollowed(UUID nextId, long apiId) {
                super(nextId);
                mUserApiId = apiId;
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearFollowed(mUserApiId);
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyFollowed(mNotemaps, mAuthors, mUserApiId);
                super.finish();
            }
        }


        private class AddNotemapsNotable extends AddNotemaps {

            public AddNotemapsNotable(UUID nextId) {
                super(nextId);
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearNotable();
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyNotable(mNotemaps, mAuthors);
                super.finish();
            }
        }


        private class AddNotemapsNoAssociation extends AddNotemaps {

            public AddNotemapsNoAssociation(UUID nextId) {
                super(nextId);
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyNoAssociation(mNotemaps, mAuthors);
                super.finish();
            }
        }


        private class AddNotemaps extends RepeatableDataHandler<Notemap> {

            protected List<ContentValues> mNotemaps = Lists.newArrayList();
            protected Map<Long, ContentValues> mAuthors = Maps.newHashMap();
            /**
             * Note counts are collected per notemap but not handed to any repository call in this
             * class.
             */
            private Map<Long, Long> mNoteCounts = Maps.newHashMap();
            /**
             * This set is never filled or cleared here.
             */
            private Set<Long> mSyncRequests = Sets.newHashSet();

            public AddNotemaps(UUID nextId) {
                super(nextId);
            }

            @Override
            public void start(int status, int count) {
                super.start(status, count);
                mNotemaps.clear();
                mAuthors.clear();
                mNoteCounts.clear();
            }

            @Override
            protected void reset() {
            }

            @Override
            public void data(Notemap nm) {
                // Notemaps without an id are logged and dropped, since the id keys both the author
                // and note count maps.
                final Long apiId = nm.getId();
                Timber.d("data: " + nm);
                if (apiId != null) {
                    // Authors are keyed by notemap id, so each notemap maps to exactly one author
                    // row; a repeated notemap id replaces the earlier author.
                    mAuthors.put(apiId, AuthorsTable.make(nm.getAuthor()));
                    // A notemap without a notes block counts as zero notes.
                    long noteCount = nm.getNotes() != null ? nm.getNotes().getCount() : 0L;
                    mNoteCounts.put(apiId, noteCount);
                    mNotemaps.add(NotemapsTable.make(nm));

                    // notemaps carrying data of the current user are synced right away
                    if (nm.getCurrentUserData() != null) {
                        Bundle extras = new Bundle();
                        extras.putInt("com.renmenix.findery.extras.API.general.TYPE", 0);
                        extras.putLong("com.renmenix.findery.extras.API.general.API_ID", apiId);
                        CurrentUser.requestImmediateSync(8, extras);
                    }
                } else {
                    Timber.d(String.format("cannot process Notemap with missing apiId (nm=%s)", nm));
                }
            }
        }
    }
}
