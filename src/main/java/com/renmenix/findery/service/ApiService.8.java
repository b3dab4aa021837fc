package com.renmenix.findery.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.Comment;
import com.renmenix.findery.api.data.ExternalMedia;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.NotePoint;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.api.data.Tag;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.associations.UserCommentsRelationshipsTable;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.CommentsTable;
import com.renmenix.findery.data.primary.ExternalMediaTable;
import com.renmenix.findery.data.primary.NotePointsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.PlacesTable;
import com.renmenix.findery.data.primary.TagsTable;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.CommentsRepository;
import com.renmenix.findery.data.repositories.ExternalMediaRepository;
import com.renmenix.findery.data.repositories.NotePointsRepository;
import com.renmenix.findery.data.repositories.NotemapsRepository;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.data.repositories.PlacesRepository;
import com.renmenix.findery.data.repositories.TagsRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.data.repositories.UserCommentsRepository;
import com.renmenix.findery.utils.ImageUtils;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

public class ApiService extends Service {

    /**
     * Runs on a Handler and owns the API client and every repository the response handlers below
     * write into, so all handlers share one client and one set of repositories.
     */
    private class ClientHandler extends Handler {

        private FinderyApiClient mClient = new FinderyApiClient(ApiService.this);

        // Handler holds reference to all repositories
        private AuthorsRepository mAuthorsRepo;
        private CommentsRepository mCommentsRepo;
        private ExternalMediaRepository mExternalMediaRepo;
        private NotePointsRepository mNotePointsRepo;
        private NotemapsRepository mNotemapsRepo;
        private NotesRepository mNotesRepo;
        private PlacesRepository mPlacesRepo;
        private TagsRepository mTagsRepo;
        private UserAuthorsRepository mUserAuthorsRepo;
        private UserCommentsRepository mUserCommentsRepo;

        // Class that can be used to perform multi-query operations in a single transaction
        private DatabaseTransaction mDatabaseTransaction;

        //<editor-fold desc="Client handlers">

        /**
         * Processes repeated notes data from Finder-Y API and adds all to list for batch insertion
         * upon finish. Extend for types of data that represent Finder-Y Notes.
         */
        private class AddNotes extends RepeatableDataHandler<Note> {
            /**
             * Rows are collected per response and written only in finish(). A note that arrives
             * twice under the same id is added to this list twice.
             */
            protected List<ContentValues> mNotes = Lists.newArrayList();

            /**
             * These maps are keyed by note id, not by author or place id. A second note with the
             * same id replaces the earlier entry. Subclasses pass the authors map to the
             * repository together with mNotes, so that each author can be matched back to its
             * note.
             */
            protected Map<Long, ContentValues> mAuthors = Maps.newHashMap();
            protected Map<Long, ContentValues> mPlaces = Maps.newHashMap();
            protected List<ContentValues> mExternalMedia = Lists.newArrayList();

            public AddNotes(UUID requestId) {
                super(requestId);
            }

            /**
             * Each response clears what the previous one collected, so a handler reused for a
             * repeated request never carries rows over into the next write.
             */
            @Override
            public void start(int status, int count) {
                super.start(status, count);

                mNotes.clear();

                mAuthors.clear();
                mPlaces.clear();
                mExternalMedia.clear();
            }

            /**
             * This is a no-op hook. Subclasses override it to clear their own stored listing
             * before a refreshed result replaces it.
             */
            protected void reset() {
            }

            /**
             * Subclasses call this only after they have inserted their notes. Places and media are
             * then written against notes that already exist.
             */
            @Override
            public void finish() {
                mPlacesRepo.insertWithAssociatedNotes(mPlaces);
                mExternalMediaRepo.insertAllMedia(mExternalMedia);
            }

