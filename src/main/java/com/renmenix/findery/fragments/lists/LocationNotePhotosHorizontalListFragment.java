/*
 * Shows photos from notes at the current location in a horizontal strip. It reuses the notes list
 * fragment and overrides only the data URI, photo adapter, sizing and status texts.
 */
package com.renmenix.findery.fragments.lists;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NotesPhotoAdapter;
import com.renmenix.findery.content.TransientContract;

public class LocationNotePhotosHorizontalListFragment extends NotesHorizontalListFragment {

    @Override
    protected String formatHeaderText(int count) {
        // Ignores count; the title is fixed.
        return getString(R.string.digest_note_photos_nearby_title);
    }

    @Override
    protected CursorAdapter makeAdapter() {
        return new NotesPhotoAdapter(getActivity(), null);
    }

    @Override
    protected Uri getDataContentUri() {
        return TransientContract.instance().notesLocationPhotosUri();
    }

    @Override
    protected  LinearLayout.LayoutParams getListLayoutParams() {
        // Strip height equals the photo size resource in pixels, truncated to int by the cast, so
        // 72.5 becomes 72.
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.location_digest_photosnearby_size));
    }

    @Override
    protected  int getDividerWidth() {
        // Gap between photos, also truncated from the float pixel value.
        return (int) getResources().getDimension(R.dimen.location_digest_photosnearby_divider_width);
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.empty_no_photos;
    }

    @Override
    protected int getFindingMessageResId() {
        return R.string.finding_photo_nearby;
    }

    @Override
    protected View getPlaceHolderView() {
        // Inflated without a parent, so layout_ attributes on the layout's root are ignored.
        View view =
                getActivity().getLayoutInflater().inflate(R.layout.item_empty_result, null);
        return view;
    }
}
