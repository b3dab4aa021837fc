/*
 * Collects a page of the user's favorite notes and writes them in one batch. data buffers each
 * note's row through the base class, keeps the note's author row in mAuthors keyed by the note id,
 * and updates the favorite relationship right away when the note carries current-user data. The
 * continuation finish inserts both buffers, records the next page URL for the sync service, and
 * lets the base class clear them when the insert succeeded.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;

import com.google.common.collect.Maps;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.repositories.UserNotesRepository;
import com.renmenix.findery.sync.SyncService;

import java.util.Map;

import timber.log.Timber;

public class UserFavoritesHandler extends AbstractUserHandler<Note> {

    private final long mUserId;
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserNotesRepository mUserNotesRepo;
    /**
     * Keyed by note id rather than author id, so two notes by the same author give two entries.
     */
    protected Map<Long, ContentValues> mAuthors = Maps.newHashMap();

    public UserFavoritesHandler(final long userId, final DatabaseTransaction transaction, final UserNotesRepository userNotesRepo) {
        mUserId = userId;
        mDatabaseTransaction = transaction;
        mUserNotesRepo = userNotesRepo;
    }

    @Override
    public void data(final Note n) {
        Timber.d(String.format("received user favorites data (n=%s)", n));

        final Long apiId = n.getId();
        // Notes without an id are logged and reach neither buffer.
        if(apiId != null) {
                super.data(n);

                // Store Author Details
                mAuthors.put(apiId, AuthorsTable.make(n.getAuthor()));

                // Update relationship in relevant column
                if(n.getCurrentUserData() != null) {
                    // Written immediately for each note, ahead of the batch insert done at finish.
                    mUserNotesRepo.updateFavoriteRelationshipsUser(true, apiId);
                }

        } else {
            Timber.w(String.format("cannot process Note with missing apiId (n=%s)", n));
        }
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        mUpdated = mUserNotesRepo.insertFavoriteNotesForAuthor(mUserId, mValues, mAuthors);
        // Stored under the favorites key whether or not the insert succeeded.
        SyncService.NEXT_URLS_MAP.put(CurrentUser.SYNC_TYPE_USER_FAVORITE_NOTES_NEXT, continuation.getNextUrl());
        super.finish(continuation);
    }

    @Override
    public void finish() {
        // The result is not kept in mUpdated here, and the base finish() does not clear, so both
        // buffers stay filled afterwards.
        mUserNotesRepo.insertFavoriteNotesForAuthor(mUserId, mValues, mAuthors);
        super.finish();
    }

    @Override
    protected void clear() {
        // mAuthors is cleared too, so the next page does not carry over authors from the previous
        // one.
        super.clear();
        mAuthors.clear();
    }

    @Override
    protected ContentValues make(Note note) {
        return NotesTable.make(note);
    }
}