            @Override
            public void data(final Note n) {
                Timber.d(String.format("received data (n=%s)", n));
                // If no apiId, cannot process a note for db
                final Long noteId = n.getId();
                // A note without an id is logged and dropped entirely. Its author, place and media
                // are skipped too, because all of them are keyed by that id.
                if (noteId != null) {
                    final Author a = n.getAuthor();
                    if (a != null) {
                        mAuthors.put(noteId, AuthorsTable.make(a));
                    }
                    final Place pl = n.getPlace();
                    if (pl != null) {
                        mPlaces.put(noteId, PlacesTable.make(pl));
                    }
                    final ExternalMedia em = n.getExternalMedia();
                    if (em != null) {
                        mExternalMedia.add(ExternalMediaTable.make(em, noteId));
                    }
                    mNotes.add(NotesTable.make(n));

                    // The sync request is made per note and only when the response carries
                    // current-user data for it. A large page of signed-in results can therefore
                    // queue one sync request for each note.
                    if (CurrentUser.signedIn() && n.getCurrentUserData() != null) {
                        Bundle data = new Bundle();
                        data.putInt("com.renmenix.findery.extras.API.general.TYPE", 1);
                        data.putLong("com.renmenix.findery.extras.API.general.API_ID", noteId);
                        CurrentUser.requestImmediateSync(8, data);
                    }
                } else {
                    Timber.w(String.format("cannot process Note with missing apiId (n=%s)", n));
                }
            }
        }

        private class AddMapNotes extends AddNotes {
            public AddMapNotes(UUID requestId) {
                super(requestId);
            }

            /**
             * Notes go in first, and then super.finish() adds the places and media. The same order
             * holds in every subclass below.
             */
            @Override
            public void finish() {
                mNotesRepo.insertManyMapNotes(mNotes, mAuthors);
                super.finish();
            }
        }

        // Extension of handler for clients that need to associate collection with specific tags
        private class AddTagNotes extends AddNotes {
            private long mTagApiId;

            public AddTagNotes(UUID requestId, long tagApiId) {
                super(requestId);
                mTagApiId = tagApiId;
            }

            @Override
            public void finish() {
                mNotesRepo.insertManyNotesForTag(mTagApiId, mNotes, mAuthors);
                super.finish();
            }
        }

        /**
         * Inserts the notes with no listing-specific association or clearing.
         */
        private class AddNotesAll extends AddNotes {
            public AddNotesAll(UUID requestId) {
                super(requestId);
            }

            @Override
            public void finish() {
                Timber.d(String.format("finished (notes=%s; authors=%s)", mNotes.size(), mAuthors.size()));
                mNotesRepo.insertMany(mNotes, mAuthors);
                super.finish();
            }
        }

        private class AddNotesNotable extends AddNotes {
            public AddNotesNotable(UUID requestId) {
                super(requestId);
            }

            /**
             * Dropping the old notable listing on reset means notes that are no longer notable do
             * not linger after a refresh.
             */
            @Override
            protected void reset() {
                super.reset();

                mNotesRepo.clearNotable();
            }

            @Override
            public void finish() {
                Timber.d(String.format("finished (notes=%s; authors=%s)", mNotes.size(), mAuthors.size()));
                // Insert or update across all notable notes
                mNotesRepo.insertManyNotable(mNotes, mAuthors);
                super.finish();
            }
        }

        private class AddNotesNearby extends AddNotes {
            public AddNotesNearby(UUID requestId) {
                super(requestId);
            }

            @Override
            protected void reset() {
                super.reset();

                mNotesRepo.clearNearby();
            }

            @Override
            public void finish() {
                Timber.d(String.format("finished (notes=%s; authors=%s)", mNotes.size(), mAuthors.size()));

                // An empty nearby result is reported to analytics before the empty insert runs.
                // The insert still happens, so the cleared listing stays empty.
                if(mNotes.isEmpty()) {
                    Tracking.categoryEvent("no-notes-near-location", "discovery");
                }

                // Insert or update across all nearby notes
                mNotesRepo.insertManyNearby(mNotes, mAuthors);

                super.finish();
            }
        }

        private class AddLocationNotes extends AddNotes {
            public AddLocationNotes(UUID requestId) {
                super(requestId);
            }

            @Override
            protected void reset() {
                super.reset();

                mNotesRepo.clearLocation();
            }

            @Override
            public void finish() {
                mNotesRepo.insertManyLocationNotes(mNotes, mAuthors);
                super.finish();
            }
        }

        // Extension of client, clearing existing values prior to insertion in service repo
        private class AddDestinationNotes extends AddNotes {
            private long mDestinationId;

            public AddDestinationNotes(UUID requestId, long destinationId) {
                super(requestId);
                mDestinationId = destinationId;
            }

