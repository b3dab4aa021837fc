/*
 * A RecyclerView adapter that shows notemaps as cards, reading each row through the NotemapCursor
 * and AuthorCursor readers. onCreateViewHolder inflates a card and gives its ViewHolder a callback
 * that routes clicks back to the adapter's onClick. onBindViewHolder fills the views and stores
 * the notemap id, notemap title and author id as view tags. onClick reads these tags back, so a
 * view must be bound before its clicks can be handled.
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
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NotemapCursor;
import com.renmenix.findery.ui.Interactions;

public class NotemapCardAdapter extends CursorRecyclerViewAdapter<NotemapCardAdapter.ViewHolder> {

    protected FragmentActivity mContext;

    protected final AdapterViewHelper mHelper;
    protected final AuthorCursor mAuthorCursor;
    protected final NotemapCursor mNotemapCursor;

    /**
     * It starts with a null cursor, so the list is empty until the base class is given data.
     */
    public NotemapCardAdapter(FragmentActivity context) {
        super(context, null);

        mContext = context;

        mHelper = new AdapterViewHelper(context);
        mAuthorCursor = AuthorCursor.getInstance();
        mNotemapCursor = NotemapCursor.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notemap_card, parent, false);

        ViewHolder vh = new ViewHolder(itemView, new ViewHolder.ICard() {
            @Override
            public void onCardClick(View v) {
                NotemapCardAdapter.this.onClick(v);
            }
        });
        return vh;
    }

    /**
     * It dispatches on the clicked view's id. The card tag holds the notemap id and title set in
     * onBindViewHolder. The avatar and the username share one branch because both are tagged with
     * the author id. Clicks on any other id do nothing.
     */
    protected void onClick(View v) {
        long id;
        switch (v.getId()) {
            case R.id.item_notemap_card:
                // The tag was stored as a boxed long from getId, so the cast unboxes it.
                id = (long) v.getTag(R.integer.card_item_id_tag);
                String notemapName = (String) v.getTag(R.integer.page_notemap_name_tag);
                launchNoteMapDetails(id, notemapName);
                break;
            case R.id.image_notemap_card_author_avatar:
            case R.id.label_notemap_card_author_username:
                id = (long) v.getTag();
                NoteCardAdapterUtil.launchAuthorPage(mContext, id);
                break;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {

        // With a null cursor nothing is bound, and the holder keeps whatever it showed before.
        if (cursor != null) {
            NoteCardAdapterUtil.setAvatar(viewHolder.notemapAvatar, cursor, mHelper);
            NoteCardAdapterUtil.setAuthor(viewHolder.notemapUsername, cursor);
            setNotemapImage(viewHolder.notemapImage, cursor);
            setNotemapName(viewHolder.notemapTitle, cursor);
            setNotemapNoteCounts(viewHolder.notemapNumberNotes, cursor);

            long id = mNotemapCursor.getId(cursor);
            viewHolder.card.setTag(R.integer.card_item_id_tag, id);
            viewHolder.card.setTag(R.integer.page_notemap_name_tag, mNotemapCursor.getTitle(cursor));
            viewHolder.notemapAvatar.setTag(mAuthorCursor.getId(cursor));
            viewHolder.notemapUsername.setTag(mAuthorCursor.getId(cursor));
        }
    }

    /**
     * The placeholder is set before loading, so a recycled card doesn't keep showing the previous
     * notemap's cover while the new one loads.
     */
    protected void setNotemapImage(final ImageView v, Cursor cursor) {

        // Show the placeholder until the cover image is loaded.
        v.setImageResource(R.drawable.placeholder_map_noimage);

        mHelper.loadNotemapCoverImage(v, mNotemapCursor.getImageUri(cursor));
    }

    protected void setNotemapName(TextView v, Cursor cursor) {
        v.setText(mNotemapCursor.getTitle(cursor));
    }

    /**
     * The count is converted to text before it goes into the format string, so 12 notes are
     * inserted as "12".
     */
    protected void setNotemapNoteCounts(TextView v, Cursor cursor) {
        String notecount = String.format(mContext.getString(R.string.format_note_count)
                , Integer.toString(mNotemapCursor.getNoteCount(cursor)));
        v.setText(notecount);
    }

    private void launchNoteMapDetails(long notemapId, String name) {
        Interactions.startNotemapDetailsList(mContext, notemapId, name);
    }

    /**
     * The holder is itself the click listener for the card, the avatar and the username, and it
     * forwards every click to the ICard given at construction.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ICard mListener;

        public CardView card;
        public ImageView notemapAvatar;
        public TextView notemapUsername;
        public ImageView notemapImage;
        public TextView notemapTitle;
        public TextView notemapNumberNotes;

        public ViewHolder(View view, ICard listener) {
            super(view);

            mListener = listener;

            card = (CardView) view.findViewById(R.id.item_notemap_card);
            card.setOnClickListener(this);

            notemapAvatar = (ImageView) view.findViewById(R.id.image_notemap_card_author_avatar);
            notemapUsername = (TextView) view.findViewById(R.id.label_notemap_card_author_username);

            notemapImage = (ImageView) view.findViewById(R.id.image_notemap_card_image);

            notemapTitle = (TextView) view.findViewById(R.id.label_notemap_card_title);
            notemapNumberNotes = (TextView) view.findViewById(R.id.label_notemap_card_number_notes);

            notemapAvatar.setOnClickListener(this);
            notemapUsername.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onCardClick(v);
        }

        public interface ICard {
            void onCardClick(View v);
        }
    }
}
