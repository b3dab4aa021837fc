/*
 * Maps Note objects to rows of the notes table and writes, updates and deletes those rows through
 * an SQLiteDatabase the caller supplies. make turns a Note into ContentValues keyed by the Columns
 * names. The insert and update methods pass such values to the shared Tables helpers, with the _id
 * column as the key. The other methods run SQL directly on one note, matched by _id, or on every
 * note of one author.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.data.Tables;
import com.renmenix.findery.utils.ContentValuesBuilder;

import java.util.List;

public class NotesTable {

    /**
     * Sets place_id on the row whose _id equals noteApiId, since _id holds the note's API id, as
     * make shows. If no row matches, nothing changes and nothing is reported, because the count of
     * updated rows is ignored.
     */
    public static void updatePlaceIdByApiId(SQLiteDatabase db, long noteApiId, long placeId) {
        ContentValues vals = new ContentValues();
        vals.put(Columns.PLACE_ID, placeId);

        String whereClause = String.format("%s=?", Columns.ID);
        String[] whereArgs = { Long.toString(noteApiId) };

        db.update(TABLE, vals, whereClause, whereArgs);
    }

    /**
     * Values for the visibility column; make copies the Note's visibility as given and does not
     * check it against these.
     */
    public static final String VISIBILITY_ANYONE = "public";
    public static final String VISIBILITY_RECIPIENTS = "recipients";
    public static final String VISIBILITY_ONLY_YOU = "self";

    /**
     * Returns null for a null note. getCreatedAt and getAuthor must be non-null, or this throws
     * NullPointerException.
     */
    public static ContentValues make(Note n) {
        if (n == null) {
            return null;
        }

        ContentValues vals = new ContentValues();
        vals.put(Columns.ID, n.getId());
        vals.put(Columns.LINK, n.getLink());
        vals.put(Columns.TITLE, n.getTitle());
        vals.put(Columns.MESSAGE, n.getMessage());
        vals.put(Columns.VISIBILITY, n.getVisibility());

        ContentValuesBuilder.putImageUrl(
                vals, Columns.IMAGE_URL, n.getImage());

        // Latitude is read from index 0 and longitude from index 1. When the array is null,
        // neither column is put into these values.
        double[] loc = n.getCoordinates();
        if (loc != null) {
            vals.put(Columns.LATITUDE, loc[0]);
            vals.put(Columns.LONGITUDE, loc[1]);
        }

        vals.put(Columns.CREATED_AT, n.getCreatedAt().getTime());
        vals.put(Columns.DISPLAY_ADDRESS, n.getDisplayAddress());

        ContentValuesBuilder.maybeAddCount(
                vals, Columns.FAVORITERS_COUNT, n.getFavoriters());
        ContentValuesBuilder.maybeAddCount(
                vals, Columns.COMMENTS_COUNT, n.getComments());

        // Only the author's id is stored, not the author record itself.
        vals.put(Columns.AUTHOR_ID, n.getAuthor().getId());
        vals.put(Columns.HAS_EXTERNAL_MEDIA, n.getHasExternalMedia());
        vals.put(Columns.CITY, n.getCity());
        vals.put(Columns.COUNTRY, n.getCountry());
        vals.put(Columns.LANG, n.getLang());
        vals.put(Columns.IMPLICIT_TITLE, n.getImplicitTitle());

        ContentValuesBuilder.maybeAddThumbnailUrl(
                vals, Columns.THUMBNAIL_URL, n.getThumbnailUrl());

        return vals;
    }

    /**
     * Passes _id as the key column, so a note is matched by its API id; the final false flag is
     * forwarded to Tables unchanged.
     */
    public static long insertIfMissing(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertIfMissing(db, TABLE, vals, Columns.ID, false);
    }

    public static long insertOrUpdate(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertOrUpdate(db, TABLE, vals, Columns.ID);
    }

    public static List<Long> insertManyIfMissing(SQLiteDatabase db,
                                                 Iterable<ContentValues> toInsert) {
        return Tables.insertManyIfMissing(db, TABLE, toInsert, Columns.ID);
    }

    public static List<Long> insertOrUpdateMany(SQLiteDatabase db,
                                                Iterable<ContentValues> notes) {
        return Tables.insertOrUpdateMany(db, TABLE, notes, Columns.ID);
    }

    public static boolean update(SQLiteDatabase db, long noteId, ContentValues vals) {
        return Tables.update(db, TABLE, vals, Columns.ID, noteId);
    }

    /**
     * Returns the number of rows removed, which is 0 when no note has this _id.
     */
    public static int delete(SQLiteDatabase db, long apiId) {
        return db.delete(TABLE, String.format("%s=?", Columns.ID), new String[] { Long.toString(apiId) });
    }

    /**
     * Removes every note whose author_id matches; the count of deleted rows is discarded.
     */
    public static void clearNotes(SQLiteDatabase db, long authorId) {
        String where = String.format("%s=?", Columns.AUTHOR_ID);
        String[] args = { Long.toString(authorId) };
        db.delete(TABLE, where, args);
    }

    /**
     * Adds one in SQL, so comments_count 3 becomes 4, while a NULL count stays NULL under SQL
     * arithmetic. noteId is appended before formatting; a long's digits contain no % sign, so
     * String.format still sees only the four %s placeholders.
     */
    public static void incCommentCount(SQLiteDatabase db, long noteId) {
        String format = "UPDATE %s SET %s = %s + 1 WHERE %s = " + noteId;
        String cmd = String.format(format, TABLE, Columns.COMMENTS_COUNT,
                Columns.COMMENTS_COUNT, Columns.ID);
        db.execSQL(cmd);
    }

    /**
     * Subtracts one the same way, so a count of 0 becomes -1.
     */
    public static void decCommentCount(SQLiteDatabase db, long noteId) {
        String format = "UPDATE %s SET %s = %s - 1 WHERE %s = " + noteId;
        String cmd = String.format(format, TABLE, Columns.COMMENTS_COUNT,
                Columns.COMMENTS_COUNT, Columns.ID);
        db.execSQL(cmd);
    }

    /**
     * Column names of the notes table, where _id holds the note's API id.
     */
    public interface Columns {
        String ID                  = "_id";
        String LINK                = "link";
        String TITLE               = "title";
        String MESSAGE             = "message";
        String VISIBILITY          = "visibility";
        String IMAGE_URL           = "image_url";
        String PLACE_ID            = "place_id";
        String LATITUDE            = "latitude";
        String LONGITUDE           = "longitude";
        String CREATED_AT          = "created_at";
        String DISPLAY_ADDRESS     = "display_address";
        String FAVORITERS_COUNT    = "favoriters_count";
        String COMMENTS_COUNT      = "comments_count";
        String AUTHOR_ID           = "author_id";
        String HAS_EXTERNAL_MEDIA  = "has_external_media";
        String CITY                = "city";
        String COUNTRY             = "country";
        String LANG                = "lang";
        String CONTENT_TYPE        = "content_type";
        String IMPLICIT_TITLE      = "implicit_title";
        String THUMBNAIL_URL       = "thumbnail_url";
    }

    public static final String TABLE = "notes";

}
