/*
 * Gathers a page of notemaps the user follows and stores them in one batch. For each notemap with
 * an id, data buffers its row through the base class and keeps its author row keyed by the notemap
 * id. It also updates the user's relationship row at once and, when a cover URL is present, the
 * cover image. Both finish variants pass the rows and authors to insertManyFollowed and keep the
 * result in mUpdated; the continuation variant also saves the next page URL. continueToNextUrl is
 * not overridden, so a successful page clears the buffers and then finishes without fetching the
 * next page.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.associations.UserNotemapsRelationshipsTable;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.repositories.UserNotemapsRepository;
import com.renmenix.findery.sync.SyncService;

import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class UserFollowedNotemapsHandler extends AbstractUserHandler<Notemap> {

    private Set<Long> mSyncRequests = Sets.newHashSet();
    private final long mUserId;
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserNotemapsRepository mUserNotemapsRepo;
    private final FinderyApiClient mClient;
    /**
     * One author row per buffered notemap, keyed by notemap id; a repeated id overwrites the
     * earlier author row.
     */
    private Map<Long, ContentValues> mAuthors = Maps.newHashMap();

    public UserFollowedNotemapsHandler(long userId, DatabaseTransaction transaction,
                                       UserNotemapsRepository userNotemapsRepo, FinderyApiClient client) {
        mUserId = userId;
        mDatabaseTransaction = transaction;
        mUserNotemapsRepo = userNotemapsRepo;
        mClient = client;
    }

    @Override
    public void data(final Notemap nm) {
        Timber.d(String.format("received user followed notemaps data (n=%s)", nm));

        final Long apiId = nm.getId();
        if(apiId != null) {
            super.data(nm);

            // Store Author Details
            mAuthors.put(apiId, AuthorsTable.make(nm.getAuthor()));


            // Update relationship in relevant column
            if (nm.getCurrentUserData() != null) {
                // Applied immediately for each notemap, outside the batch written at finish.
                mUserNotemapsRepo.updateCurrentRelationshipsUser(
                        UserNotemapsRelationshipsTable.make(apiId, nm.getCurrentUserData()), apiId);
            }

            // If a cover image is present, update it in notemap detail
            if (!TextUtils.isEmpty(nm.getCoverImageUrl())) {
                mUserNotemapsRepo.maybeUpdateCoverImage(apiId, nm.getCoverImageUrl());
            }

        } else {
            Timber.w(String.format(
                    "cannot process Notemap with missing apiId (nm=%s)", nm));
        }
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        mUpdated = mUserNotemapsRepo.insertManyFollowed(mValues, mAuthors, mUserId);
        // Saved under the followed-notemaps key whether or not the insert succeeded.
        SyncService.NEXT_URLS_MAP.put(CurrentUser.SYNC_TYPE_USER_FOLLOWED_NOTEMAPS_NEXT, continuation.getNextUrl());
        super.finish(continuation);
    }

    @Override
    public void finish() {
        // The base finish() does not clear, so this page's rows remain buffered after the write.
        mUpdated = mUserNotemapsRepo.insertManyFollowed(mValues, mAuthors, mUserId);
        super.finish();
    }


    @Override
    protected ContentValues make(Notemap notemap) {
        return NotemapsTable.make(notemap);
    }
}
