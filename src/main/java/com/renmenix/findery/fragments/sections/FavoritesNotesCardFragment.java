/*
 * Profile card of an author's favorite notes. It reads from the current user's contract when the
 * author is the signed-in user, otherwise from the transient contract, and supplies this card's
 * title, footer text, sync type and list title.
 */
package com.renmenix.findery.fragments.sections;

import android.net.Uri;

import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;

import java.util.UUID;

public class FavoritesNotesCardFragment extends AbstractNotesCardFragment {

    /**
     * Creates the fragment and fills its arguments through CardFragment.newInstance.
     */
    public static CardFragment newInstance(final long authorApiId, final UUID nextId) {
        CardFragment fragment = new FavoritesNotesCardFragment();
        return CardFragment.newInstance(fragment, authorApiId, nextId);
    }

    @Override
    public int getTitleId() {
        return R.string.profile_favorites_count;
    }

    @Override
    protected int getFooterTextId() {
        return R.string.profile_favorites_more;
    }

    @Override
    protected Uri getDataContentUri() {
        // The signed-in user's own favorites come from UserContract; any other author's come from
        // TransientContract.
        return CurrentUser.isCurrent(mAuthorApiId)
                ? UserContract.instance().authorFavoritesUri(mAuthorApiId)
                : TransientContract.instance().authorFavoritesUri(mAuthorApiId);
    }

    @Override
    protected int getSyncTypeNext() {
        return CurrentUser.SYNC_TYPE_USER_FAVORITE_NOTES_NEXT;
    }

    @Override
    protected String getMoreTitle() {
        return getString(R.string.title_activity_favorites_notes);
    }
}
