/*
 * Shows one note image per row from a cursor, passing a placeholder drawable to the image loader.
 * newView caches the ImageView in a ViewHolder stored as the row tag, and bindView reads it back
 * to load the current row's image.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.utils.UIUtils;

public class NotesPhotoAdapter extends CursorAdapter {
    protected AdapterViewHelper mHelper;
    private final NoteCursor mNoteCursor;

    public NotesPhotoAdapter(Context context, Cursor c) {
        super(context, c);
        mHelper = new AdapterViewHelper(context);
        mNoteCursor = NoteCursor.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View itemView = mHelper.newView(R.layout.item_note_picture, viewGroup);

        ViewHolder vh = new ViewHolder();
        vh.image = UIUtils.findViewById(itemView, R.id.image_item_notes_image);

        itemView.setTag(vh);
        return itemView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        setImage(vh.image, cursor);
    }

    protected void setImage(ImageView v, Cursor cursor) {
        // Protected so a subclass can load a different image for the row.
        mHelper.loadImage(v, mNoteCursor.getImageUri(cursor), R.drawable.placeholder_map_noimage);
    }

    private static class ViewHolder {
        ImageView image;
    }
}
