/*
 * Shows RecyclerView cards in which each cursor row is either a note or a notemap, chosen by which
 * marker column the cursor contains. onCreateViewHolder inflates one layout holding both card
 * variants and routes every click through the holder's ICard callback to onClick, which dispatches
 * on the clicked view's id. onBindViewHolder fills the matching variant, hides the other, and
 * stores ids and partner views in view tags. onClick reads those same tags back, so each tag key
 * written in binding must match the key read for that view id. setCurrentLocation supplies the
 * position used for note distances, which stays null until it is called.
 */
package com.renmenix.findery.adapters;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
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
import com.renmenix.findery.ui.Interactions;

public class DestinationCardAdapter extends CursorRecyclerViewAdapter<DestinationCardAdapter.ViewHolder> {
    /**
     * Stored on the card under card_item_content_type_tag and compared in onClick to pick which
     * details screen to open.
     */
    private static final int NOTE_CONTENT_TYPE = 1;
    private static final int NOTEMAP_CONTENT_TYPE = 2;

    protected FragmentActivity mContext;

    /**
     * Null until setCurrentLocation is called; passed unchanged to NoteCardAdapterUtil.getDistance
     * on each note bind.
     */
    protected LatLng mCurrentLocation;

    protected final AdapterViewHelper mHelper;
    protected final NoteCursor mNoteCursor;
    protected final AuthorCursor mAuthorCursor;
    protected final NotemapCursor mNotemapCursor;

    /**
     * Starts with no cursor; rows appear only once the base class is given one.
     */
    public DestinationCardAdapter(FragmentActivity context) {
        super(context, null);

        mCurrentLocation = null;

        mContext = context;
        mHelper = new AdapterViewHelper(context);
        mNoteCursor = NoteCursor.getInstance();
        mAuthorCursor = AuthorCursor.getInstance();
        mNotemapCursor = NotemapCursor.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with attachToRoot false, because RecyclerView attaches item views
        // itself.
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_destination_card, parent, false);

        // Each holder forwards clicks back to this adapter, so subclasses can change behavior by
        // overriding onClick.
        ViewHolder vh = new ViewHolder(v, new ViewHolder.ICard() {
            @Override
            public void onCardClick(View v) {
                DestinationCardAdapter.this.onClick(v);
            }
        });

