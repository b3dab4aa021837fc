package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.renmenix.findery.R;
import com.renmenix.findery.utils.ImagePickerUtils;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.UIUtils;

/**
 * Custom adapter used to supply picture thumbnail images for adding to notes.
 */
public class AddNotePictureAdapter extends CursorAdapter {

    // thumbnail projection
    private static final String[] THUMB_PROJECTION = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA
    };

    private final AdapterViewHelper mHelper;

    /**
     * Constructor for add note picture objects.
     *
     * @param context context
     * @param c       cursor containing image ids and data paths
     */
    public AddNotePictureAdapter(Context context, Cursor c) {
        super(context, c);
        mHelper = new AdapterViewHelper(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // new view, new holder
        View v = mHelper.newView(R.layout.item_add_note_picture, viewGroup);

        if (v != null) {
            ViewHolder vh = new ViewHolder();
            vh.image = UIUtils.findViewById(v, R.id.add_note_picture_image);
            v.setTag(vh);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // create view holder
        ViewHolder vh = (ViewHolder) view.getTag();

        // get full image ID and check for miniThumb
        int dataImageId =  cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int imageId = cursor.getInt(dataImageId);
        Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                   context.getContentResolver(), imageId,
                                        MediaStore.Images.Thumbnails.MINI_KIND, THUMB_PROJECTION);

        // valid cursor
        String uri = null;
        // The full image path from DATA is used when the thumbnail cursor is null or has no rows;
        // the thumbnail cursor is closed on every path where it exists.
        if (thumbCursor != null) {
            // set thumbnail uri, falling back to the full image
            if (thumbCursor.moveToFirst())
                uri = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            else
                uri = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            thumbCursor.close();
        }
        else {
            uri = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        }

        // DATA holds a bare file path, so the file scheme prefix is added to make a Uri that the
        // loader can read.
        uri = ImagePickerUtils.FILE_SCHEME + uri;

        // show placeholder, then load the picture
        vh.image.setImageResource(R.drawable.placeholder_map_noimage);
        ImageUtils.loadImage(vh.image, Uri.parse(uri), R.drawable.placeholder_map_noimage, null);
    }

    /**
     * Private custom view holder.
     */
    private static class ViewHolder {
        ImageView image;
    }
}
