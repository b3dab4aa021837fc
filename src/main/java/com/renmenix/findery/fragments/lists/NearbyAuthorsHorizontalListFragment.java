/*
 * Fills a horizontal list with avatars of nearby authors. It gives the base fragment its loader
 * id, URI, projection, adapter, sizes and messages, plus a selector drawn over each item. Tapping
 * an avatar opens that author's profile.
 */
package com.renmenix.findery.fragments.lists;

import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.AuthorsAvatarAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.ui.Interactions;

public class NearbyAuthorsHorizontalListFragment extends AbstractHorizontalListFragment {

    private static final String TAG = "NearbyAuthorsHorizontalListFragment";

    /**
     * Static array returned by getDataProjection for every load.
     */
    private static final String[] PROJECTION =
            FinderyContract.buildIdentifiableProjection(
                    "authors_id",
                    "authors_image_url");

    @Override
    protected String formatHeaderText(int count) {
        // count is ignored; the title is fixed.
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
        return TransientContract.instance().authorsNearbyUri();
    }

    @Override
    protected String[] getDataProjection() {
        return PROJECTION;
    }

    @Override
    protected void onItemClick(long id, Cursor cursor) {
        // The clicked row id is passed as the profile id.
        Interactions.startProfileActivity(getActivity(), id);
    }

    @Override
    protected LinearLayout.LayoutParams getListLayoutParams() {
        // Row height is the avatar dimension in pixels, cast to int, so 48.6 becomes 48.
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.discovery_avatar_size));
    }

    @Override
    protected int getDividerWidth() {
        // Avatar spacing in pixels, truncated the same way.
        return (int) getResources().getDimension(R.dimen.discover_avatars_divider_width);
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.empty_no_nearby_authors;
    }


    @Override
    protected int getFindingMessageResId() {
        return R.string.finding_nearby_authors;
    }

    @Override
    protected int getSelectorResId() {
        // Avatar-specific selector drawable for item feedback.
        return R.drawable.selector_avatar_list_item;
    }

    @Override
    protected boolean getDrawSelectorOnTop() {
        // true asks the base to draw the selector above the avatar rather than beneath it.
        return true;
    }
}
