/*
 * Reacts to a horizontal list reporting its end by requesting an immediate CurrentUser sync of the
 * type fixed at construction.
 */
package com.renmenix.findery.fragments.lists;

import com.renmenix.findery.authentication.CurrentUser;

public class EndListListener implements AbstractHorizontalListFragment.IStatusChangeListener {
    private int mSyncType;

    public EndListListener(int syncType) {
        super();
        mSyncType = syncType;
    }

    @Override
    public void endOfList(AbstractHorizontalListFragment fragment) {
        CurrentUser.requestImmediateSync(mSyncType);
    }
}
