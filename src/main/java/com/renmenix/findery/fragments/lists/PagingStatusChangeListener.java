/*
 * Passes the stored UUID to ApiServiceClient.next when the list fragment reports reaching its end;
 * setNextId replaces the UUID used by later calls.
 */
package com.renmenix.findery.fragments.lists;

import android.content.Context;

import com.renmenix.findery.service.ApiServiceClient;

import java.util.UUID;

public class PagingStatusChangeListener implements AbstractHorizontalListFragment.IStatusChangeListener {

    private final ApiServiceClient mClient;
    /**
     * endOfList reads the current value on each call, so a new id from setNextId takes effect for
     * the next end of list.
     */
    private UUID mNextId;

    public PagingStatusChangeListener(Context ctx, UUID id) {
        mClient = new ApiServiceClient(ctx);
        mNextId = id;
    }

    @Override
    public void endOfList(AbstractHorizontalListFragment listFragment) {
        mClient.next(mNextId);
    }

    public void setNextId(UUID id) {
        mNextId = id;
    }

    public UUID getNextId() {
        return mNextId;
    }
}
