/*
 * Binds a cursor-backed RecyclerView in which each row shows either a note card or a notemap
 * details card, chosen by which marker column the row's cursor carries. onCreateViewHolder
 * inflates one layout that holds both cards and routes every click from the holder back to
 * onClick. onBindViewHolder fills one card, hides the other and stores ids and sibling views as
 * view tags. onClick reads those tags back to open pages or run favorite, comment and follow
 * actions. The current location and a separate following cursor are set from outside and only read
 * during binding, so changes to them show on the next bind.
 */
package com.renmenix.findery.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.content.cursors.NotemapCursor;
import com.renmenix.findery.utils.SignedInActionUtils;

public class NotemapDetailsCardAdapter extends CursorRecyclerViewAdapter<NotemapDetailsCardAdapter.ViewHolder> {

    /**
     * Content-type markers stored on the card root in onBindViewHolder; onClick opens note details
     * only for NOTE_CONTENT_TYPE, so a click on the root of a notemap details card does nothing.
     */
    private static final int NOTE_CONTENT_TYPE = 1;
    private static final int NOTEMAP_DETAILS_CONTENT_TYPE = 2;

    protected final AdapterViewHelper mHelper;
    protected FragmentActivity mContext;
    protected LatLng mCurrentLocation = null;
    /**
     * Separate cursor whose first row decides which follow button notemap cards show; while it is
     * null, cards show the follow button.
     */
    protected Cursor mFollowingCursor = null;
    /**
     * Shared column readers from getInstance; each getter reads from whatever cursor is passed to
     * it, at that cursor's current position.
     */
    protected final NoteCursor mNoteCursor;
    protected final AuthorCursor mAuthorCursor;
    protected final NotemapCursor mNotemapCursor;

    public NotemapDetailsCardAdapter(FragmentActivity context) {
        super(context, null);

        mContext = context;
        mHelper = new AdapterViewHelper(context);

        mNoteCursor = NoteCursor.getInstance();
        mAuthorCursor = AuthorCursor.getInstance();
        mNotemapCursor = NotemapCursor.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_notemap_details_card, parent, false);

        // Every inflated holder forwards its clicks to this adapter's onClick, so one handler
        // serves all rows and both card kinds.
        ViewHolder vh = new ViewHolder(itemView, new ViewHolder.ICard() {
            @Override
            public void onCardClick(View view) {
                NotemapDetailsCardAdapter.this.onClick(view);
            }
        });

