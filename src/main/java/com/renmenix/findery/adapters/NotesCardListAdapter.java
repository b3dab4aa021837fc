/*
 * Binds note cursor rows to card views in a RecyclerView and turns taps on a card into navigation
 * or into favorite, comment and notemap actions. onBindViewHolder fills each card through
 * NoteCardAdapterUtil and stores note and author ids as view tags; a click goes from the
 * ViewHolder through its INoteCard listener to the adapter's onClick, which reads those tags back.
 * Because onClick unboxes the tags, a view must be bound before its click can be handled. The
 * current location, when set, feeds the distance label at bind time.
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

/**
 * An adapter class that binds note data to the card views.
 */
public class NotesCardListAdapter extends CursorRecyclerViewAdapter<NotesCardListAdapter.ViewHolder> {

    protected FragmentActivity mContext;
    protected final AdapterViewHelper mHelper;
    protected final NoteCursor mNoteCursor;
    protected final AuthorCursor mAuthorCursor;
    /**
     * Null until setCurrentLocation is called; read at each bind to work out the card's distance.
     */
    protected LatLng mCurrentLocation = null;
    /**
     * Passed to setLocation; the one-argument constructor leaves it false.
     */
    protected boolean mIsUserDb = false;

    public NotesCardListAdapter(FragmentActivity context) {
        super(context, null);
        mContext = context;
        mHelper = new AdapterViewHelper(context);
        mNoteCursor = NoteCursor.getInstance();
        mAuthorCursor = AuthorCursor.getInstance();
    }

    public NotesCardListAdapter(FragmentActivity context, boolean isUserDb) {
        super(context, null);
        mContext = context;
        mHelper = new AdapterViewHelper(context);
        mNoteCursor = NoteCursor.getInstance();
        mAuthorCursor = AuthorCursor.getInstance();
        mIsUserDb = isUserDb;
    }

    /**
     * Holds the views of a note card and forwards their clicks to the listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Implemented in onCreateViewHolder to forward each click to the adapter's onClick.
         */
        public interface INoteCard {
            void onNoteCardClick(View itemView);
        }

        public CardView noteCard;
        public ImageView avatar;
        public TextView userName;
        public TextView distance;
        public ImageView noteImage;
        public TextView location;
        public TextView title;
        public TextView message;
        public ImageView favorited;
        public ImageView unfavorite;
        public ImageView addToNotemap;
        public ImageView comment;
        public TextView commentCount;
        public View noteImageContainer;

        public INoteCard mListener;

