/*
 * Card section that shows notemaps. It loads them with a fixed projection sorted by note count,
 * binds each card's cover image, title and note count, and opens notemap details on click. The
 * footer opens a fuller list and picks the user-specific screen when the section's author is the
 * current user. For each card it looks up the user's follow relationship and the notemap's author
 * to set up the add button, whose click sends an action through SignedInActionUtils. Subclasses
 * supply only the title for the "more" screen.
 */
package com.renmenix.findery.fragments.sections;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NotemapCursor;
import com.renmenix.findery.content.resolvers.NotemapsResolver;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.cursor.UserNotemapsRelationshipCursor;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.SignedInActionUtils;
import com.renmenix.findery.utils.UIUtils;

public abstract class AbstractNotemapsCardFragment extends CardFragment {
    private static final String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
            "notemaps_id",
            "notemaps_name",
            "notemaps_description",
            "notemaps_link",
            "authors_id",
            "authors_name",
            "authors_username",
            "notemaps_notecount",
            "notemaps_image_url");

    @Override
    protected int getDataLoaderId() {
        return 2001;
    }

    @Override
    protected String[] getDataProjection() {
        return PROJECTION;
    }

    @Override
    protected void onFooterClick() {
        // mAuthorApiId and mNextId are inherited. The current user's own list gets the author id
        // and the next sync type; anyone else's list gets only the next id.
        if (CurrentUser.isCurrent(mAuthorApiId)) {
            Interactions.startUserNotemapsCardListActivity(getActivity(),
                    getDataContentUri(),
                    mAuthorApiId,
                    getSyncTypeNext(),
                    getMoreTitle());
        } else {
            Interactions.startNotemapsCardListActivity(getActivity(), getDataContentUri(), mNextId, getMoreTitle());
        }

    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.card_fragment_item_notemap;
    }

    @Override
    protected void bindItemView(View view, Cursor itemCursor) {
        ImageView imageView = (ImageView) UIUtils.findViewById(view, R.id.image_item_cover);
        // Passes the no-image map drawable as the placeholder for the cover.
        ImageUtils.loadImage(imageView,
                NotemapCursor.getInstance().getImageUri(itemCursor),
                R.drawable.placeholder_map_noimage,
                null);

        TextView titleView = (TextView) UIUtils.findViewById(view, R.id.label_item_notemaps_title);
        UIUtils.setText(titleView, NotemapCursor.getInstance().getTitle(itemCursor));
        TextView authorView = (TextView) UIUtils.findViewById(view, R.id.label_item_notemaps_count);
        // The count is turned into a String before formatting, so format_note_count must take a
        // string argument; for example, 12 notes is passed as "12".
        UIUtils.setText(authorView, getString(R.string.format_note_count, String.valueOf(NotemapCursor.getInstance().getNoteCount(itemCursor))));
    }

    @Override
    protected long getItemId(Cursor itemCursor) {
        return NotemapCursor.getInstance().getId(itemCursor);
    }

    @Override
    protected String getItemLink(Cursor itemCursor) {
        return NotemapCursor.getInstance().getLink(itemCursor);
    }

    @Override
    protected void onItemClick(long apiId) {
        Interactions.startNotemapDetails(getActivity(), apiId);
    }

    @Override
    protected void addToNotemap(View v) {
        Bundle bundle = new Bundle();
        // The view's tag must hold the notemap id as a Long; the cast and unboxing throw if the
        // tag is missing or holds another type.
        bundle.putLong("notemaps_id", (Long) v.getTag());
        // an activated button means the notemap is already followed
        int action = (v.isActivated()) ? 5 : 4;
        SignedInActionUtils.doAction(getActivity(), action, bundle);
    }

    @Override
    protected void resolveRelationships(final View view, long apiId) {
        // The follow lookup sets only the add button's activation and the author lookup sets only
        // its visibility, so neither callback overwrites the other, whichever finishes first. The
        // favorite button is always hidden on notemap cards.
        NotemapsResolver nResolver = new NotemapsResolver(getActivity(), UserContract.instance());
        nResolver.lookupUserNotemapsRelationships(apiId, new Function<Cursor, Void>() {
            @Override
            public Void apply(Cursor input) {
                boolean isFollowing = UserNotemapsRelationshipCursor.getInstance().getIsFollowing(input);
                UIUtils.findViewById(view, R.id.contextual_add_to_notemap).setActivated(isFollowing);

                return null;
            }
        });

        nResolver.lookupNotemapAuthor(apiId, new Function<Cursor, Void>() {
            @Override
            public Void apply(Cursor input) {
                boolean ownedByUser = CurrentUser.isCurrent(AuthorCursor.getInstance().getId(input));
                // Hides the add button when the current user is the notemap's author.
                UIUtils.changeVisibility(view, R.id.contextual_add_to_notemap, (ownedByUser) ? View.GONE : View.VISIBLE);

                return null;
            }
        });

        UIUtils.changeVisibility(view, R.id.contextual_favorite, View.GONE);
    }

    @Override
    protected Uri getContentObserverUri(long geoId) {
        // Observes the user-notemap relationship URI for the given id.
        return UserContract.instance().userNotemapsRelationshipUri(geoId);
    }

    @Override
    protected int getApiType() {
        // Returns 0 here; the notes section returns 1.
        return 0;
    }

    @Override
    protected String getSortOrder() {
        // Orders by note count, largest first.
        return "notemaps_notecount DESC";
    }

    /**
     * Title passed to the activity that the footer opens.
     */
    protected abstract String getMoreTitle();
}
