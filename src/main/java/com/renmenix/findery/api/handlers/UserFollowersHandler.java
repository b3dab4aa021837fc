/*
 * Syncs the user's follower list page by page. start clears the stored followers only while
 * mUpdated is false, data buffers a row for each follower that has an id, and finish inserts the
 * buffered rows and records success in mUpdated. Because continueToNextUrl returns true, a
 * successful page clears the buffer and requests the next page, and the next start then skips the
 * clear.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;

import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import timber.log.Timber;

public class UserFollowersHandler extends AbstractUserHandler<Author> {

    private final long mUserId;
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserAuthorsRepository mUserAuthorsRepo;

    public UserFollowersHandler(final long userId, final DatabaseTransaction transaction, final UserAuthorsRepository userAuthorsRepo) {
        mUserId = userId;
        mDatabaseTransaction = transaction;
        mUserAuthorsRepo = userAuthorsRepo;
    }

    /**
     * The first page replaces the followers stored before; later pages of this listing add to it.
     */
    @Override
    public void start(int status, int count) {
        super.start(status, count);
        // A failed insert sets mUpdated back to false, so a later start on this instance would
        // clear the stored followers again.
        if (!mUpdated) {
            mUserAuthorsRepo.clearFollowers(mUserId);
        }
    }

    @Override
    public void data(final Author a) {
        Timber.d(String.format("received user followers data (n=%s)", a));

        // Followers without an id are logged and never buffered.
        if (a.getId() != null) {
            super.data(a);
        } else{
            Timber.w(String.format("cannot process Follower with missing apiId (a=%s)", a));
        }
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        // The base finish uses this result to decide whether to clear the buffer and move on to
        // the next page.
        mUpdated = mUserAuthorsRepo.insertFollowersForAuthor(mUserId, mValues);
        super.finish(continuation);
    }

    @Override
    public void finish() {
        mUpdated = mUserAuthorsRepo.insertFollowersForAuthor(mUserId, mValues);
        super.finish();
    }

    @Override
    protected boolean continueToNextUrl() {
        return true;
    }

    /**
     * Each follower is stored as an authors-table row.
     */
    protected ContentValues make(final Author a) {
        return AuthorsTable.make(a);
    }
}
