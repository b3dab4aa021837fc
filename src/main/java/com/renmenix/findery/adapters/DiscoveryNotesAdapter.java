/*
 * Binds note rows from a cursor into list items showing a title, author, message text, an optional
 * image, an avatar and an address. newView inflates each row once and caches its child views in a
 * ViewHolder tag. bindView reuses that holder and reads every column through the shared NoteCursor
 * and AuthorCursor accessors. Subclasses can change the output by overriding isMinimalistic,
 * getAvatarSizeDimenRes and the protected setters. When isMinimalistic returns true, the author
 * name and avatar are hidden for notes whose author id equals the owner id given to the
 * constructor.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.utils.UIUtils;

/**
 * Adapter for showing Notes data in the Discovery Notes list.
 */
public class DiscoveryNotesAdapter extends CursorAdapter {
    protected AdapterViewHelper mHelper;
    protected final NoteCursor mNoteCursor;
    protected final AuthorCursor mAuthorCursor;
    /**
     * Stays 0 when the two-argument constructor is used; it is only ever compared with the row's
     * author id.
     */
    protected long mNotesOwnerApiId;

    public DiscoveryNotesAdapter(Context context, Cursor c, long notesOwnerApiId) {
        // Delegates first so the helper and cursor accessors exist before the owner id is stored.
        this(context, c);
        mNotesOwnerApiId = notesOwnerApiId;
    }

    public DiscoveryNotesAdapter(Context context, Cursor c) {
        super(context, c);
        mHelper = new AdapterViewHelper(context);
        mNoteCursor = NoteCursor.getInstance();
        mAuthorCursor = AuthorCursor.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor,  ViewGroup viewGroup) {
        View view = mHelper.newView(R.layout.item_discovery_note, viewGroup);

        ViewHolder vh = new ViewHolder();
        vh.avatar = (ImageView) UIUtils.findViewById(view, R.id.image_item_notes_avatar);
        vh.title = (TextView) UIUtils.findViewById(view, R.id.label_item_notes_title);
        vh.author = (TextView) UIUtils.findViewById(view, R.id.label_item_notes_author);
        vh.image = (ImageView) UIUtils.findViewById(view, R.id.image_item_notes_image);
        vh.message = (TextView) UIUtils.findViewById(view, R.id.label_item_notes_message);
        vh.address = UIUtils.findViewById(view, R.id.container_part_address);
        view.setTag(vh);

        return view;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // bindView relies on newView having set this tag on every row view it receives.
        ViewHolder vh = (ViewHolder) v.getTag();

        setTitle(vh.title, cursor);
        setAuthor(vh.author, cursor);
        setMessage(vh.message, cursor);
        setImage(vh.image, cursor);
        // Uses the same test as setAuthor, so the avatar and the author name are always hidden or
        // shown together.
        if ((mAuthorCursor.getId(cursor) == mNotesOwnerApiId) && isMinimalistic()) {
            vh.avatar.setVisibility(View.GONE);
        } else {
            vh.avatar.setVisibility(View.VISIBLE);
            // Resetting to the default avatar first keeps a recycled view from holding the
            // previous row's avatar before the new one is loaded.
            vh.avatar.setImageResource(R.drawable.avatar_small);
            setAvatarImage(vh.avatar, mNoteCursor.getAvatarUri(cursor), getAvatarSizeDimenRes());
        }

        updateAddress(vh, cursor);
    }

    protected void updateAddress(ViewHolder vh, Cursor cursor) {
        mHelper.setLocationText(vh.address, mNoteCursor.getDisplayAddress(cursor));
    }

    protected void setImage(ImageView v, Cursor cursor) {
        // Reset so a recycled view starts from the placeholder, not from the previous note's
        // picture.
        v.setImageResource(R.drawable.background_note_placeholder);
        // Notes with external media use their thumbnail, and other notes use their own image; in
        // either branch a null URI hides the view.
        if (mNoteCursor.getHasExternalMedia(cursor)) {
            if (mNoteCursor.getThumbnailUri(cursor) != null) {
                v.setVisibility(View.VISIBLE);
                mHelper.loadImage(v, mNoteCursor.getThumbnailUri(cursor), R.drawable.background_note_placeholder);
            } else {
                v.setVisibility(View.GONE);
            }
        }
        else {
            if (mNoteCursor.getImageUri(cursor) != null) {
                v.setVisibility(View.VISIBLE);
                mHelper.loadImage(v, mNoteCursor.getImageUri(cursor), R.drawable.background_note_placeholder);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    protected void setAvatarImage(ImageView v, Uri uri, int sizeDimenRes) {
        mHelper.loadAvatarImage(v, uri, sizeDimenRes);
    }

    private void setMessage(TextView v, Cursor cursor) {
        // TextUtils.isEmpty covers both null and empty text, so a note whose message is "" with
        // the title "Park" shows "Park".
        UIUtils.setText(
                v, TextUtils.isEmpty(mNoteCursor.getMessage(cursor))
                        ? mNoteCursor.getTitle(cursor)
                        : mNoteCursor.getMessage(cursor).toString());
    }

    protected void setTitle(TextView v, Cursor cursor) {
        v.setText(mNoteCursor.getTitle(cursor));
    }

    protected void setAuthor(TextView v, Cursor cursor) {
        if ((mAuthorCursor.getId(cursor) == mNotesOwnerApiId) && isMinimalistic()) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            mHelper.setAuthorText(v, mAuthorCursor.getUserName(cursor));
        }
    }

    /**
     * Hook for subclasses; the base adapter uses the discovery avatar size.
     */
    protected int getAvatarSizeDimenRes() {
        return R.dimen.discover_note_avatar_size;
    }

    /**
     * Hook for subclasses; returning true enables hiding the owner's own author name and avatar.
     */
    protected boolean isMinimalistic() {
        return false;
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView title;
        TextView author;
        ImageView image;
        TextView message;
        View address;
    }
}