        return vh;
    }

    /**
     * Dispatches on the clicked view's id and casts the tags that onBindViewHolder wrote for that
     * view straight to Long or View, so a click is handled only after the view has been bound.
     */
    protected void onClick(View view) {
        long id;
        View otherView;

        switch (view.getId()) {
            case R.id.item_notemap_details_card:
                // Launch note details
                id = (Long) view.getTag(R.integer.card_item_id_tag);
                // The card root carries NOTE_CONTENT_TYPE (1) or NOTEMAP_DETAILS_CONTENT_TYPE (2);
                // only 1 leads to a launch.
                int contentType = (Integer) view.getTag(R.integer.card_item_content_type_tag);

                if (contentType == NOTE_CONTENT_TYPE) {
                    NoteCardAdapterUtil.launchNoteDetails(mContext, id);
                }

                break;

            // Avatar and username views of both card kinds share this branch because each carries
            // the author id as its plain, unkeyed tag.
            case R.id.image_card_author_avatar:
            case R.id.label_card_author_username:
            case R.id.image_notemap_details_card_author_avatar:
            case R.id.label_notemap_details_card_author_username:
                // Go to author page
                id = (Long) view.getTag();
                NoteCardAdapterUtil.launchAuthorPage(mContext, id);

                break;

            // The unfavorite icon's keyed tags hold the note id and the favorited icon. Both
            // favorite branches pass the icons in the same order: favorited first, unfavorite
            // second.
            case R.id.image_card_note_unfavorite:
                id = (Long) view.getTag(R.integer.page_note_favorite_note_id_tag);
                otherView = (View) view.getTag(R.integer.page_note_favorite_unfavorite_view_tag);

                NoteCardAdapterUtil.favorite(mContext, id, otherView, view);

                break;

            case R.id.image_card_note_favorited:
                id = (Long) view.getTag(R.integer.page_note_favorite_note_id_tag);
                otherView = (View) view.getTag(R.integer.page_note_favorite_unfavorite_view_tag);

                NoteCardAdapterUtil.unfavorite(mContext, id, view, otherView);

                break;

            case R.id.image_card_note_add_notemap:
                id = (Long) view.getTag();
                NoteCardAdapterUtil.saveToNotemap(mContext, id);

                break;

            case R.id.image_card_note_comment:
            case R.id.label_card_note_comment_count:
                // The comment icon and the comment count both hold the author id and the note id
                // under separate keys, so either view opens the same add-comment page.
                long authorId = (Long) view.getTag(R.integer.page_note_comment_author_id_tag);
                long noteId = (Long) view.getTag(R.integer.page_note_comment_note_id_tag);
                NoteCardAdapterUtil.launchAddCommentPage(mContext, authorId, noteId);

                break;

            // The follow and following buttons both carry the notemap id as a plain tag and differ
            // only in the action code passed to SignedInActionUtils.doAction.
            case R.id.notemap_details_card_button_follow:
                id = (Long) view.getTag();

                Bundle followBundle = new Bundle();
                followBundle.putLong("notemaps_id", id);
                // Action 4: follow notemap
                SignedInActionUtils.doAction(
                    mContext,
                    4,
                    followBundle
                );
                break;

            case R.id.notemap_details_card_button_following:
                id = (Long) view.getTag();

                Bundle unfollowBundle = new Bundle();
                unfollowBundle.putLong("notemaps_id", id);
                // Action 5: unfollow notemap
                SignedInActionUtils.doAction(
                    mContext,
                    5,
                    unfollowBundle
                );
                break;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // With a null cursor the holder keeps whatever it showed before.
        if (cursor != null) {
            // getColumnIndex returns -1 when a column is absent, so the row type is chosen by
            // whether the column exists, not by its value. A cursor with both columns is treated
            // as a note row; a cursor with neither leaves the holder untouched.
            int noteContentTypeColIdx = cursor.getColumnIndex(
                "note_content_type");
            int notemapContentTypeColIdx = cursor.getColumnIndex(
                "notemap_content_type");

            // For example, a note-query cursor that includes note_content_type makes the note card
            // visible and hides the notemap card, even in a holder that last showed a notemap.
            if (noteContentTypeColIdx >= 0) {
                viewHolder.noteCard.setVisibility(View.VISIBLE);
                viewHolder.notemapDetailsCard.setVisibility(View.GONE);

                // Set avatar
                NoteCardAdapterUtil
                    .setAvatar(viewHolder.noteAvatar, cursor, mHelper);

                // Set author
                NoteCardAdapterUtil.setAuthor(viewHolder.noteUsername, cursor);

                // Set distance
                NoteCardAdapterUtil.setDistance(
                    viewHolder.noteDistance,
                    NoteCardAdapterUtil.getDistance(mCurrentLocation, cursor),
                    mContext
                );

                // The returned flag records whether the note has an image; it is reused below for
                // grid sizing, the location label and the message.
                boolean hasImage = NoteCardAdapterUtil.setNoteImage(
                    viewHolder.noteImage,
                    cursor,
                    mHelper
                );

                // Grid layout - make the relative layout full width
                boolean isGridLayout = mContext
                    .getResources().getBoolean(R.bool.card_grid_layout);

                // Only when the card_grid_layout boolean resource is true is the image container
                // resized. It gets fresh params on every bind, so a recycled holder does not keep
                // the previous note's height.
                if (isGridLayout) {
                    if (hasImage) {
                        // The height comes from the card_note_image_height dimension; getDimension
                        // returns it already in pixels.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            (int) mContext.getResources().getDimension(R.dimen.card_note_image_height)
                        );
                        params.addRule(RelativeLayout.BELOW, R.id.container_card_note_header);
                        viewHolder.noteImageContainer.setLayoutParams(params);

                    } else {
                        // No image - use a fixed small height
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            100
                        );
                        // New LayoutParams carry no rules, so BELOW must be added again; without
                        // it the container would lose its placement under the header.
                        params.addRule(RelativeLayout.BELOW, R.id.container_card_note_header);
                        viewHolder.noteImageContainer.setLayoutParams(params);
                    }
                }

                // Set location
                NoteCardAdapterUtil.setLocation(viewHolder.noteLocation, cursor, hasImage, false);

                // Set note title
                NoteCardAdapterUtil.setNoteTitle(viewHolder.noteTitle, cursor);

                // Set note message
                NoteCardAdapterUtil.setNoteMessage(viewHolder.noteMessage, cursor, hasImage, isGridLayout);

                // Set favorite
                NoteCardAdapterUtil.setFavorite(
                    mContext,
                    viewHolder.noteUnfavorite,
                    viewHolder.noteFavorited,
                    cursor
                );

                // Set comment count
                NoteCardAdapterUtil.setNoteCommentCount(viewHolder.noteCommentCount, cursor);

                // These tags are exactly what onClick reads back. The card root gets its type and
                // the note id, the author views get the author id, the comment views get the
                // author and note ids under separate keys, and the favorite icons get the note id.
                viewHolder.card.setTag(R.integer.card_item_content_type_tag, NOTE_CONTENT_TYPE);
                viewHolder.card.setTag(R.integer.card_item_id_tag, mNoteCursor.getId(cursor));
                viewHolder.noteAvatar.setTag(mAuthorCursor.getId(cursor));
                viewHolder.noteUsername.setTag(mAuthorCursor.getId(cursor));
                viewHolder.noteAddToNotemap.setTag(mNoteCursor.getId(cursor));
                viewHolder.noteComment
                    .setTag(R.integer.page_note_comment_author_id_tag,
                        mAuthorCursor.getId(cursor));
                viewHolder.noteComment
                    .setTag(R.integer.page_note_comment_note_id_tag, mNoteCursor.getId(cursor));
                viewHolder.noteCommentCount
                    .setTag(R.integer.page_note_comment_author_id_tag,
                        mAuthorCursor.getId(cursor));
                viewHolder.noteCommentCount
                    .setTag(R.integer.page_note_comment_note_id_tag, mNoteCursor.getId(cursor));
                viewHolder.noteUnfavorite
                    .setTag(R.integer.page_note_favorite_note_id_tag, mNoteCursor.getId(cursor));
                // The two favorite icons point at each other, so a click on either one can hand
                // both icons to the helper.
                viewHolder.noteUnfavorite
                    .setTag(R.integer.page_note_favorite_unfavorite_view_tag, viewHolder.noteFavorited);
                viewHolder.noteFavorited
                    .setTag(R.integer.page_note_favorite_note_id_tag, mNoteCursor.getId(cursor));
                viewHolder.noteFavorited
                    .setTag(R.integer.page_note_favorite_unfavorite_view_tag, viewHolder.noteUnfavorite);
            } else if (notemapContentTypeColIdx >= 0) {
                // The notemap branch uses the notemap column reader for the ids, so the card-id
                // tag holds a notemap id here rather than a note id.
                viewHolder.noteCard.setVisibility(View.GONE);
                viewHolder.notemapDetailsCard.setVisibility(View.VISIBLE);

                // Set avatar
                NoteCardAdapterUtil.setAvatar(viewHolder.notemapDetailsAvatar, cursor, mHelper);

                // Set author
                NoteCardAdapterUtil.setAuthor(viewHolder.notemapDetailsUsername, cursor);

                setNotemapImage(viewHolder.notemapDetailsImage, cursor);
                setNotemapTitle(viewHolder.notemapDetailsTitle, cursor);
                setNotemapDesc(viewHolder.notemapDetailsDesc, cursor);
                setNotemapNotesCount(viewHolder.notemapDetailsNotesCount, cursor);
                // Follow state comes from mFollowingCursor, not from the row cursor, so every
                // notemap card bound with the same following cursor shows the same button.
                setFollowingButton(viewHolder.notemapDetailsFollow, viewHolder.notemapDetailsFollowing);

                viewHolder.card.setTag(R.integer.card_item_content_type_tag, NOTEMAP_DETAILS_CONTENT_TYPE);
                viewHolder.card.setTag(R.integer.card_item_id_tag, mNotemapCursor.getId(cursor));
                viewHolder.notemapDetailsFollow.setTag(mNotemapCursor.getId(cursor));
                viewHolder.notemapDetailsFollowing.setTag(mNotemapCursor.getId(cursor));
                viewHolder.notemapDetailsAvatar.setTag(mAuthorCursor.getId(cursor));
                viewHolder.notemapDetailsUsername.setTag(mAuthorCursor.getId(cursor));
            }
        }
    }

    public void setCurrentLocation(LatLng currentLocation) {
        mCurrentLocation = currentLocation;
    }

    protected void setNotemapImage(ImageView notemapImage, Cursor cursor) {
        mHelper.loadNotemapCoverImage(
            notemapImage,
            mNotemapCursor.getImageUri(cursor)
        );
    }

    protected void setNotemapTitle(TextView notemapTitle, Cursor cursor) {
        notemapTitle
            .setText(mNotemapCursor.getTitle(cursor));
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing description hides the label instead
     * of showing an empty gap.
     */
    protected void setNotemapDesc(TextView notemapDesc, Cursor cursor) {
        Spanned desc = mNotemapCursor.getDescription(cursor);

        if (!TextUtils.isEmpty(desc)) {
            notemapDesc.setVisibility(View.VISIBLE);
            notemapDesc
                .setText(mNotemapCursor.getDescription(cursor));
        } else {
            notemapDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts the count into the notemap_details_notes string resource through String.format,
     * which uses the default locale.
     */
    protected void setNotemapNotesCount(TextView notesCount, Cursor cursor) {
        int noteCount = mNotemapCursor.getNoteCount(cursor);

        notesCount.setText(
            String.format(mContext.getString(R.string.notemap_details_notes), noteCount));
    }

    /**
     * Reports following only when the cursor is non-null, has a first row and has the column, and
     * that value is above zero. For example, a value of 1 hides follow and shows following, while
     * 0 or an empty cursor does the reverse. moveToFirst also leaves the shared cursor at row 0.
     */
    protected void setFollowingButton(View followButton, View followingButton) {
        boolean isFollowing = false;

        if (mFollowingCursor != null && mFollowingCursor.moveToFirst()) {
            int isFollowingIndex = mFollowingCursor.getColumnIndex(
                "user_notemaps_relationships_is_following");

            if ((mFollowingCursor.getCount() > 0) && (isFollowingIndex >= 0)) {
                isFollowing = mFollowingCursor.getInt(isFollowingIndex) > 0;
            }
        }

        if (isFollowing) {
            followButton.setVisibility(View.GONE);
            followingButton.setVisibility(View.VISIBLE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the reference only; cards already bound keep their buttons until they are bound
     * again.
     */
    public void updateFollowingCursor(Cursor cursor) {
        mFollowingCursor = cursor;
    }

    /**
     * Holds the views of both card kinds from one layout. It registers itself as the click
     * listener on the card root and on each clickable child, then passes each click to the ICard
     * listener given at construction.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CardView card;

        // Note card UI
        public View noteCard;
        public ImageView noteAvatar;
        public TextView noteUsername;
        public TextView noteDistance;
        public ImageView noteImage;
        public TextView noteLocation;
        public TextView noteTitle;
        public TextView noteMessage;
        public ImageView noteFavorited;
        public ImageView noteUnfavorite;
        public ImageView noteAddToNotemap;
        public ImageView noteComment;
        public TextView noteCommentCount;
        public View noteImageContainer;

        // Notemap Details card UI
        public View notemapDetailsCard;
        public ImageView notemapDetailsImage;
        public ImageView notemapDetailsAvatar;
        public TextView notemapDetailsUsername;
        public TextView notemapDetailsTitle;
        public TextView notemapDetailsDesc;
        public TextView notemapDetailsNotesCount;
        public View notemapDetailsFollowing, notemapDetailsFollow;

        public ICard mListener;

        public ViewHolder(View itemView, ICard listener) {
            super(itemView);

            mListener = listener;

            // Get card
            card = (CardView) itemView.findViewById(R.id.item_notemap_details_card);
            // The card root's click carries the content-type and id tags that onClick uses to open
            // note details.
            card.setOnClickListener(this);

            noteCard = itemView.findViewById(R.id.item_card_note);
            notemapDetailsCard = itemView.findViewById(R.id.item_card_notemap_details);

            // Get note card UI
            noteAvatar = (ImageView) itemView.findViewById(R.id.image_card_author_avatar);
            noteUsername = (TextView) itemView.findViewById(R.id.label_card_author_username);
            noteDistance = (TextView) itemView.findViewById(R.id.label_card_note_distance);
            noteImage = (ImageView) itemView.findViewById(R.id.image_card_note_image);
            noteLocation = (TextView) itemView.findViewById(R.id.label_card_note_location);
            noteTitle = (TextView) itemView.findViewById(R.id.label_card_note_title);
            noteMessage = (TextView) itemView.findViewById(R.id.label_card_note_message);
            noteFavorited = (ImageView) itemView.findViewById(R.id.image_card_note_favorited);
            noteUnfavorite = (ImageView) itemView.findViewById(R.id.image_card_note_unfavorite);
            noteAddToNotemap = (ImageView) itemView.findViewById(R.id.image_card_note_add_notemap);
            noteComment = (ImageView) itemView.findViewById(R.id.image_card_note_comment);
            noteCommentCount = (TextView) itemView.findViewById(R.id.label_card_note_comment_count);
            noteImageContainer = itemView.findViewById(R.id.container_card_note_image);

            // Setting click listeners
            noteAvatar.setOnClickListener(this);
            noteUsername.setOnClickListener(this);
            noteFavorited.setOnClickListener(this);
            noteUnfavorite.setOnClickListener(this);
            noteAddToNotemap.setOnClickListener(this);
            noteComment.setOnClickListener(this);
            noteCommentCount.setOnClickListener(this);

            // Get notemap details card UI
            notemapDetailsImage = (ImageView) itemView.findViewById(R.id.image_notemap_details_card_notemap_image);
            notemapDetailsAvatar = (ImageView) itemView.findViewById(R.id.image_notemap_details_card_author_avatar);
            notemapDetailsUsername = (TextView) itemView.findViewById(R.id.label_notemap_details_card_author_username);
            notemapDetailsTitle = (TextView) itemView.findViewById(R.id.label_card_notemap_details_title);
            notemapDetailsDesc = (TextView) itemView.findViewById(R.id.label_card_notemap_details_message);
            notemapDetailsNotesCount = (TextView) itemView.findViewById(R.id.label_card_notemap_details_note_counts);
            notemapDetailsFollowing = itemView.findViewById(R.id.notemap_details_card_button_following);
            notemapDetailsFollow = itemView.findViewById(R.id.notemap_details_card_button_follow);

            // Notemap details clicks are wired only on the avatar, username and the two follow
            // buttons.
            notemapDetailsAvatar.setOnClickListener(this);
            notemapDetailsUsername.setOnClickListener(this);
            notemapDetailsFollowing.setOnClickListener(this);
            notemapDetailsFollow.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            mListener.onCardClick(view);
        }

        /**
         * Callback through which the holder passes a clicked view back to the adapter.
         */
        public interface ICard {
            public void onCardClick(View view);
        }
    }

}
