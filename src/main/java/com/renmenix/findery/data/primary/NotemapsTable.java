/*
 * Stores full notemap records in the notemaps table and gives targeted reads and writes on them.
 * make flattens an API Notemap into ContentValues, with only the author's id kept. The insert and
 * update methods hand rows to the shared Tables helpers keyed on _id, and that column holds the
 * API id taken from getId(). hasCoverImage and updateCoverImage read and set the single
 * cover_image_url column for one notemap, and clearByAuthor removes every notemap by a given
 * author.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.Tables;
import com.renmenix.findery.utils.ContentValuesBuilder;

import java.util.Date;
import java.util.List;

public class NotemapsTable {

    /**
     * Returns null for a null notemap; getCreatedAt() and getAuthor() must be non-null.
     * last_note_added_at is put as an explicit NULL when the Optional is absent. content_type is
     * not set here, so it stays whatever the caller or the table gives it.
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
            Long ts = maybeDate.isPresent() ? maybeDate.get().getTime() : null;
            vals.put(Columns.LAST_NOTE_ADDED_AT, ts);
            ContentValuesBuilder.maybeAddCount(vals, Columns.NOTE_COUNT, notemap.getNotes());
            ContentValuesBuilder.maybeAddCoverImage(vals, Columns.COVER_IMAGE_URL, notemap.getCoverImageUrl());
            vals.put(Columns.AUTHOR_ID, notemap.getAuthor().getId());
        }
        return vals;
    }

    public static final String TABLE = "notemaps";

    public interface Columns {
        String ID = "_id";
        String CONTENT_TYPE = "content_type";
        String NAME = "name";
        String LINK = "link";
        String DESCRIPTION = "description";
        String CREATED_AT = "created_at";
        String LAST_NOTE_ADDED_AT = "last_note_added_at";
        String NOTE_COUNT = "note_count";
        String AUTHOR_ID = "author_id";
        String COVER_IMAGE_URL = "cover_image_url";
    }

    public static long insertIfMissing(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertIfMissing(db, TABLE, vals, Columns.ID, false);
    }

    /**
     * Bulk form of insertIfMissing: each row goes to the Tables helper keyed on _id, and the
     * helper's list of results is returned.
     */
    public static List<Long> insertManyIfMissing(SQLiteDatabase db,
                                                   Iterable<ContentValues> notemaps) {
        return Tables.insertManyIfMissing(db, TABLE, notemaps, Columns.ID);
    }

    public static List<Long> insertOrUpdateMany(SQLiteDatabase db,
                                                   Iterable<ContentValues> notemaps) {
        return Tables.insertOrUpdateMany(db, TABLE, notemaps, Columns.ID);
    }

    public static long insertOrUpdate(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertOrUpdate(db, TABLE, vals, Columns.ID);
    }

    /**
     * Passes notemapId to the Tables helper as the _id value that picks the row to change.
     */
    public static void update(SQLiteDatabase db, long notemapId, ContentValues vals) {
        Tables.update(db, TABLE, vals, Columns.ID, notemapId);
    }

    /**
     * Reads only cover_image_url for the row whose _id equals id. It returns true only for a
     * non-empty string, because TextUtils.isEmpty treats both null and "" as empty, so a stored
     * NULL or an empty value gives false.
     */
    public static boolean hasCoverImage(SQLiteDatabase db, long id) {
        boolean rv = false;
        Query q = new Query(TABLE, new String[]{Columns.COVER_IMAGE_URL});
        q.filter(Columns.ID, id);
        String url = q.oneAsString(db, Columns.COVER_IMAGE_URL);
        if(!TextUtils.isEmpty(url)) {
            rv = true;
        }
        return rv;
    }

    /**
     * Returns true when at least one row was changed. An id with no matching row gives 0 from
     * SQLiteDatabase.update and so false, without inserting anything.
     */
    public static boolean updateCoverImage(SQLiteDatabase db, long dbId, String url) {
        ContentValues vals = new ContentValues();
        vals.put(Columns.COVER_IMAGE_URL, url);
        return db.update(TABLE, vals, String.format("%s=?", Columns.ID),
                new String[] {Long.toString(dbId)}) > 0;
    }

    public static int delete(SQLiteDatabase db, long apiId) {
        return db.delete(TABLE, Columns.ID + " = $s", new String[]{Long.toString(apiId)});
    }

    /**
     * Deletes every notemap whose author_id equals authorId, which is bound as a string argument.
     */
    public static void clearByAuthor(SQLiteDatabase db, long authorId) {
        db.delete(TABLE, String.format("%s=?", Columns.AUTHOR_ID),
                new String[] {Long.toString(authorId)});
    }

}