        public ViewHolder(View itemView, INoteCard listener) {
            super(itemView);

            mListener = listener;
            noteCard = (CardView) itemView.findViewById(R.id.item_card);
            avatar = (ImageView) itemView.findViewById(R.id.image_card_author_avatar);
            userName = (TextView) itemView.findViewById(R.id.label_card_author_username);
            distance = (TextView) itemView.findViewById(R.id.label_card_note_distance);
            noteImage = (ImageView) itemView.findViewById(R.id.image_card_note_image);
            location = (TextView) itemView.findViewById(R.id.label_card_note_location);
            title = (TextView) itemView.findViewById(R.id.label_card_note_title);
            message = (TextView) itemView.findViewById(R.id.label_card_note_message);
            favorited = (ImageView) itemView.findViewById(R.id.image_card_note_favorited);
            unfavorite = (ImageView) itemView.findViewById(R.id.image_card_note_unfavorite);
            addToNotemap = (ImageView) itemView.findViewById(R.id.image_card_note_add_notemap);
            comment = (ImageView) itemView.findViewById(R.id.image_card_note_comment);
            commentCount = (TextView) itemView.findViewById(R.id.label_card_note_comment_count);
            noteImageContainer = itemView.findViewById(R.id.container_card_note_image);

            // Every view registered here shares this holder as its listener, so the adapter's
            // onClick tells them apart by view id; the image, distance, location, title and
            // message views are not registered.
            noteCard.setOnClickListener(this);
            avatar.setOnClickListener(this);
            userName.setOnClickListener(this);
            favorited.setOnClickListener(this);
            unfavorite.setOnClickListener(this);
            addToNotemap.setOnClickListener(this);
            comment.setOnClickListener(this);
            commentCount.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onNoteCardClick(v);
        }

    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card, parent, false);

        // The anonymous listener lets each holder reach the adapter's protected onClick, which a
        // subclass can override.
        ViewHolder vh = new ViewHolder(v, new ViewHolder.INoteCard() {
            @Override
            public void onNoteCardClick(View v) {
                onClick(v);
            }
        });
        return vh;
    }

    // Replace the contents of a view (Invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        if (cursor != null) {
            // Determine the item type.
            int noteRecordType = cursor.getColumnIndex("note_content_type");
            // getColumnIndex returns -1 when the column is absent, and such rows leave the card's
            // views unchanged.
            if (noteRecordType >= 0) {
                NoteCardAdapterUtil.setAvatar(viewHolder.avatar, cursor, mHelper);
                NoteCardAdapterUtil.setAuthor(viewHolder.userName, cursor);
                NoteCardAdapterUtil.setDistance(viewHolder.distance,
                        NoteCardAdapterUtil.getDistance(mCurrentLocation, cursor), mContext);
                // Records whether an image was set; the grid sizing, location and message below
                // all depend on it.
                boolean hasNoteImage = NoteCardAdapterUtil.setNoteImage(viewHolder.noteImage, cursor, mHelper);

                boolean cardGridLayout = mContext.getResources().getBoolean(R.bool.card_grid_layout);
                // In the grid layout the image container gets a fixed height below the header: the
                // dimension resource when there is an image, or 100 otherwise, which LayoutParams
                // read as pixels.
                if (cardGridLayout) {
                    if (hasNoteImage) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)mContext.getResources().getDimension(R.dimen.card_note_image_height));
                        lp.addRule(RelativeLayout.BELOW, R.id.container_card_note_header);
                        viewHolder.noteImageContainer.setLayoutParams(lp);
                    } else {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
                        lp.addRule(RelativeLayout.BELOW, R.id.container_card_note_header);
                        viewHolder.noteImageContainer.setLayoutParams(lp);
                    }
                }
                NoteCardAdapterUtil.setLocation(viewHolder.location, cursor, hasNoteImage, mIsUserDb);
                NoteCardAdapterUtil.setNoteTitle(viewHolder.title, cursor);
                NoteCardAdapterUtil.setNoteMessage(viewHolder.message, cursor, hasNoteImage, cardGridLayout);

                NoteCardAdapterUtil.setFavorite(mContext, viewHolder.unfavorite,
                        viewHolder.favorited, cursor);

                NoteCardAdapterUtil.setNoteCommentCount(viewHolder.commentCount, cursor);
                // Plain tags hold the id that onClick unboxes for each action: the author id for
                // avatar and name, the note id for the card and the notemap button.
                viewHolder.avatar.setTag(mAuthorCursor.getId(cursor));
                viewHolder.userName.setTag(mAuthorCursor.getId(cursor));
                viewHolder.noteCard.setTag(mNoteCursor.getId(cursor));
                viewHolder.addToNotemap.setTag(mNoteCursor.getId(cursor));

                // The comment views need two ids, so they use keyed tags whose keys are resource
                // ids.
                viewHolder.comment.setTag(R.integer.page_note_comment_author_id_tag, mAuthorCursor.getId(cursor));
                viewHolder.comment.setTag(R.integer.page_note_comment_note_id_tag, mNoteCursor.getId(cursor));
                viewHolder.commentCount.setTag(R.integer.page_note_comment_author_id_tag, mAuthorCursor.getId(cursor));
                viewHolder.commentCount.setTag(R.integer.page_note_comment_note_id_tag, mNoteCursor.getId(cursor));

                viewHolder.unfavorite.setTag(R.integer.page_note_favorite_note_id_tag, mNoteCursor.getId(cursor));
                // Each favorite view also holds its counterpart, so a tap can update both; onClick
                // passes them in the order favorited, then unfavorite, for either view.
                viewHolder.unfavorite.setTag(R.integer.page_note_favorite_unfavorite_view_tag, viewHolder.favorited);
                viewHolder.favorited.setTag(R.integer.page_note_favorite_note_id_tag, mNoteCursor.getId(cursor));
                viewHolder.favorited.setTag(R.integer.page_note_favorite_unfavorite_view_tag, viewHolder.unfavorite);
            }
        }
    }

    /**
     * Dispatches on view id; avatar and user name share one branch, as do the comment icon and the
     * comment count. Tags are unboxed to long, so a view whose tag was never set would fail here.
     */
    protected void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_card_author_avatar:
            case R.id.label_card_author_username:
                NoteCardAdapterUtil.launchAuthorPage(mContext, (long) v.getTag());
                break;
            case R.id.item_card:
                NoteCardAdapterUtil.launchNoteDetails(mContext, (long)v.getTag());
                break;
            case R.id.image_card_note_add_notemap:
                NoteCardAdapterUtil.saveToNotemap(mContext, (long) v.getTag());
                break;
            case R.id.image_card_note_comment:
            case R.id.label_card_note_comment_count:
                long authorId = (long) v.getTag(R.integer.page_note_comment_author_id_tag);
                long noteId = (long) v.getTag(R.integer.page_note_comment_note_id_tag);
                NoteCardAdapterUtil.launchAddCommentPage(mContext, authorId, noteId);
                break;
            // Tapping the unfavorite view favorites the note, and tapping the favorited view
            // unfavorites it.
            case R.id.image_card_note_unfavorite:
                NoteCardAdapterUtil.favorite(mContext,
                        (long) v.getTag(R.integer.page_note_favorite_note_id_tag),
                        (View) v.getTag(R.integer.page_note_favorite_unfavorite_view_tag), v);
                break;

            case R.id.image_card_note_favorited:
                NoteCardAdapterUtil.unfavorite(mContext,
                        (long) v.getTag(R.integer.page_note_favorite_note_id_tag), v,
                        (View) v.getTag(R.integer.page_note_favorite_unfavorite_view_tag));
                break;

            default:
                break;
        }
    }

    /**
     * Does not rebind; distances change as rows are next bound.
     */
    public void setCurrentLocation(LatLng loc) {
        mCurrentLocation = loc;
    }
}