            @Override
            public void reset() {
                super.reset();
            }

            /**
             * This override does not call super.start(), so the base lists are not cleared here.
             * Instead, the stored notes for this destination are cleared in the repository at the
             * start of every response.
             */
            @Override
            public void start(int status, int count) {
                mNotesRepo.clearDestination(mDestinationId);
            }

            @Override
            public void finish() {
                mNotesRepo.insertManyWithAssociatedDestination(mNotes, mAuthors, mDestinationId);
                super.finish();
            }
        }

        private class AddSearchNotes extends AddNotes {
            private int mCount;

            public AddSearchNotes(UUID requestId) {
                super(requestId);
            }

            /**
             * The count reported by the response is kept and passed to the search insert. It can
             * differ from the number of notes actually received, for example when notes lacking
             * ids are dropped.
             */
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

        /**
         * Processes repeated notepoint data from Finder-Y API and adds all to list for batch
         * insertion upon finish.
         */
        private class AddNotePoints extends RepeatableDataHandler<NotePoint> {
            private List<ContentValues> mNotePoints = Lists.newArrayList();
            /**
             * This is a cap on how many notepoints are accepted over the handler's whole lifetime.
             * It is not reset by start() or reset(). With a limit of 3 and 5 points received, only
             * the first 3 are considered.
             */
            private int mLimit;

            public AddNotePoints(UUID requestId, int limit) {
                super(requestId);
                mLimit = limit;
            }

            @Override
            protected void reset() {
                mNotePoints.clear();
            }

            @Override
            public void finish() {

                Timber.d(String.format("finished (NotePoints=%s)", mNotePoints.size()));

                mNotePointsRepo.insertMany(mNotePoints);
            }

            @Override
            public void data(NotePoint notePoint) {

                // A point without an id still uses up one unit of the limit. With a limit of 3,
                // where the second point lacks an id, only 2 rows are inserted.
                if (mLimit > 0) {
                    Timber.d(String.format("received data (n=%s)", notePoint));
                    // If no apiId, cannot process a notepoint for db
                    final Long apiId = notePoint.getId();
                    if (apiId != null) {
                        mNotePoints.add(NotePointsTable.make(notePoint));
                    } else {
                        Timber.w(String.format("Cannot process NotePoint with missing apiId " +
                                "(n=%s)", notePoint));
                    }
                    mLimit--;
                }
            }
        }

        // Processes repeated Comment data from Finder-Y API
        private class AddComments extends RepeatableDataHandler<Comment> {
            private List<ContentValues> mNoteComments = Lists.newArrayList();
            /**
             * This map is keyed by comment id, so each author entry pairs with the comment it
             * wrote.
             */
            private Map<Long, ContentValues> mAuthors = Maps.newHashMap();
            private long mNoteId;

            public AddComments(UUID requestId, long noteApiId) {
                super(requestId);
                mNoteId = noteApiId;
            }

            @Override
            public void finish() {
                Timber.d(String.format("finished (NoteComments=%s)", mNoteComments.size()));

                // Comments and their authors are written in one transaction, so readers never see
                // comments whose authors are missing.
                mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                    @Override
                    public Void apply(DatabaseTransaction transaction) {
                        mCommentsRepo.insertManyForNote(transaction, mNoteId, mNoteComments, mAuthors);
                        mAuthorsRepo.insertManyCommentsAuthors(transaction, mAuthors);
                        return null;
                    }
                });
            }

            /**
             * Clears the note's stored comments so that comments deleted on the server disappear
             * after the refreshed list is inserted.
             */
            protected void reset() {
                // Clear all comments for note
                mCommentsRepo.clearCommentsForNote(mNoteId);
            }

            @Override
            public void start(int status, int count) {
                super.start(status, count);
                mNoteComments.clear();
                mAuthors.clear();
            }

