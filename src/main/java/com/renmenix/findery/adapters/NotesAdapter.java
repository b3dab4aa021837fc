/*
 * Fills note list rows from a cursor with a title, an author line, an address, an optional picture
 * and a favorite button. newView inflates the row and caches its child views in a NoteHolder
 * stored as the view tag; bindView reads that holder back and fills it from the current cursor
 * row. The favorite button's state comes from a separate lookup of the user's relationship with
 * the note, keyed by the note id.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.content.cursors.UserNotesRelationshipCursor;
import com.renmenix.findery.content.resolvers.NotesResolver;
import com.renmenix.findery.utils.UIUtils;

public class NotesAdapter extends CursorAdapter {
    private final Context mContext;
    private final AdapterViewHelper mHelper;
    private final NoteCursor mNoteCursor;
    private final AuthorCursor mAuthorCursor;

    public NotesAdapter(Context context) {
        // Starts with no cursor; rows appear once a cursor is given to the adapter.
        super(context, null);
        mContext = context;
        mHelper = new AdapterViewHelper(context);
        // Column readers that take the row cursor as an argument, so one instance serves every
        // row.
        mNoteCursor = NoteCursor.getInstance();
        mAuthorCursor = AuthorCursor.getInstance();
    }

    private class NoteHolder {
        TextView title;
        TextView author;
        LinearLayout textDataContainer;
        RelativeLayout addressContainer;
        ImageView image;
        ImageButton favorite;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View itemView = mHelper.newView(R.layout.item_notemap_note, parent);

        final NoteHolder vh = new NoteHolder();
        vh.title = UIUtils.findViewById(itemView, R.id.label_note_title);
        vh.author = UIUtils.findViewById(itemView, R.id.label_note_author);
        vh.addressContainer = UIUtils.findViewById(itemView, R.id.container_part_address);
        vh.image = UIUtils.findViewById(itemView, R.id.image_note);
        vh.favorite = UIUtils.findViewById(itemView, R.id.contextual_favorite);
        vh.textDataContainer = UIUtils.findViewById(itemView, R.id.container_text_data);

        // bindView casts this tag back to NoteHolder, so every row view must come from here.
        itemView.setTag(vh);
        return itemView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final NoteHolder vh = (NoteHolder) view.getTag();
        UIUtils.setText(vh.title, mNoteCursor.getTitle(cursor));
        UIUtils.setText(vh.author, mContext.getString(R.string.format_author, mAuthorCursor.getUserName(cursor)));
        mHelper.setLocationText(vh.addressContainer, mNoteCursor.getDisplayAddress(cursor), View.GONE);

        // Determine type of image source for this note
        if (mNoteCursor.getHasExternalMedia(cursor)) {
            // Notes with external media show their thumbnail and others show their own image.
            // Either way a missing uri hides the image and centers the text vertically, while a
            // present one aligns the text to the top. Each branch sets visibility explicitly
            // because bound views are reused for other rows.
            if (mNoteCursor.getThumbnailUri(cursor) != null) {
                vh.image.setVisibility(View.VISIBLE);
                mHelper.loadImage(vh.image, mNoteCursor.getThumbnailUri(cursor));
                vh.textDataContainer.setGravity(Gravity.TOP);
            } else {
                vh.image.setVisibility(View.GONE);
                vh.textDataContainer.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            if (mNoteCursor.getImageUri(cursor) != null) {
                vh.image.setVisibility(View.VISIBLE);
                mHelper.loadImage(vh.image, mNoteCursor.getImageUri(cursor));
                vh.textDataContainer.setGravity(Gravity.TOP);
            } else {
                vh.image.setVisibility(View.GONE);
                vh.textDataContainer.setGravity(Gravity.CENTER_VERTICAL);
            }
        }

        // A new resolver is created on every bind.
        NotesResolver noteResolver = new NotesResolver(mContext, UserContract.instance());

        // Retrieve the note-specific relationship, if any exists.
        // TODO: Instance the cursor object just once
        final UserNotesRelationshipCursor relationshipsCursor = UserNotesRelationshipCursor.getInstance();
        // The callback hides the favorite button when the user cannot favorite the note and marks
        // it activated when the note is already favorited.
        noteResolver.lookupUserNotesRelationships(mNoteCursor.getId(cursor), new Function<Cursor, Void>() {
            @Override
            public Void apply(Cursor input) {
                boolean canFavorite = relationshipsCursor.getCanFavorite(input);
                boolean isFavorited = relationshipsCursor.getIsFavorited(input);

                vh.favorite.setVisibility(canFavorite ? View.VISIBLE : View.GONE);
                vh.favorite.setActivated(isFavorited);
                return null;
            }
        });
    }
}
