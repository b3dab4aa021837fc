package com.renmenix.findery.service;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Maps;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.Flag;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.api.handlers.AddAuthorHandler;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.PlacesTable;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.NotemapsRepository;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.data.repositories.PlacesRepository;
import com.renmenix.findery.data.repositories.TagsRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.data.repositories.UserNotesRepository;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

/**
 * Bound service that runs API requests and writes the results to the local repositories, reporting
 * back through local broadcasts.
 */
public class ApiService extends Service {

    /**
     * Runs requests against a single API client and shared repositories, so handlers created here
     * all write through the same repository instances.
     */
    private class ClientHandler extends Handler {
        private FinderyApiClient mClient = new FinderyApiClient(ApiService.this);
        private DatabaseTransaction mDatabaseTransaction;
        private AuthorsRepository mAuthorsRepo;
        private NotemapsRepository mNotemapsRepo;
        private NotesRepository mNotesRepo;
        private PlacesRepository mPlacesRepo;
        private TagsRepository mTagsRepo;
        private UserAuthorsRepository mUserAuthorsRepo;
        private UserNotesRepository mUserNotesRepo;

        /**
         * Pulls the optional continuation request id out of the extras.
         */
        private abstract class RepeatableRequest implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long apiId, Bundle extras) {
                UUID nextId = null;

                if (extras != null && extras.containsKey("request_id"))
                    nextId = (UUID)extras.getSerializable("request_id");

                execute(cl, nextId, apiId, extras);
            }

