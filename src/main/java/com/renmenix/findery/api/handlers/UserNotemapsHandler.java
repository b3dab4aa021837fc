/*
 * Syncs the notemaps of one user, one page at a time. On a fresh sync, start clears the user's
 * stored notemaps inside a transaction before any page data is handled. Each notemap that has an
 * API id is passed to the base handler and is also inserted at once with its author. When a page
 * ends, the gathered values are linked to the user through the authors repository. The next-page
 * URL is put into the sync service's shared map under the user-notemaps key.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;

import com.google.common.base.Function;
import com.google.common.collect.Sets;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.data.repositories.UserNotemapsRepository;
import com.renmenix.findery.sync.SyncService;

import java.util.Set;

import timber.log.Timber;

public class UserNotemapsHandler extends AbstractUserHandler<Notemap> {
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserAuthorsRepository mUserAuthorsRepo;
    private final UserNotemapsRepository mUserNotemapsRepo;

    private final long mUserId;
    private FinderyApiClient mClient;
    /**
     * True when this handler processes a follow-on page; it stops start from wiping notemaps
     * stored by earlier pages of the same sync.
     */
    private boolean mIsContinuation;

    private Set<Long> mSyncRequests = Sets.newHashSet();

    public UserNotemapsHandler(long userId,
                               DatabaseTransaction transaction,
                               UserAuthorsRepository userAuthorsRepo,
                               UserNotemapsRepository userNotemapsRepo,
                               FinderyApiClient client, boolean isContinuation) {
        this.mUserId = userId;
        this.mDatabaseTransaction = transaction;
        this.mUserAuthorsRepo = userAuthorsRepo;
        this.mUserNotemapsRepo = userNotemapsRepo;
        this.mClient = client;
        this.mIsContinuation = isContinuation;
    }

    @Override
    public void start(int status, int count) {
        super.start(status, count);

        // The clear runs only when no page has been stored yet by this handler and this is not a
        // continuation, so later pages add to the data instead of replacing it.
        if (!mUpdated && !mIsContinuation) {
            mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                @Override
                public Void apply(DatabaseTransaction input) {
                    mUserNotemapsRepo.clearUserNotemaps(input, mUserId);
                    return null;
                }
            });
        }
    }

    @Override
    public void data(Notemap nm) {
        Timber.d(String.format("received user notemap data (n=%s)", nm));

        Long apiId = nm.getId();
        if (apiId != null) {
            super.data(nm);
            this.mUserNotemapsRepo.insertSingle(NotemapsTable.make(nm), AuthorsTable.make(nm.getAuthor()));
        } else {
            Timber.w(String.format("cannot process Notemap with missing apiId (nm=%s)", nm));
        }
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        // The result goes into the inherited mUpdated flag, which start checks before clearing.
        mUpdated = mUserAuthorsRepo.insertNotemapsForAuthor(mUserId, mValues);
        // Records where the next page begins, in a map shared through SyncService and keyed by the
        // user-notemaps sync type, so a later continuation can resume from there.
        SyncService.NEXT_URLS_MAP.put(CurrentUser.SYNC_TYPE_USER_NOTEMAPS_NEXT, continuation.getNextUrl());
        super.finish(continuation);
    }

    @Override
    public void finish() {
        // Links the gathered notemaps to the user but leaves both mUpdated and the next-URL map
        // unchanged.
        mUserAuthorsRepo.insertNotemapsForAuthor(mUserId, mValues);
        super.finish();
    }

    /**
     * Override hook that turns a notemap into row values, using the same NotemapsTable.make as the
     * direct insert in data.
     */
    protected ContentValues make(Notemap notemap) { return NotemapsTable.make(notemap); }
}
