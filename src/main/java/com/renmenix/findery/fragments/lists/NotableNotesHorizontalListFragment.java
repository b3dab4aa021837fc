/*
 * Points the shared notes horizontal list at notable notes, gives it its own header and status
 * texts, and turns contextuals on.
 */
package com.renmenix.findery.fragments.lists;

import android.net.Uri;

import com.renmenix.findery.R;
import com.renmenix.findery.content.TransientContract;

public class NotableNotesHorizontalListFragment extends NotesHorizontalListFragment {

    @Override
    protected String formatHeaderText(int count) {
        // The title does not vary with count.
        return getString(R.string.discovery_notes_notable_title);
    }

    @Override
    protected Uri getDataContentUri() {
        return TransientContract.instance().notesNotableUri();
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.empty_no_noteable_notes;
    }

    @Override
    protected int getFindingMessageResId() {
        return R.string.finding_noteable_notes;
    }

    @Override
    protected boolean hasContextuals() {
        // Enables the base class's contextual handling for this list.
        return true;
    }
}
