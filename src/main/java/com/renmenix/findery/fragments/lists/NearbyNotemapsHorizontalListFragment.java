/*
 * Points the shared notemaps horizontal list at nearby notemaps, gives it its own header and
 * status texts, and turns contextuals on.
 */
package com.renmenix.findery.fragments.lists;

import android.net.Uri;

import com.renmenix.findery.R;
import com.renmenix.findery.content.TransientContract;

public class NearbyNotemapsHorizontalListFragment extends NotemapsHorizontalListFragment {

    @Override
    protected String formatHeaderText(int count) {
        // The title does not vary with count.
        return getString(R.string.discovery_notemaps_nearby_title);
    }

    @Override
    protected Uri getDataContentUri() {
        return TransientContract.instance().notemapsNearbyUri();
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.empty_no_nearby_notemaps;
    }

    @Override
    protected boolean hasContextuals() {
        // Enables the base class's contextual handling for this list.
        return true;
    }

    @Override
    protected int getFindingMessageResId() {
        return R.string.finding_nearby_notemaps;
    }
}
