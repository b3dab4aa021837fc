/*
 * Card section that shows notes. Each card gets the display address, title, message and an
 * optional image, and a click opens note details. The footer opens a fuller list and uses the
 * user-specific screen when the section's author is the current user. A per-card lookup of the
 * user's relationship to the note decides whether the favorite button shows and whether it is
 * activated. Subclasses supply only the title for the "more" screen.
 */
package com.renmenix.findery.fragments.sections;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.content.cursors.UserNotesRelationshipCursor;
import com.renmenix.findery.content.resolvers.NotesResolver;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.UIUtils;

public abstract class AbstractNotesCardFragment extends CardFragment {
    /**
     * Unlike the private notes projection, this includes note_link and leaves out the coordinates.
     */
    private static final String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
            "notes_id",
            "notes_title",
            "notes_message",
            "notes_display_address",
            "notes_image_url",
            "note_link",
            "note_created_at",
            "note_has_external_media",
            "note_thumbnail_url",
            "authors_id",
            "authors_name",
            "authors_username",
            "authors_image_url");

    @Override
    protected int getDataLoaderId() {
        // Same value as AbstractPrivateNotesFragment's loader id.
        return 2002;
    }

    @Override
    protected String[] getDataProjection() {
        return PROJECTION;
    }

    @Override
    protected void onFooterClick() {
        // The current user's own list gets the author id and the next sync type; anyone else's
        // list gets only the inherited mNextId.
        if (CurrentUser.isCurrent(mAuthorApiId)) {
            Interactions.startUserNotesCardListActivity(getActivity(),
                    getDataContentUri(),
                    mAuthorApiId,
                    getSyncTypeNext(),
                    getMoreTitle());
        } else {
            Interactions.startNotesCardListActivity(getActivity(), getDataContentUri(), mNextId, getMoreTitle());
        }
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.card_fragment_item_note;
    }

    @Override
    protected void bindItemView(View view, Cursor itemCursor) {
        UIUtils.setTextWithVisibility(view.findViewById(R.id.label_part_address), NoteCursor.getInstance().getDisplayAddress(itemCursor));

        TextView titleView = (TextView) UIUtils.findViewById(view, R.id.label_item_notes_title);
        UIUtils.setText(titleView, NoteCursor.getInstance().getTitle(itemCursor));
        TextView messageView = (TextView) UIUtils.findViewById(view, R.id.label_item_notes_message);
        UIUtils.setText(messageView, NoteCursor.getInstance().getMessage(itemCursor));

        ImageView imageView = (ImageView) UIUtils.findViewById(view, R.id.image_item_notes_image);
        setImage(imageView, itemCursor);
    }

    /**
     * Sets the placeholder first, so a view that is bound again starts from it rather than from an
     * earlier image. A note with external media shows only its thumbnail and hides the view when
     * the thumbnail is null, even if an image URL exists. Other notes show their image URL or hide
     * the view.
     */
    private static void setImage(ImageView v, Cursor itemCursor) {
        v.setImageResource(R.drawable.background_note_placeholder);
        if (NoteCursor.getInstance().getHasExternalMedia(itemCursor)) {
            if (NoteCursor.getInstance().getThumbnailUri(itemCursor) != null) {
                v.setVisibility(View.VISIBLE);
                ImageUtils.loadImage(v, NoteCursor.getInstance().getThumbnailUri(itemCursor), R.drawable.background_note_placeholder, null);
            } else {
                v.setVisibility(View.GONE);
            }
        } else {
            if (NoteCursor.getInstance().getImageUri(itemCursor) != null) {
                v.setVisibility(View.VISIBLE);
                ImageUtils.loadImage(v, NoteCursor.getInstance().getImageUri(itemCursor), R.drawable.background_note_placeholder, null);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected long getItemId(Cursor itemCursor) {
        return NoteCursor.getInstance().getId(itemCursor);
    }

    @Override
    protected String getItemLink(Cursor itemCursor) {
        return NoteCursor.getInstance().getLink(itemCursor);
    }

    @Override
    protected void onItemClick(long apiId) {
        Interactions.startNoteDetails(getActivity(), apiId);
    }

    @Override
    protected void resolveRelationships(final View view, long apiId) {
        NotesResolver nResolver = new NotesResolver(getActivity(), UserContract.instance());
        nResolver.lookupUserNotesRelationships(apiId, new Function<Cursor, Void>() {
            // Visibility follows canFavorite and activation follows isFavorited, so a hidden
            // button can still carry the favorited state.
            @Override
            public Void apply(Cursor input) {
                boolean isFavorited = UserNotesRelationshipCursor.getInstance().getIsFavorited(input);
                boolean canFavorite = UserNotesRelationshipCursor.getInstance().getCanFavorite(input);

                UIUtils.findViewById(view, R.id.contextual_favorite).setVisibility((canFavorite) ? View.VISIBLE : View.GONE);
                UIUtils.findViewById(view, R.id.contextual_favorite).setActivated(isFavorited);

                return null;
            }
        });
    }

    @Override
    protected Uri getContentObserverUri(long geoId) {
        // Observes the user-notes relationship URI for the given id.
        return UserContract.instance().userNotesRelationshipsUri(geoId);
    }

    @Override
    protected int getApiType() {
        // Returns 1 here; the notemaps section returns 0.
        return 1;
    }

    /**
     * Title passed to the activity that the footer opens.
     */
    protected abstract String getMoreTitle();
}
