/*
 * Lists the places a given author follows in a vertical list. The author's API id comes from the
 * fragment arguments set by newInstance and is used to build the content URI. After each load the
 * header is refreshed with the current row count. The header's list and map labels open the same
 * set of places in a places activity, in the matching mode.
 */
package com.renmenix.findery.fragments.lists;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.renmenix.findery.R;
import com.renmenix.findery.activities.ActivityConstants;
import com.renmenix.findery.adapters.PlacesAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.UIUtils;

import timber.log.Timber;

public class MyFollowedPlacesVerticalListFragment extends AbstractVerticalListFragment {

    /**
     * Read in onCreate; stays 0 when no argument was supplied, and that 0 then goes into the
     * content URI.
     */
    private long mAuthorApiId;

    private static final String[] PROJECTION =
            FinderyContract.buildIdentifiableProjection(
                    "places_id",
                    "places_name",
                    "places_address");

    /**
     * Stores the id in the arguments bundle under the key onCreate reads, so the id is restored
     * when the system re-creates the fragment.
     */
    public static MyFollowedPlacesVerticalListFragment newInstance(long authorId) {
        MyFollowedPlacesVerticalListFragment fragment = new MyFollowedPlacesVerticalListFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("com.renmenix.findery.activities.extras.API_ID", authorId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected LinearLayout.LayoutParams getListLayoutParams() {
        // Fixed height of 600 pixels, not scaled by screen density.
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                600);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null && extras.containsKey("com.renmenix.findery.activities.extras.API_ID")) {
            mAuthorApiId = extras.getLong("com.renmenix.findery.activities.extras.API_ID");
        } else {
            Timber.d("No author id");
        }
    }

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.profile_list_notes_header, container, false);
        // Fills the title into this freshly inflated header.
        updateHeaderString(view);

        // Both action labels share one listener that tells them apart by view id.
        UIUtils.findViewById(view, R.id.label_view_list_action).setOnClickListener
                (mOnClickListener);
        UIUtils.findViewById(view, R.id.label_view_map_action).setOnClickListener
                (mOnClickListener);
        return view;
    }

    @Override
    protected String getHeaderString() {
        // Uses 0 while mAdapter is null, so the header can be built before any adapter exists;
        // with 5 rows the formatted count is 5.
        return getString(R.string.profile_followed_places_title, mAdapter == null ? 0 : mAdapter.getCount());
    }

    @Override
    protected CursorAdapter makeAdapter() {
        return new PlacesAdapter(getActivity());
    }

    @Override
    protected int getLoaderId() {
        return 2008;
    }

    @Override
    protected Uri getContentUri() {
        return TransientContract.instance().authorFollowedPlacesUri(mAuthorApiId);
    }

    @Override
    protected View getEmptyView() {
        return null;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected void onItemClick(long id, Cursor cursor) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Runs after the base handling, so the header count is recomputed for this load.
        super.onLoadFinished(loader, data);
        updateHeaderString();
    }

    /**
     * Created with the instance, so it already exists when createHeaderView attaches it.
     */
    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Map and list views get the same URI and differ only in ContentMode; clicks from any
            // other id do nothing.
            switch (view.getId()) {
                case R.id.label_view_map_action: {
                    Interactions.startPlacesActivity(getActivity(), getContentUri(), ActivityConstants.ContentMode.MAP);
                    break;
                }
                case R.id.label_view_list_action: {
                    Interactions.startPlacesActivity(getActivity(), getContentUri(), ActivityConstants.ContentMode.LIST);
                    break;
                }
            }
        }
    };
}