        return vh;
    }

    /**
     * Works out the action from the clicked view's id and reads the data the matching bind branch
     * stored in that view's tags.
     */
    protected void onClick(View view) {
        long dataId = 0;

        switch (view.getId()) {
            case R.id.item_destination_card:
                // Unboxing requires both tags to have been set by onBindViewHolder; a card clicked
                // before binding would fail here.
                dataId = (long) view.getTag(R.integer.card_item_id_tag);
                int contentType = (int) view.getTag(R.integer.card_item_content_type_tag);
                // Any other content type value leaves the click unhandled.
                if (contentType == NOTE_CONTENT_TYPE) {
                    NoteCardAdapterUtil.launchNoteDetails(mContext, dataId);
                } else if (contentType == NOTEMAP_CONTENT_TYPE) {
                    // This name tag is set only in the notemap branch of onBindViewHolder.
                    String notemapName = (String) view.getTag(R.integer.page_notemap_name_tag);
                    launchNoteMapDetails(dataId, notemapName);
                }
                break;

            // All four author views, on both card variants, keep the author id in their plain tag.
            case R.id.image_card_author_avatar:
            case R.id.label_card_author_username:
            case R.id.image_notemap_card_author_avatar:
            case R.id.label_notemap_card_author_username:
                long authorId = (long) view.getTag();
                NoteCardAdapterUtil.launchAuthorPage(mContext, authorId);
                break;

            /* favorite button cluster */

            case R.id.image_card_note_unfavorite:
                // The unfavorite icon tags the favorited icon as its partner. favorite receives
                // the note id, that partner and the clicked view, in that order, so it can work on
                // both views.
                long noteId = (long) view.getTag(R.integer.page_note_favorite_note_id_tag);
                View favoritedButton = (View) view.getTag(R.integer.page_note_favorite_unfavorite_view_tag);
                NoteCardAdapterUtil.favorite(mContext, noteId, favoritedButton, view);
                break;

            case R.id.image_card_note_favorited:
                // The mirror case: the clicked favorited view comes before its partner, the
                // unfavorite icon.
                noteId = (long) view.getTag(R.integer.page_note_favorite_note_id_tag);
                View unfavoriteButton = (View) view.getTag(R.integer.page_note_favorite_unfavorite_view_tag);
                NoteCardAdapterUtil.unfavorite(mContext, noteId, view, unfavoriteButton);
                break;

            /* save to notemap button */

            case R.id.image_card_note_add_notemap:
                // Uses the plain tag, which holds the note id for this button.
                noteId = (long) view.getTag();
                NoteCardAdapterUtil.saveToNotemap(mContext, noteId);
                break;

            /* comment shortcut buttons */

            case R.id.image_card_note_comment:
            // The comment icon and the count label share this action; both carry the same two
            // keyed tags.
            case R.id.label_card_note_comment_count:
                // Author and note ids are kept under separate keys on the same view.
                long authId = (long) view.getTag(R.integer.page_note_comment_author_id_tag);
                long nId = (long) view.getTag(R.integer.page_note_comment_note_id_tag);
                NoteCardAdapterUtil.launchAddCommentPage(mContext, authId, nId);
                break;

            // Clicks from views with any other id, such as notemap images, are ignored.
            default:
                break;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // A null cursor binds nothing, leaving the holder's previous content visible.
        if (cursor != null) {
            // getColumnIndex returns -1 for an absent column, so only the column's presence
            // decides the type. If both columns exist, the note branch wins.
            final int noteType = cursor.getColumnIndex("note_content_type");
            final int notemapType = cursor.getColumnIndex("notemap_content_type");

            if (noteType >= 0) {
                viewHolder.noteCard.setVisibility(View.VISIBLE);
                viewHolder.notemapCard.setVisibility(View.GONE);

                /* avatar image */
                NoteCardAdapterUtil.setAvatar(viewHolder.noteAvatar, cursor, mHelper);

                /* username */
                NoteCardAdapterUtil.setAuthor(viewHolder.noteUsername, cursor);

                /* distance */
                NoteCardAdapterUtil.setDistance(
                        viewHolder.noteDistance,
                        NoteCardAdapterUtil.getDistance(mCurrentLocation, cursor),
                        mContext);

                /* note image */
                boolean hasImage = NoteCardAdapterUtil.setNoteImage(viewHolder.noteImage, cursor, mHelper);

                /* custom layout load time affects */

                final boolean isGridLayout = mContext.getResources().getBoolean(R.bool.card_grid_layout);

                /* note image container */
                if (isGridLayout) {
                    // Replacing the LayoutParams drops the rules from the XML, so the BELOW rule
                    // has to be added again in both cases. With an image the container takes the
                    // dimen height; without one it takes a fixed 100 pixels.
                    if (hasImage) {
                        RelativeLayout.LayoutParams params =
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        (int) mContext.getResources().getDimension(R.dimen.card_note_image_height));
                        params.addRule(RelativeLayout.BELOW, R.id.container_card_note_header);
                        viewHolder.noteImageContainer.setLayoutParams(params);
                    } else {
                        RelativeLayout.LayoutParams params =
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        100);
                        params.addRule(RelativeLayout.BELOW, R.id.container_card_note_header);
                        viewHolder.noteImageContainer.setLayoutParams(params);
                    }
                }

                /* location */
                NoteCardAdapterUtil.setLocation(viewHolder.noteLocation, cursor, hasImage, false);

                /* title */
                NoteCardAdapterUtil.setNoteTitle(viewHolder.noteTitle, cursor);

                /* message */
                NoteCardAdapterUtil.setNoteMessage(viewHolder.noteMessage, cursor, hasImage, isGridLayout);

                /* favorite button */
                NoteCardAdapterUtil.setFavorite(mContext, viewHolder.noteUnfavorite,
                        viewHolder.noteFavorited, cursor);

                /* comment count */
                NoteCardAdapterUtil.setNoteCommentCount(viewHolder.noteCommentCount, cursor);

                /* on click tags */

                viewHolder.card.setTag(R.integer.card_item_content_type_tag, NOTE_CONTENT_TYPE);
                // These keys match the ones read by the R.id.item_destination_card case in
                // onClick.
                viewHolder.card.setTag(R.integer.card_item_id_tag, mNoteCursor.getId(cursor));

                // The plain author-id tag is what the author cases in onClick unbox.
                viewHolder.noteAvatar.setTag(mAuthorCursor.getId(cursor));
                viewHolder.noteUsername.setTag(mAuthorCursor.getId(cursor));

                /* save to notemap button */
                viewHolder.noteAddToNotemap.setTag(mNoteCursor.getId(cursor));

                /* comment shortcut buttons */
                viewHolder.noteComment.setTag(R.integer.page_note_comment_author_id_tag,
                        mAuthorCursor.getId(cursor));
                viewHolder.noteComment.setTag(R.integer.page_note_comment_note_id_tag,
                        mNoteCursor.getId(cursor));
                viewHolder.noteCommentCount.setTag(R.integer.page_note_comment_author_id_tag,
                        mAuthorCursor.getId(cursor));
                viewHolder.noteCommentCount.setTag(R.integer.page_note_comment_note_id_tag,
                        mNoteCursor.getId(cursor));

                // favorite cluster tags
                viewHolder.noteUnfavorite.setTag(R.integer.page_note_favorite_note_id_tag, mNoteCursor.getId(cursor));
                // Each favorite icon holds its partner view, so one click can switch both icons.
                viewHolder.noteUnfavorite.setTag(R.integer.page_note_favorite_unfavorite_view_tag, viewHolder.noteFavorited);
                viewHolder.noteFavorited.setTag(R.integer.page_note_favorite_note_id_tag, mNoteCursor.getId(cursor));
                viewHolder.noteFavorited.setTag(R.integer.page_note_favorite_unfavorite_view_tag, viewHolder.noteUnfavorite);

            } else if (notemapType >= 0) {
                // A notemap row hides the note variant entirely; its favorite and comment views
                // keep their old tags but are not visible.
                viewHolder.noteCard.setVisibility(View.GONE);
                viewHolder.notemapCard.setVisibility(View.VISIBLE);

                /* avatar image */
                NoteCardAdapterUtil.setAvatar(viewHolder.notemapAvatar, cursor, mHelper);

                /* username */
                NoteCardAdapterUtil.setAuthor(viewHolder.notemapUsername, cursor);

                /* notemap image */
                setNotemapImage(viewHolder.notemapImage, cursor);

                /* notemap name */
                setNotemapName(viewHolder.notemapTitle, cursor);

                /* note counts */
                setNotemapNoteCounts(viewHolder.notemapNumberNotes, cursor);

                /* on click tags */
                viewHolder.card.setTag(R.integer.card_item_content_type_tag, NOTEMAP_CONTENT_TYPE);
                // The notemap title is stored here for launchNoteMapDetails, which passes it along
                // with the id.
                viewHolder.card.setTag(R.integer.card_item_id_tag, mNotemapCursor.getId(cursor));
                viewHolder.card.setTag(R.integer.page_notemap_name_tag, mNotemapCursor.getTitle(cursor));
                viewHolder.notemapAvatar.setTag(mAuthorCursor.getId(cursor));
                viewHolder.notemapUsername.setTag(mAuthorCursor.getId(cursor));
            }
        }
    }

    public void setCurrentLocation(LatLng loc) {
        mCurrentLocation = loc;
    }

    /**
     * The placeholder is set before the cover load request, so the recycled view never keeps an
     * earlier row's image.
     */
    protected void setNotemapImage(ImageView v, Cursor cursor) {
        v.setImageResource(R.drawable.placeholder_map_noimage);
        mHelper.loadNotemapCoverImage(
                v,
                mNotemapCursor.getImageUri(cursor));
    }

    protected void setNotemapName(TextView v, Cursor cursor) {
        v.setText(mNotemapCursor.getTitle(cursor));
    }

    /**
     * The count is turned into a string before formatting. For example, a count of 12 inserts "12"
     * into the format_note_count template.
     */
    protected void setNotemapNoteCounts(TextView v, Cursor cursor) {
        final String notecount = String.format(
                mContext.getString(R.string.format_note_count),
                Integer.toString(mNotemapCursor.getNoteCount(cursor))
        );
        v.setText(notecount);
    }

    private void launchNoteMapDetails(long notemapId, String name) {
        Interactions.startNotemapDetailsList(
                mContext,
                notemapId,
                name
        );
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Receives every click the holder registers for, including the card itself.
         */
        public ICard mListener;

        // note content type
        public View noteCard;
        public ImageView noteAvatar;
        public TextView noteUsername;
        public TextView noteDistance;
        public ImageView noteImage;
        public TextView noteLocation;
        public TextView noteTitle;
        public TextView noteMessage;
        public ImageView noteUnfavorite;
        public ImageView noteFavorited;
        public ImageView noteAddToNotemap;
        public ImageView noteComment;
        public TextView noteCommentCount;
        public View noteImageContainer;

        // notemap content type
        public View notemapCard;
        public ImageView notemapAvatar;
        public TextView notemapUsername;
        public ImageView notemapImage;
        public TextView notemapTitle;
        public TextView notemapNumberNotes;

        // whole card
        public CardView card;

        /**
         * Finds the views of both card variants, since one layout holds both, and registers this
         * holder as the click listener on every interactive view.
         */
        public ViewHolder(View v, ICard listener) {
            super(v);

            mListener = listener;

            card = (CardView) v.findViewById(R.id.item_destination_card);
            card.setOnClickListener(this);

            noteCard = v.findViewById(R.id.item_card_note);
            notemapCard = v.findViewById(R.id.item_card_notemap);

            noteAvatar = (ImageView) v.findViewById(R.id.image_card_author_avatar);
            noteUsername = (TextView) v.findViewById(R.id.label_card_author_username);
            noteDistance = (TextView) v.findViewById(R.id.label_card_note_distance);
            noteImage = (ImageView) v.findViewById(R.id.image_card_note_image);
            noteLocation = (TextView) v.findViewById(R.id.label_card_note_location);
            noteTitle = (TextView) v.findViewById(R.id.label_card_note_title);
            noteMessage = (TextView) v.findViewById(R.id.label_card_note_message);
            noteFavorited = (ImageView) v.findViewById(R.id.image_card_note_favorited);
            noteUnfavorite = (ImageView) v.findViewById(R.id.image_card_note_unfavorite);
            noteAddToNotemap = (ImageView) v.findViewById(R.id.image_card_note_add_notemap);
            noteComment = (ImageView) v.findViewById(R.id.image_card_note_comment);
            noteCommentCount = (TextView) v.findViewById(R.id.label_card_note_comment_count);
            noteImageContainer = v.findViewById(R.id.container_card_note_image);

            noteAvatar.setOnClickListener(this);
            noteUsername.setOnClickListener(this);
            noteFavorited.setOnClickListener(this);
            noteUnfavorite.setOnClickListener(this);
            noteAddToNotemap.setOnClickListener(this);
            noteComment.setOnClickListener(this);
            noteCommentCount.setOnClickListener(this);

            notemapAvatar = (ImageView) v.findViewById(R.id.image_notemap_card_author_avatar);
            notemapUsername = (TextView) v.findViewById(R.id.label_notemap_card_author_username);
            notemapImage = (ImageView) v.findViewById(R.id.image_notemap_card_image);
            notemapTitle = (TextView) v.findViewById(R.id.label_notemap_card_title);
            notemapNumberNotes = (TextView) v.findViewById(R.id.label_notemap_card_number_notes);

            // Notemap cards register only their author views; notemap image and title clicks fall
            // through to the card's own listener, if any.
            notemapAvatar.setOnClickListener(this);
            notemapUsername.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the clicked view itself, so the receiver can tell which control was hit by
            // its id and tags.
            mListener.onCardClick(v);
        }

        // Define ICard to pass data up to the listener
        public interface ICard {
            public void onCardClick(View v);
        }
    }
}