            @Override
            public void data(final Comment comment) {
                Timber.d(String.format("received data (comment=%s)", comment));

                // If no apiId, cannot process a comment for db
                final Long apiId = comment.getId();
                if (apiId != null) {
                    Author a = comment.getAuthor();
                    if (a != null) {
                        mAuthors.put(apiId, AuthorsTable.make(a));
                    }
                    mNoteComments.add(CommentsTable.make(comment, mNoteId));

                    // Relationship rows are updated immediately for each comment rather than
                    // batched in finish(). A null result from make() means there is nothing to
                    // store for the current user.
                    if (CurrentUser.signedIn()) {
                        final ContentValues relationships = UserCommentsRelationshipsTable
                                .make(comment.getId(), comment.getCurrentUserData());
                        if (relationships != null) {
                            mUserCommentsRepo.updateCurrentRelationshipsUser(relationships, comment
                                    .getId());
                        }
                    }
                } else {
                    Timber.w(String.format(
                            "cannot process Comment with missing apiId (comment=%s)", comment));
                }
            }
        }

        /**
         * Adds user content values to class member for insertion during finish process.
         * Requires parent note ApiId.
         */
        private class AddRecipients extends DataHandler<Author> {
            /**
             * Recipients lacking an id are skipped, and the rest are stored against the parent
             * note's id in finish().
             */
            private List<ContentValues> mNoteRecipients = Lists.newArrayList();
            private long mNoteApiId;

            public AddRecipients(long noteApiId) {
                mNoteApiId = noteApiId;
            }

            @Override
            public void data(final Author recipient) {

                Timber.d(String.format("received data (recipients=%s)", recipient));

                // If no apiId, cannot process a user for db
                final Long apiId = recipient.getId();
                if (apiId != null) {
                    mNoteRecipients.add(AuthorsTable.make(recipient));
                } else {
                    Timber.w(String.format("cannot process Recipient with missing apiId " +
                            "(recipient=%s)", recipient));
                }
            }

            @Override
            public void finish() {
                Timber.d(String.format("finished (NoteRecipients=%s", mNoteRecipients.size()));
                mUserAuthorsRepo.insertManyRecipients(mNoteApiId, mNoteRecipients);
            }
        }

        private class AddComment extends DataHandler<Comment> {
            protected long mNoteId;

            public AddComment(long noteApiId) {
                mNoteId = noteApiId;
            }

            /**
             * Status 429 is the HTTP "Too Many Requests" response. Only that status triggers the
             * throttled broadcast, and every other failure is ignored here.
             */
            @Override
            public void onFailure(final int status, Collection<String> errors) {
                switch (status) {
                    case 429:
                        final Intent intent = new Intent("com.renmenix.findery.event.THROTTLED");
                        LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(intent);
                        break;
                    default:
                        // do nothing
                }
            }

            @Override
            public void data(Comment c) {
                // A comment without an author is not inserted at all, but its current-user
                // relationship is still updated below.
                final Author a = c.getAuthor();
                if (a != null) {
                    mCommentsRepo.insertSingle(mNoteId, AuthorsTable.make(a), CommentsTable
                            .make(c, mNoteId));
                }
                if (CurrentUser.signedIn()) {
                    final ContentValues relationships =
                            UserCommentsRelationshipsTable.make(c.getId(), c.getCurrentUserData());
                    if (relationships != null) {
                        mUserCommentsRepo.updateCurrentRelationshipsUser(relationships, c.getId());
                    }
                }
            }
        }

        private class CreateComment extends AddComment {

            public CreateComment(long noteApiId) {
                super(noteApiId);
            }

