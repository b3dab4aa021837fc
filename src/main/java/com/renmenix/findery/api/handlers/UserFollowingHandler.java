/*
 * Syncs the list of authors the user follows, page by page. start wipes the stored list only
 * before the first successful insert, data buffers a row for each author that has an id, and
 * finish writes the batch and keeps the outcome in mUpdated. Because continueToNextUrl returns
 * true, each successful page empties the buffer and asks for the next page, whose start leaves the
 * stored rows in place.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;

import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import timber.log.Timber;

public class UserFollowingHandler extends AbstractUserHandler<Author> {

    private final long mUserId;
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserAuthorsRepository mUserAuthorsRepo;

    public UserFollowingHandler(final long userId, final DatabaseTransaction transaction, final UserAuthorsRepository userAuthorsRepo) {
        mUserId = userId;
        mDatabaseTransaction = transaction;
        mUserAuthorsRepo = userAuthorsRepo;
    }

    /**
     * The first page replaces the followed authors stored before; later pages of this listing add
     * to it.
     */
    @Override
    public void start(int status, int count) {
        super.start(status, count);
        // After a failed insert mUpdated is false again, so a later start on this instance would
        // wipe the followed list once more.
        if (!mUpdated) {
            mUserAuthorsRepo.clearFollowing(mUserId);
        }
    }

    @Override
    public void data(final Author a) {
        Timber.d(String.format("received user following data (n=%s)", a));

        // Authors without an id are logged and not buffered.
        if (a.getId() != null) {
            super.data(a);
        } else{
            Timber.w(String.format("cannot process Following with missing apiId (a=%s)", a));
        }
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        // A true result makes the base finish clear mValues and continue to the next URL; a false
        // result finishes with the rows still buffered.
        mUpdated = mUserAuthorsRepo.insertFollowingForAuthor(mUserId, mValues);
        super.finish(continuation);
    }

    @Override
    public void finish() {
        mUpdated = mUserAuthorsRepo.insertFollowingForAuthor(mUserId, mValues);
        super.finish();
    }

    @Override
    protected boolean continueToNextUrl() {
        return true;
    }
    /**
     * Each followed author is stored as an authors-table row.
     */
    protected ContentValues make(final Author a) {
        return AuthorsTable.make(a);
    }
}