            protected abstract void execute(FinderyApiClient cl, UUID nextId, long apiId,
                    Bundle extras);
        }

        private abstract class RepeatableDataHandler<T extends Data>
                extends DataHandler<T> {

            private UUID mRequestId;

            public RepeatableDataHandler(UUID nextId) {
                super();

                mRequestId = nextId;
            }

            /**
             * Reset runs only when no continuation is stored for this id. The first page, or a
             * request with no id, clears old rows, while later pages of the same id add to what
             * earlier pages collected instead of wiping it.
             */
            @Override
            public void start(int statusCode, int count) {
                // Nothing is waiting for this specific job. Either
                // we just started it, or we don't care anymore.
                if (mRequestId == null || !CONTINUATIONS.containsKey(mRequestId))
                    reset();
            }

            /**
             * Saving happens in super.finish, after the continuation map is updated. A caller
             * waiting on this id is notified only when a continuation already existed. That means
             * the first page just registers its continuation, and each later page replaces it and
             * broadcasts.
             */
            @Override
            public final void finish(Interpreter.DataContinuation continuation) {
                // We have more work to do before saving anything.
                if (mRequestId != null) {
                    if (CONTINUATIONS.containsKey(mRequestId)) {
                        Timber.d(String.format("updating continuation (id=%s)", mRequestId));

                        CONTINUATIONS.replace(mRequestId, continuation);

                        broadcastNextCompleted(mRequestId);
                    } else {
                        Timber.d(String.format("adding continuation (id=%s)", mRequestId));

                        CONTINUATIONS.put(mRequestId, continuation);
                    }
                }

                super.finish(continuation);
            }

            /**
             * Called when the response has no further page. Dropping the entry here stops later
             * starts for this id from skipping reset, and maybeClearSubRequest is given the id so
             * related sub-request state can be cleared too.
             */
            @Override
            public void nextMissing() {
                // The request died out, so clean up.
                if (mRequestId != null && CONTINUATIONS.containsKey(mRequestId)) {
                    Timber.d(String.format("removing continuation (id=%s)",
                            mRequestId));

                    CONTINUATIONS.remove(mRequestId);

                    maybeClearSubRequest(mRequestId);
                }
            }

            /**
             * The base failure handling runs first. The stored continuation, if any, is then told
             * about the failure so whoever waits on it does not wait for a page that will never
             * come.
             */
            @Override
            public final void onFailure(int statusCode, Collection<String> errors) {
                super.onFailure(statusCode, errors);

                if (mRequestId != null && CONTINUATIONS.containsKey(mRequestId)) {
                    CONTINUATIONS.get(mRequestId).onFailure();
                }
            }

            protected abstract void reset();
        }

        private abstract class LocationRequest extends RepeatableRequest {
            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle extras) {
                // Unlike the base class, this reads extras without a null check, so location
                // requests must always carry extras.
                LatLng location = extras.getParcelable("com.renmenix.findery.extras.API.general.LOCATION");
                execute(cl, nextId, location);
            }

            protected abstract void execute(FinderyApiClient cl, UUID nextId, LatLng location);
        }

        private class CollectPlaces
                extends CollectValues<Place> {

            public CollectPlaces(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Place place) {
                return PlacesTable.make(place);
            }
        }

        private class CollectAuthors
                extends CollectValues<Author> {

            public CollectAuthors(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Author a) {
                return AuthorsTable.make(a);
            }
        }

        public class CollectFollowers
                extends CollectValues<Author> {

            public CollectFollowers(UUID nextId) {
                super(nextId);
            }

            protected ContentValues make(Author author) {
                return AuthorsTable.make(author);
            }
        }

        private class CollectNotes
                extends CollectValues<Note> {

            protected Map<Long, ContentValues> mAuthors = Maps.newHashMap();

            public CollectNotes(UUID nextId) {
                super(nextId);
            }

            /**
             * Authors are keyed by note id, so a repeated note id keeps only the last author seen.
             * Notes without an author add no entry.
             */
            @Override
            public void data(Note note) {
                super.data(note);
                Author a = note.getAuthor();

                if (a != null)
                    mAuthors.put(note.getId(), AuthorsTable.make(a));
            }

            /**
             * Both the note values and the per-note authors are cleared together so the two
             * collections stay aligned across a reset.
             */
            @Override
            public void reset() {
                super.reset();
                mAuthors.clear();
            }

            @Override
            protected ContentValues make(Note note) {
                return NotesTable.make(note);
            }
        }

        private class CollectNotemaps
                extends CollectValues<Notemap> {

            protected Map<Long, Long> mCounts = Maps.newHashMap();

            public CollectNotemaps(UUID nextId) {
                super(nextId);
            }

            @Override
            public void reset() {
                super.reset();
                mCounts.clear();
            }

            @Override
            public void data(Notemap notemap) {
                super.data(notemap);

                // A notemap with no notes block is recorded with a count of 0 rather than left out
                // of the map.
                long l = notemap.getNotes() != null ? notemap.getNotes().getCount() : 0;
                mCounts.put(notemap.getId(), l);
            }

            protected ContentValues make(Notemap notemap) {
                return NotemapsTable.make(notemap);
            }
        }

        private class AddNoteDetails extends AddNote {
            /**
             * A 404 is reported to listeners as a connection error with no message, after the
             * normal failure handling.
             */
            @Override
            public void onFailure(int errorCode, Collection<String> errors) {
                super.onFailure(errorCode, errors);

                if (errorCode == 404)
                    broadcastConnectionError(null, errorCode);
            }
        }

        private class AddNotemapDetails extends AddNotemap {
            @Override
            public void onFailure(int errorCode, Collection<String> messages) {
                super.onFailure(errorCode, messages);

                if (errorCode == 404) {
                    broadcastConnectionError(null, errorCode);
                }
            }
        }

        private class NoteRecipients implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long noteId, Bundle extras) {
                mClient.getRecipientsForNote(noteId, new AddRecipients(noteId));
            }
        }

        private class NoteComments
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                mClient.getCommentsForNote(apiId, new AddComments(nextId, apiId));
            }
        }

        private class NoteFinders
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                // Stored finders are cleared on reset, which the repeatable handler triggers only
                // for the first page, so later pages add to the list.
                mClient.getFindersForNote(apiId, new CollectAuthors(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mAuthorsRepo.clearFinders(apiId);
                    }

                    public void finish() {
                        mAuthorsRepo.insertManyFinders(apiId, mValues);
                    }
                });
            }
        }

        private class NoteFavoriters
                extends RepeatableRequest {

            protected void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle extras) {
                // Each favoriter is written as soon as it arrives instead of being collected, so
                // rows are saved page by page even if a later page fails.
                mClient.getNoteFavoriters(apiId, new CollectAuthors(nextId) {
                    @Override
                    public void data(Author author) {
                        mAuthorsRepo.insertSingle(make(author));
                        mNotesRepo.insertFavoriteNote(author.getId(), apiId);
                    }
                });
            }
        }

        private class NoteTags
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getTagsForNote(apiId, new CollectTags(nextId) {
                    // Tags for the note are cleared on every start call, after the superclass
                    // start has run.
                    @Override
                    public void start(int statusCode, int count) {
                        super.start(statusCode, count);

                        mTagsRepo.clearNote(apiId);
                    }

                    @Override
                    public void finish() {
                        mTagsRepo.insertManyForNote(apiId, mValues);
                    }
                });
            }
        }

        private class NoteFlags implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long noteId, Bundle extras) {
                // Any flag returned for the note marks it as flagged locally. No flag data is
                // stored.
                cl.getFlagForNote(noteId, new DataHandler<Flag>() {
                    @Override
                    public void data(Flag data) {
                        mUserNotesRepo.insertFlaggedNote(noteId);
                    }
                });
            }
        }

        private class NoteNotemaps extends RepeatableRequest {
            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long noteId,
                    Bundle extras) {

                cl.getNoteNotemaps(noteId, new AddNotemaps(nextId) {
                    @Override
                    public void finish() {
                        mNotemapsRepo.insertManyWithAssociatedNote(mNotemaps, mAuthors, noteId);

                        super.finish();
                    }
                });
            }
        }

        private class DestinationNotes
                extends RepeatableRequest {

            @Override
            protected void execute(FinderyApiClient cl, UUID nextId, long destinationId,
                    Bundle extras) {

                mClient.getDestinationNotes(destinationId, new AddDestinationNotes(nextId,
                        destinationId));
            }
        }

        private class DestinationNotemaps extends RepeatableRequest {
            @Override
            protected void execute(FinderyApiClient cl, UUID nextId, long destinationId,
                    Bundle extras) {

                mClient.getDestinationNotemaps(destinationId, new AddDestinationNotemaps(nextId,
                        destinationId));
            }
        }

        private class AuthorDetails
                extends RepeatableRequest {

            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle extras) {
                // These are the subtypes associated with getAuthor().
                int[] subTypes = {9, 10, 11, 1, 12};

                overMultipleRepeatableRequests(nextId, subTypes,
                        new IEnqueueRepeatable() {
                            @Override
                            public void enqueue(int typeId, UUID next) {
                                associated(8, apiId, typeId, next);
                            }
                        });

                mClient.getAuthor(apiId, new AddAuthorHandler(mDatabaseTransaction, mAuthorsRepo,
                        mUserAuthorsRepo));
            }
        }

        private class NoteDetails
                extends RepeatableRequest {
            public void execute(FinderyApiClient cl, UUID nextId, long noteId, Bundle extras) {
                // Associated requests that are queued along with the note itself.
                final int[] subTypes = new int[] {3, 4, 11, 5, 0, 15, 16};

                // A positive id fetches directly. Otherwise the note is looked up by
                // "path_prefix". If there is no usable id and no non-empty prefix, nothing is
                // sent. This branch reads extras without a null check.
                if (noteId > 0) {
                    mClient.getNote(noteId, new AddNoteDetails() {
                        @Override
                        public void start(int status, int count) {
                            super.start(status, count);

                            // With a known id, the sub-requests can be queued as soon as the
                            // response starts, before the note body is parsed.
                            overMultipleRepeatableRequests(nextId, subTypes,
                                    new IEnqueueRepeatable() {
                                        @Override
                                        public void enqueue(int typeId, UUID next) {
                                            associated(1, noteId, typeId, next);
                                        }
                                    });
                        }
                    });

                    // Marks the note as found as soon as it is requested, whatever the fetch
                    // result. The empty handler ignores the response.
                    mClient.postNoteFoundStatus(noteId, true, new DataHandler<>());
                } else if (extras.containsKey("path_prefix")) {
                    String userAndName = extras.getString("path_prefix");
                    if (!TextUtils.isEmpty(userAndName)) {
                        mClient.getNoteByUserName(userAndName, new AddNoteDetails() {
                            @Override
                            public void finish() {
                                super.finish();

                                // With a username lookup, the note id is known only after parsing,
                                // so sub-requests, the broadcast and the found status all wait for
                                // finish.
                                overMultipleRepeatableRequests(nextId, subTypes,
                                        new IEnqueueRepeatable() {
                                            @Override
                                            public void enqueue(int typeId, UUID next) {
                                                associated(1, mNoteId, typeId, next);
                                            }
                                        });

                                Intent i = new Intent("com.renmenix.findery.event.BY_USERNAME");
                                // Type 1 marks a note in the BY_USERNAME event, and 0 marks a
                                // notemap (see NotemapDetails).
                                i.putExtra("com.renmenix.findery.extra.BY_USERNAME_TYPE", 1);
                                i.putExtra("com.renmenix.findery.extra.BY_USERNAME_ID", mNoteId);
                                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);

                                mClient.postNoteFoundStatus(mNoteId, true, new DataHandler<>());
                            }
                        });
                    }
                }
            }
        }

        private class NotemapDetails implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long notemapId, Bundle extras) {
                // Same lookup rules as NoteDetails. Notemaps queue no sub-requests and post no
                // found status.
                if (notemapId > 0) {
                    mClient.getNotemap(notemapId, new AddNotemapDetails());
                } else if (extras.containsKey("path_prefix")) {
                    String userAndName = extras.getString("path_prefix");
                    if (!TextUtils.isEmpty(userAndName)) {
                        mClient.getNotemapByUserName(userAndName, new AddNotemapDetails() {
                            @Override
                            public void finish() {
                                super.finish();

                                Intent i = new Intent("com.renmenix.findery.event.BY_USERNAME");
                                i.putExtra("com.renmenix.findery.extra.BY_USERNAME_TYPE", 0);
                                i.putExtra("com.renmenix.findery.extra.BY_USERNAME_ID", mNotemapId);
                                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
                            }
                        });
                    }
                }
            }
        }

        private class AuthorNotes
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getNotesForAuthor(apiId, new CollectNotes(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mAuthorsRepo.clearNotes(apiId);
                    }

                    public void finish() {
                        mAuthorsRepo.insertNotesForAuthor(apiId, mValues);
                    }
                });
            }
        }

        private class AuthorFavorites
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getAuthorFavorites(apiId, new CollectNotes(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mNotesRepo.clearFavorites(apiId);
                    }

                    public void finish() {
                        mNotesRepo.insertFavoriteNotesForAuthor(apiId, mValues, mAuthors);
                    }
                });
            }
        }

        private class AuthorFollowers
                extends RepeatableRequest {
            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getFollowersForAuthor(apiId, new CollectFollowers(nextId) {
                    @Override
                    public void finish() {
                        mAuthorsRepo.insertFollowersForAuthor(apiId, mValues);
                    }
                });
            }
        }

        private class AuthorFollowing extends RepeatableRequest {
            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getFollowingForAuthor(apiId, new CollectFollowers(nextId) {
                    @Override
                    public void finish() {
                        mAuthorsRepo.insertFollowingForAuthor(apiId, mValues);
                    }
                });
            }
        }

        private class AuthorNotemaps
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle extras) {
                cl.getNotemapsForAuthor(apiId, new CollectNotemaps(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mAuthorsRepo.clearNotemaps(apiId);
                    }

                    public void finish() {
                        mAuthorsRepo.insertNotemapsForAuthor(apiId, mValues);
                    }
                });
            }
        }

        private class PlacesFollowed
                extends RepeatableRequest {
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle extras) {
                cl.getAuthorFollowedPlaces(apiId, new CollectPlaces(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mPlacesRepo.clearFollowed(apiId);
                    }

                    @Override
                    public void finish() {
                        mPlacesRepo.insertFollowedForAuthor(apiId, mValues);
                    }
                });
            }
        }

        private class PostNoteFlag implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long noteId, Bundle extras) {
                // The flag is posted for the API_ID extra, not the id passed to execute.
                final long idCopy = extras.getLong("com.renmenix.findery.extras.API.general.API_ID");
                String type = extras.getString("com.renmenix.findery.bundle.arg.type");
                String text = extras.getString("com.renmenix.findery.bundle.arg.text");

                cl.postNoteFlag(idCopy, type, text, new DataHandler<Flag>() {
                    @Override
                    public void data(Flag flag) {
                        Timber.i("Successful Note Flag post: " + flag);

                        mUserNotesRepo.insertFlaggedNote(idCopy);
                    }

                    @Override
                    public void onFailure(int statusCode, Collection<String> messages) {
                        super.onFailure(statusCode, messages);
                        // Any flag failure is shown as a connectivity message naming the flag
                        // action.
                        broadcastConnectionError(ApiService.this.getString(R.string.no_connectivity_dialog_message,
                                ApiService.this.getString(R.string.no_connectivity_dialog_message_flag)));
                    }
                });
            }
        }

        private class PostNoteFavorite implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long noteId, Bundle extras) {
                long copyOfNoteId = extras.getLong("notes_id");

                cl.postNoteFavorite(copyOfNoteId, new DataHandler<Data>() {
                    @Override
                    public void start(int statusCode, int count) {
                        Tracking.objectCategoryEvent("favorite", "note", copyOfNoteId);
                        Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));

                        // Only a 201 refreshes the note and records the favorite for the current
                        // user in both note repositories.
                        if (statusCode == 201) { // Created (success)
                            mClient.getNote(copyOfNoteId, new AddNote());
                            mNotesRepo.insertFavoriteNote(CurrentUser.apiId(), copyOfNoteId);
                            mUserNotesRepo.insertFavoriteNote(CurrentUser.apiId(), copyOfNoteId);
                            mUserNotesRepo.updateFavoriteRelationshipsUser(true, copyOfNoteId);
                        }
                    }

                    @Override
                    public void onFailure(int status, Collection<String> errors) {
                        super.onFailure(status, errors);

                        broadcastConnectionError(ApiService.this.getString(R.string.no_connectivity_dialog_message,
                                ApiService.this.getString(R.string.no_connectivity_dialog_message_note_favorite)));
                    }
                });
            }
        }

        private class AddDestinationNotes extends AddNotes {
            private long mDestinationId;

            public AddDestinationNotes(UUID nextId, long destinationId) {
                super(nextId);

                mDestinationId = destinationId;
            }

            @Override
            public void reset() {
                super.reset();
            }

            @Override
            public void start(int statusCode, int count) {
                mNotesRepo.clearDestination(mDestinationId);
            }

            @Override
            public void finish() {
                // The destination rows are inserted before the base finish runs.
                mNotesRepo.insertManyWithAssociatedDestination(mNotes, mAuthors, mDestinationId);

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
            public void start(int statusCode, int count) {
                mNotemapsRepo.clearDestination(mDestinationId);
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyWithAssociatedDestination(mNotemaps, mAuthors,
                        mDestinationId);

                super.finish();
            }
        }
    }

    private interface IRequest {
        void execute(FinderyApiClient cl, long apiId, Bundle extras);
    }

    /**
     * Queues one sub-request of the given type under its own continuation id.
     */
    private interface IEnqueueRepeatable {
        void enqueue(int typeId, UUID nextId);
    }
}
