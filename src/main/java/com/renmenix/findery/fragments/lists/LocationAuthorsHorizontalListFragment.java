/*
 * Fills a horizontal list with avatars of authors tied to the current location. It supplies the
 * base fragment with the loader id, content URI, projection, adapter, sizes and status messages it
 * needs to query and draw the row. Tapping an avatar opens that author's profile.
 */
package com.renmenix.findery.fragments.lists;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.AuthorsAvatarAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.ui.Interactions;

public class LocationAuthorsHorizontalListFragment extends AbstractHorizontalListFragment {

    private static final String TAG = "LocationAuthorsHorizontalListFragment";

    /**
     * Built once as a static array and returned by getDataProjection for every load.
     */
    private static final String[] PROJECTION =
            FinderyContract.buildIdentifiableProjection(
                    "authors_id",
                    "authors_image_url");

    @Override
    protected String formatHeaderText(int count) {
        // The header text is the same whatever count is passed.
        return getString(R.string.discovery_members_nearby_title);
    }

    @Override
    protected CursorAdapter makeAdapter() {
        return new AuthorsAvatarAdapter(getActivity(), null);
    }

    @Override
    protected int getDataLoaderId() {
        return 2005;
    }

    @Override
    protected Uri getDataContentUri() {
        return TransientContract.instance().authorsLocationUri();
    }

    @Override
    protected String[] getDataProjection() {
        return PROJECTION;
    }

    @Override
    protected void onItemClick(long id, Cursor cursor) {
        // id is the clicked row's id, used directly as the profile to open.
        Interactions.startProfileActivity(getActivity(), id);
    }

    @Override
    protected LinearLayout.LayoutParams getListLayoutParams() {
        // Height comes from a dimension resource; getDimension returns pixels as a float and the
        // cast drops the fraction, so 48.6 becomes 48.
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.discovery_avatar_size));
    }

    @Override
    protected int getDividerWidth() {
        return (int) getResources().getDimension(R.dimen.discover_avatars_divider_width);
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.empty_no_nearby_authors;
    }


    @Override
    protected int getFindingMessageResId() {
        return R.string.finding_members_with_notes_nearby;
    }

    @Override
    protected View getPlaceHolderView() {
        // Inflated with no parent, so the layout attributes on the XML root are not applied here.
        View view =
                getActivity().getLayoutInflater().inflate(R.layout.item_empty_result, null);
        return view;
    }
}
