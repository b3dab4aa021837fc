/*
 * Syncs the notes of one user page by page, together with each note's place and external media. On
 * a fresh sync, start clears the user's notes inside a transaction. For each note that has an API
 * id, data hands the note to the base handler, inserts the note under its author's id, and stores
 * any place and media linked to that id. At the end of a page, the collected values are linked to
 * the user through the authors repository. The next-page URL is saved in the sync service's shared
 * map under the user-notes key.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;

import com.google.common.base.Function;
import com.renmenix.findery.api.data.ExternalMedia;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.ExternalMediaTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.PlacesTable;
import com.renmenix.findery.data.repositories.ExternalMediaRepository;
import com.renmenix.findery.data.repositories.PlacesRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.data.repositories.UserNotesRepository;
import com.renmenix.findery.sync.SyncService;

import timber.log.Timber;

public class UserNotesHandler extends AbstractUserHandler<Note> {
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserAuthorsRepository mUserAuthorsRepository;
    private final UserNotesRepository mUserNotesRepo;
    private final PlacesRepository mPlacesRepo;
    private final ExternalMediaRepository mExternalMediaRepo;

    private final long mUserId;
    /**
     * Set for follow-on pages so that start keeps notes written by earlier pages.
     */
    private boolean mIsContinuation;

    public UserNotesHandler(long userId,
                            DatabaseTransaction transaction,
                            UserNotesRepository userNotesRepo,
                            UserAuthorsRepository userAuthorsRepository,
                            ExternalMediaRepository externalMediaRepository,
                            PlacesRepository placesRepository, boolean isContinuation) {
        this.mUserId = userId;
        this.mDatabaseTransaction = transaction;
        this.mUserNotesRepo = userNotesRepo;
        this.mUserAuthorsRepository = userAuthorsRepository;
        this.mIsContinuation = isContinuation;
        this.mExternalMediaRepo = externalMediaRepository;
        this.mPlacesRepo = placesRepository;
    }

    @Override
    public void start(int status, int count) {
        super.start(status, count);

        // Clears only when nothing has been stored yet by this handler and this is not a
        // continuation, so a multi-page sync does not erase its own earlier pages.
        if (!mUpdated && !mIsContinuation) {
            mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                @Override
                public Void apply(DatabaseTransaction input) {
                    mUserNotesRepo.clearUserNotes(input, mUserId);
                    return null;
                }
            });
        }
    }

    @Override
    public void data(Note n) {
        Timber.d(String.format("received user notes data (n=%s)", n));
        Long apiId = n.getId();
        // A note without an API id cannot key its place or media rows, so nothing is stored for it
        // and a warning is logged.
        if (apiId != null) {
            super.data(n);
            mUserNotesRepo.insertSingle(NotesTable.make(n), n.getAuthor().getId());
            Place place = n.getPlace();
            if (place != null) {
                // The place is attached by the note's API id, so it is written only after the note
                // row itself.
                mPlacesRepo.insertPlaceForNote(apiId, PlacesTable.make(place));
            }
            ExternalMedia em = n.getExternalMedia();
            if (em != null) {
                // Media rows carry the note's API id inside their values rather than as a separate
                // argument.
                mExternalMediaRepo.insertMedia(ExternalMediaTable.make(em, apiId));
            }
        } else {
            Timber.w(String.format("cannot process Note with missing apiId (n=%s)", n));
        }
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        // The result is kept in mUpdated, which start reads before deciding whether to clear.
        mUpdated = mUserAuthorsRepository.insertNotesForAuthor(mUserId, mValues);
        // Stores the next page's URL under the user-notes sync key so a later continuation run can
        // pick up where this page ended.
        SyncService.NEXT_URLS_MAP.put(CurrentUser.SYNC_TYPE_USER_NOTES_NEXT, continuation.getNextUrl());
        super.finish(continuation);
    }

    @Override
    public void finish() {
        // Links the collected notes to the user but does not touch mUpdated or the next-URL map.
        mUserAuthorsRepository.insertNotesForAuthor(mUserId, mValues);
        super.finish();
    }

    /**
     * Override hook turning a note into row values with NotesTable.make, the same builder data
     * uses for its direct insert.
     */
    protected ContentValues make(Note note) { return NotesTable.make(note); }
}
