/*
 * Shared setup for the private note lists: a fixed column projection, a loader id,
 * PrivateNotesAdapter rows, a click that opens note details from the private context, and an
 * inflated empty view. Subclasses choose only the content URI and the empty-state text.
 */
package com.renmenix.findery.fragments.privatenotes;

import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.PrivateNotesAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.fragments.lists.AbstractVerticalListFragment;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.UIUtils;

public abstract class AbstractPrivateNotesFragment extends AbstractVerticalListFragment {
    private final static String[] PROJECTION_NOTES = FinderyContract.buildIdentifiableProjection(
            "notes_id",
            "notes_title",
            "notes_message",
            "notes_display_address",
            "notes_image_url",
            "note_latitude",
            "note_longitude",
            "note_created_at",
            "note_has_external_media",
            "note_thumbnail_url",
            "authors_id",
            "authors_name",
            "authors_username",
            "authors_image_url");

    @Override
    protected String getHeaderString() {
        // These lists supply no header string.
        return null;
    }

    @Override
    protected CursorAdapter makeAdapter() {
        return new PrivateNotesAdapter(getActivity());
    }

    @Override
    protected int getLoaderId() {
        // AbstractNotesCardFragment returns the same value for its data loader id.
        return 2002;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION_NOTES;
    }

    @Override
    protected void onItemClick(long apiId, Cursor itemCursor) {
        Interactions.startNoteDetailsFromPrivate(getActivity(), apiId);
    }

    @Override
    protected View getEmptyView() {
        // Inflated with a null parent, so the root layout parameters of view_empty_private_list
        // are not applied. The message comes from the subclass's getEmptyText.
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.view_empty_private_list, null);
        TextView emptyText = (TextView) UIUtils.findViewById(emptyView, R.id.empty_view_text);
        emptyText.setText(getEmptyText());

        return emptyView;
    }

    protected abstract String getEmptyText();
}
