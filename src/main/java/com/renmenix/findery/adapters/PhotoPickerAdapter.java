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
 * Shows a grid of device images from MediaStore, plus any row carrying a camera_resource_id
 * column, which is drawn as a plain drawable. Image rows load their mini thumbnail path, or the
 * full image path when no thumbnail row exists, prefixed with ImagePickerUtils.FILE_SCHEME. Each
 * item outlines itself when its full image path equals the path passed to setSelectedUriPath. That
 * method triggers a rebind so the outline follows the selection.
 */
public class PhotoPickerAdapter extends CursorAdapter {
    /**
     * Projection for the thumbnail query. Only the DATA column is read from the result.
     */
    private static final String[] THUMB_PROJECTION = new String[] {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA
    };

    /**
     * Null means nothing is selected. No image row matches it, so every border stays hidden.
     */
    private String mSelectedUriPath = null;
    private final AdapterViewHelper mHelper;

    public PhotoPickerAdapter(Context context, Cursor cursor, boolean isAutoRequery) {
        super(context, cursor, isAutoRequery);
        mHelper = new AdapterViewHelper(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mHelper.newView(R.layout.item_photo_picker, parent);

        if (v != null) {
            ViewHolder vh = new ViewHolder();
            vh.image = (ImageView) UIUtils.findViewById(v, R.id.item_photo);
            vh.imageBorder = UIUtils.findViewById(v, R.id.item_photo_background);
            v.setTag(vh);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();

        // getColumnIndex returns -1 when the column is absent, so a cursor that has this column is
        // treated as a camera entry.
        if (cursor.getColumnIndex("camera_resource_id") >= 0) {
            int imgResource = cursor.getInt(cursor.getColumnIndex("camera_resource_id"));
            vh.image.setImageResource(imgResource);
            // Camera entries never show the selection border.
            vh.imageBorder.setVisibility(View.GONE);
        } else {
            int dataImageId = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int imageId = cursor.getInt(dataImageId);
            // Looks up the mini thumbnail for this image id. The result may be null or may have no
            // rows, and both cases fall back to the full image path.
            Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), imageId,
                    MediaStore.Images.Thumbnails.MINI_KIND, THUMB_PROJECTION);
            String uri;
            if (thumbCursor != null) {
                if (thumbCursor.moveToFirst()) {
                    uri = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                } else {
                    uri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
                // The thumbnail cursor is closed on both of its non-null paths.
                thumbCursor.close();
            } else {
                uri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            // The raw file path is concatenated after the scheme prefix to form the URI string
            // that gets loaded.
            final String uriStr = ImagePickerUtils.FILE_SCHEME + uri;
            // The placeholder is set first, so a reused view does not show the previous item's
            // image while the new one loads.
            vh.image.setImageResource(R.drawable.placeholder_map_noimage);
            ImageUtils.loadImage(vh.image, Uri.parse(uriStr), R.drawable.placeholder_map_noimage, null);

            // displaying selection
            String originalUriStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // Selection is compared against the full image path, not the thumbnail path, so
            // callers must pass the original DATA value.
            if (originalUriStr.equals(mSelectedUriPath)) {
                vh.imageBorder.setVisibility(View.VISIBLE);
            } else {
                vh.imageBorder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * notifyDataSetChanged makes the visible items rebind, which moves the selection border to the
     * new path.
     */
    public void setSelectedUriPath(String uriPath) {
        mSelectedUriPath = uriPath;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView image;
        View imageBorder;
    }

}
