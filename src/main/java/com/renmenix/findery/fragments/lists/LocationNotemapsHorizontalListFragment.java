/*
 * Points the shared notemaps horizontal list at notemaps for the current location and gives it its
 * own header, empty and finding texts.
 */
package com.renmenix.findery.fragments.lists;

import android.net.Uri;
import android.view.View;

import com.renmenix.findery.R;
import com.renmenix.findery.content.TransientContract;

public class LocationNotemapsHorizontalListFragment extends NotemapsHorizontalListFragment {

    @Override
    protected String formatHeaderText(int count) {
        // Same title whatever the count.
        return getString(R.string.discovery_notemaps_nearby_title);
    }

    @Override
    protected Uri getDataContentUri() {
        return TransientContract.instance().notemapsLocationUri();
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.empty_no_nearby_notemaps;
    }

    @Override
    protected int getFindingMessageResId() {
        return R.string.finding_nearby_notemaps;
    }

    @Override
    protected View getPlaceHolderView() {
        // Parent is null, so the XML root's layout parameters are dropped on inflation.
        View view =
                getActivity().getLayoutInflater().inflate(R.layout.item_empty_result, null);
        return view;
    }
}