            /**
             * After the throttling check in the base class, every failure to post a comment also
             * shows the connectivity error, including a 429.
             */
            @Override
            public void onFailure(final int status, Collection<String> errors) {
                super.onFailure(status, errors);
                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_comment_post)));
            }

        }

        private class CreateNewComment extends CreateComment {

            public CreateNewComment(long noteApiId) {
                super(noteApiId);
            }

            /**
             * The comment count is incremented only when a new comment is created. AddComment and
             * CreateComment leave the count unchanged.
             */
            @Override
            public void data(Comment c) {
                super.data(c);

                // Increment note comment count for new comment
                mNotesRepo.incCommentCount(mNoteId);
            }
        }

        private class AddNote extends DataHandler<Note> {
            protected long mNoteId;
            private boolean mNoteImageUpdated, mUpdateNoteDetails;

            public AddNote(boolean noteImageUpdated, boolean

                    updateNoteDetails) {
                super();
                mNoteImageUpdated = noteImageUpdated;
                mUpdateNoteDetails = updateNoteDetails;
            }

            public AddNote() {
                this(false, false);
            }

            @Override
            public void data(final Note n) {
                // When the image was edited, the cached copy at the default note size is evicted,
                // so the new upload is loaded instead of the stale one.
                if (mNoteImageUpdated) {
                    // Clear any image saved previous to uploading edits
                    final String imageUri = ImageUtils.makeImageUri(n.getImage().getUrlRoot()
                            .toString(), ImageUtils.DEFAULT_NOTE_IMAGE_SIZE).toString();
                    ImageUtils.clearFromCache(imageUri);
                }
                mNoteId = n.getId();
                Author a = n.getAuthor();

                // The note row is written before its author, place and media, which are inserted
                // against the note id.
                mNotesRepo.insertSingle(NotesTable.make(n), a.getId());
                if (a != null) {
                    mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                        @Override
                        public Void apply(DatabaseTransaction transaction) {
                            mAuthorsRepo.insertAuthorForNote(transaction, AuthorsTable.make(a));
                            return null;
                        }
                    });
                }
                Place pl = n.getPlace();
                if (pl != null) {
                    mPlacesRepo.insertPlaceForNote(mNoteId, PlacesTable.make(pl));
                }
                ExternalMedia em = n.getExternalMedia();
                if (em != null) {
                    mExternalMediaRepo.insertMedia(ExternalMediaTable.make(em, mNoteId));
                }

                // Tags are fetched in a separate request only when details were edited. Their
                // reset clears the note's old tags so that removed tags do not survive.
                if (mUpdateNoteDetails) {
                    // Update note tags
                    mClient.getTagsForNote(n.getId(), new CollectTags(UUID.randomUUID()) {

                        @Override
                        public void reset() {
                            super.reset();
                            mTagsRepo.clearNote(mNoteId);
                        }

                        @Override
                        public void finish() {
                            // mValues holds the rows built by CollectTags.make() for this
                            // response.
                            mTagsRepo.insertManyForNote(mNoteId, mValues);
                        }
                    });
                }
                if (CurrentUser.signedIn()) {
                    Bundle data = new Bundle();
                    data.putInt("com.renmenix.findery.extras.API.general.TYPE", 1);
                    data.putLong("com.renmenix.findery.extras.API.general.API_ID", n.getId());
                    CurrentUser.requestImmediateSync(8, data);
                }
            }
        }

        private class CreateNote extends AddNote {

            /**
             * This flag is true when either the image or the details were updated. It selects the
             * "edited" message over the "created" one.
             */
            private final boolean mUpdated;

            public CreateNote(boolean noteImageUpdated, boolean updateNoteDetails) {
                super(noteImageUpdated, updateNoteDetails);
                mUpdated = noteImageUpdated || updateNoteDetails;
            }

            public CreateNote() {
                super(false, false);
                mUpdated = false;
            }

            @Override
            public void data(Note n) {
                // The note is also added to the map notes, so a newly created or edited note
                // appears there without a separate map refresh.
                super.data(n);

                // Add the note to the map notes
                mNotesRepo.insertMapNote(n.getId());
            }

            @Override
            public void finish() {
                super.finish();
                broadcastConnectionSuccess(mNoteId, getString(mUpdated ?
                        R.string.connectivity_success_note_edited :
                        R.string.connectivity_success_note_created));
            }

            @Override
            public void onFailure(final int status, Collection<String> errors) {
                super.onFailure(status, errors);
                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_note_post)));
            }
        }

        private class AddNoteDetails extends AddNote {

            private AddNoteDetails() {
                super();
            }

            @Override
            public void onFailure(final int status, Collection<String> errors) {
                super.onFailure(status, errors);
                // Only a 404 (Not Found) is surfaced for details requests. Other failures are
                // handled only by the base class.
                if (status == 404) {
                    broadcastConnectionError(null, status);
                }
            }
        }

        private class AddSearchAuthors extends RepeatableDataHandler<Author> {
            protected List<ContentValues> mAuthors = Lists.newArrayList();
            private int mCount;

            public AddSearchAuthors(UUID requestId) {
                super(requestId);
            }

            @Override
            public void start(int status, int count) {
                // Both the collected rows and the count are refreshed for each response. The count
                // is passed on to the search insert as the server reported it.
                super.start(status, count);

                mAuthors.clear();
                mCount = count;
            }

            @Override
            public void data(Author a) {
                Timber.d(String.format("received data (a=%s)", a));
                // A null author is logged and skipped. Unlike notes, authors are not checked for a
                // missing id.
                if (a != null) {mAuthors.add(AuthorsTable.make(a));} else {
                    Timber.w("cannot process null author");
                }
            }

            @Override
            protected void reset() {
                // Clearing on reset means earlier search results do not mix with those from a new
                // search.
                mAuthorsRepo.clearSearch();
            }

            @Override
            public void finish() {
                mAuthorsRepo.insertManySearchAuthors(mCount, mAuthors);
            }
        }

        /**
         * This collects tag rows through make(). Callers use mValues in finish().
         */
        private class CollectTags extends CollectValues<Tag> {

            public CollectTags(UUID requestId) {
                super(requestId);
            }

            @Override
            protected ContentValues make(Tag tag) {
                return TagsTable.make(tag);
            }
        }

        private class AddNotemap extends DataHandler<Notemap> {
            protected long mNotemapId;

            @Override
            public void onFailure(final int status, Collection<String> errors) {

                // A failure broadcast is sent only when the status is positive. A non-positive
                // status produces no notemap failure broadcast.
                if (status > 0) {broadcastAddUpdateNotemapFailed(errors);}
            }

            @Override
            public void data(final Notemap nm) {
                // The notemap row and its author row are written in a single repository call, and
                // then completion is broadcast with the notemap's id.
                mNotemapId = nm.getId();

                mNotemapsRepo.insertSingle(NotemapsTable.make(nm), AuthorsTable.make(nm.getAuthor
                        ()));

                // Broadcast notemap completion
                broadcastAddUpdateNotemap(nm.getId());

                if (CurrentUser.signedIn()) {
                    Bundle data = new Bundle();
                    data.putInt("com.renmenix.findery.extras.API.general.TYPE", 0);
                    data.putLong("com.renmenix.findery.extras.API.general.API_ID", mNotemapId);
                    CurrentUser.requestImmediateSync(8, data);
                }
            }
        }

        private class AddNotemapDetails extends AddNotemap {
            private AddNotemapDetails() {
                super();
            }

            @Override
            public void onFailure(final int status, Collection<String> errors) {
                super.onFailure(status, errors);
                // As for note details, only a 404 produces the connectivity-error broadcast, on
                // top of the base failure broadcast.
                if (status == 404) {
                    broadcastConnectionError(null, status);
                }
            }
        }

        private class CreateNotemap extends AddNotemap {
            private CreateNotemap() {
                super();
            }

            @Override
            public void onFailure(final int status, Collection<String> errors) {
                // A failed create sends both the notemap failure broadcast, for positive statuses,
                // and the connectivity error message.
                super.onFailure(status, errors);
                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_notemap_post)));
            }
        }

        private class TranslateNote extends DataHandler<Note> {
            @Override
            public void data(final Note n) {

                // Either a non-empty title or a non-empty message is enough to send the note for
                // translation. Only a note with both empty reports a translation error.
                if (!TextUtils.isEmpty(n.getTitle()) || !TextUtils.isEmpty(n.getMessage())) {

                    final Intent intent = new Intent("com.renmenix.findery.event.TRANSLATE_NOTE");
                    intent.putExtra("com.renmenix.findery.extra.TRANSLATE_NOTE_TITLE", n.getTitle());
                    intent.putExtra("com.renmenix.findery.extra.TRANSLATE_NOTE_MESSAGE", n.getMessage());
                    intent.putExtra("com.renmenix.findery.extra.TRANSLATE_NOTE_ID", n.getId());
                    LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(intent);
                } else {
                    final Intent intent = new Intent("com.renmenix.findery.event.TRANSLATE_NOTE_ERROR");
                    LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(intent);
                }
            }

            /**
             * A request failure sends the same error event as an empty note, so listeners handle a
             * single error case.
             */
            @Override
            public void onFailure(int status, Collection<String> errors) {
                super.onFailure(status, errors);

                final Intent intent = new Intent("com.renmenix.findery.event.TRANSLATE_NOTE_ERROR");
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(intent);
            }
        }
        //</editor-fold>
    }
}
