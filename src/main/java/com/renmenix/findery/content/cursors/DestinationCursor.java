/*
 * Single shared instance reading a destination row: a name, south-west and north-east latitude and
 * longitude, an image with its stored width and height, and an id.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.renmenix.findery.utils.ImageUtils;

public class DestinationCursor extends ObjectCursor {
    private static final DestinationCursor INSTANCE = new DestinationCursor();
    public static DestinationCursor getInstance() {
        return INSTANCE;
    }
    protected DestinationCursor(){}

    public String getName(Cursor cursor) {
        return getString(cursor, "destinations_name");
    }

    public double getSwLatitude(Cursor cursor) {
        return getDouble(cursor, "destinations_sw_latitude");
    }

    public double getSwLongitude(Cursor cursor) {
        return getDouble(cursor, "destinations_sw_longitude");
    }

    public double getNeLatitude(Cursor cursor) {
        return getDouble(cursor, "destinations_ne_latitude");
    }

    public double getNeLongitude(Cursor cursor) {
        return getDouble(cursor, "destinations_ne_longitude");
    }

    public Uri getImageUri(Cursor cursor){
        Uri rv = null;
        final String baseUri = getString(cursor, "destinations_image");
        if (!TextUtils.isEmpty(baseUri)) {
            rv = Uri.withAppendedPath(Uri.parse(baseUri), ImageUtils.DEFAULT_NOTEMAP_IMAGE_SIZE);
        }
        return rv;
    }

    public long getId(Cursor cursor) {
        // The id comes from "destinations_destination_id", not a "destinations_id" column.
        return getLong(cursor, "destinations_destination_id");
    }

    public int getImageHeight(Cursor cursor) {
        return getInt(cursor, "destinations_image_height");
    }

    public int getImageWidth(Cursor cursor) {
        return getInt(cursor, "destinations_image_width");
    }
}
