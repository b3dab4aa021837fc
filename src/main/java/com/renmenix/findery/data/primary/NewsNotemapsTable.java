/*
 * Builds rows for notemaps that appear in the news feed and stores them in their own news_notemaps
 * table, separate from the main notemaps table. make turns an API Notemap into ContentValues,
 * insertIfMissing hands the row to the shared Tables helper keyed on _id, and clearByCategory
 * removes rows by the category column.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Optional;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.data.Tables;
import com.renmenix.findery.utils.ContentValuesBuilder;

import java.util.Date;

public class NewsNotemapsTable {

    /**
     * Returns null for a null notemap. getCreatedAt() and getAuthor() must be non-null, or the
     * dereference throws. Dates are stored as epoch milliseconds from Date.getTime(). make never
     * sets the category column, so a row matches clearByCategory only if the caller adds that key
     * before inserting.
     */
    public static ContentValues make(Notemap notemap) {
        ContentValues vals = null;
        if(notemap != null) {
            vals = new ContentValues();
            vals.put(Columns.ID, notemap.getId());
            vals.put(Columns.NAME, notemap.getName());
            vals.put(Columns.LINK, notemap.getLink());
            vals.put(Columns.DESCRIPTION, notemap.getDescription());
            vals.put(Columns.CREATED_AT, notemap.getCreatedAt().getTime());
            Optional<Date> maybeDate = notemap.getLastNoteAddedAt();
            // An absent Optional gives a null Long, so last_note_added_at is still put, holding an
            // explicit SQL NULL rather than being left out of the row.
            Long ts = maybeDate.isPresent() ? maybeDate.get().getTime() : null;
            vals.put(Columns.LAST_NOTE_ADDED_AT, ts);
            ContentValuesBuilder.maybeAddCount(vals, Columns.NOTE_COUNT, notemap.getNotes());
            ContentValuesBuilder.maybeAddCoverImage(vals, Columns.COVER_IMAGE_URL, notemap.getCoverImageUrl());
            vals.put(Columns.AUTHOR_ID, notemap.getAuthor().getId());
        }
        return vals;
    }

    public static final String TABLE = "news_notemaps";

    public interface Columns {
        String ID = "_id";
        String NAME = "name";
        String LINK = "link";
        String DESCRIPTION = "description";
        String CREATED_AT = "created_at";
        String LAST_NOTE_ADDED_AT = "last_note_added_at";
        String NOTE_COUNT = "note_count";
        String AUTHOR_ID = "author_id";
        String COVER_IMAGE_URL = "cover_image_url";
        String CATEGORY = "category";
    }

    public static long insertIfMissing(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertIfMissing(db, TABLE, vals, Columns.ID, false);
    }

    /**
     * Deletes every row whose category equals the given code; the value is bound as a string
     * argument rather than formatted into the SQL.
     */
    public static void clearByCategory(SQLiteDatabase db, int category) {
        db.delete(TABLE, String.format("%s=?", Columns.CATEGORY),
                new String[] {Integer.toString(category)});
    }

}
