/*
 * Profile card of an author's own notes. It uses the user contract for the signed-in author and
 * the transient contract otherwise, and supplies the card's title, footer text, sync type and list
 * title.
 */
package com.renmenix.findery.fragments.sections;

import android.net.Uri;

import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;

import java.util.UUID;

public class NotesCardFragment extends AbstractNotesCardFragment {

    /**
     * Creates the fragment and fills its arguments through CardFragment.newInstance.
     */
    public static CardFragment newInstance(final long authorApiId, final UUID nextId) {
        CardFragment fragment = new NotesCardFragment();
        return CardFragment.newInstance(fragment, authorApiId, nextId);
    }

    @Override
    public int getTitleId() {
        return R.string.profile_notes_count;
    }

    @Override
    protected int getFooterTextId() {
        return R.string.profile_notes_more;
    }

    @Override
    protected Uri getDataContentUri() {
        // The signed-in user's notes come from UserContract; any other author's come from
        // TransientContract.
        return CurrentUser.isCurrent(mAuthorApiId)
                ? UserContract.instance().authorNotesUri(mAuthorApiId)
                : TransientContract.instance().authorNotesUri(mAuthorApiId);
    }

    @Override
    protected int getSyncTypeNext() {
        return CurrentUser.SYNC_TYPE_USER_NOTES_NEXT;
    }

    @Override
    protected String getMoreTitle() {
        return getString(R.string.title_activity_notes);
    }
}
