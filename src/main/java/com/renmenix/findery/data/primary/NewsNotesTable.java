/*
 * Builds rows for notes shown in the news feed and stores them in the news_notes table. make
 * flattens an API Note into ContentValues, keeping only the author's id rather than the author's
 * data, and insertIfMissing hands the row to the shared Tables helper keyed on _id.
 * clearByCategory deletes every row that carries a given category code.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.data.Tables;
import com.renmenix.findery.utils.ContentValuesBuilder;

public class NewsNotesTable {

    /**
     * Returns null for a null note; getCreatedAt() and getAuthor() must be non-null, or the
     * dereference throws. Neither category nor place_id is set here, so a caller that needs them
     * must add those keys before insertion.
     */
    public static ContentValues make(Note note) {
        ContentValues vals = null;
        if (note != null) {
            vals = new ContentValues();
            vals.put(Columns.ID, note.getId());
            vals.put(Columns.LINK, note.getLink());
            vals.put(Columns.TITLE, note.getTitle());
            vals.put(Columns.MESSAGE, note.getMessage());
            vals.put(Columns.VISIBILITY, note.getVisibility());
            ContentValuesBuilder.putImageUrl(vals, Columns.IMAGE_URL, note.getImage());
            // Index 0 is read as latitude and index 1 as longitude, so a non-null array needs at
            // least two entries. A null array leaves both keys out of the row.
            double[] coords = note.getCoordinates();
            if (coords != null) {
                vals.put(Columns.LATITUDE, coords[0]);
                vals.put(Columns.LONGITUDE, coords[1]);
            }
            // Stored as epoch milliseconds from Date.getTime().
            vals.put(Columns.CREATED_AT, note.getCreatedAt().getTime());
            vals.put(Columns.DISPLAY_ADDRESS, note.getDisplayAddress());
            ContentValuesBuilder.maybeAddCount(vals, Columns.FAVORITERS_COUNT, note.getFavoriters());
            ContentValuesBuilder.maybeAddCount(vals, Columns.COMMENTS_COUNT, note.getComments());
            vals.put(Columns.HAS_EXTERNAL_MEDIA, note.getHasExternalMedia());
            ContentValuesBuilder.maybeAddThumbnailUrl(vals, Columns.THUMBNAIL_URL, note.getThumbnailUrl());
            vals.put(Columns.AUTHOR_ID, note.getAuthor().getId());
        }
        return vals;
    }

    public static final String TABLE = "news_notes";

    public interface Columns {
        String ID = "_id";
        String LINK = "link";
        String TITLE = "title";
        String MESSAGE = "message";
        String VISIBILITY = "visibility";
        String IMAGE_URL = "image_url";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String CREATED_AT = "created_at";
        String DISPLAY_ADDRESS = "display_address";
        String FAVORITERS_COUNT = "favoriters_count";
        String COMMENTS_COUNT = "comments_count";
        String HAS_EXTERNAL_MEDIA = "has_external_media";
        String THUMBNAIL_URL = "thumbnail_url";
        String AUTHOR_ID = "author_id";
        String CATEGORY = "category";
        String PLACE_ID = "place_id";
    }

    public static long insertIfMissing(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertIfMissing(db, TABLE, vals, Columns.ID, false);
    }

    /**
     * Deletes all rows with the given category code, which is passed as a bound string argument.
     */
    public static void clearByCategory(SQLiteDatabase db, int category) {
        db.delete(TABLE, String.format("%s=?", Columns.CATEGORY),
                new String[] {Integer.toString(category)});
    }

}
