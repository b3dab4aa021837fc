/*
 * Records whether the logged-in user follows each notemap, one row per notemap_id. Rows are
 * written through Tables.insertOrUpdate with notemap_id as the match column, either from an API
 * reference via make or from an id and flag directly. clear empties the table.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.CurrentUserNotemapsDataReference;
import com.renmenix.findery.data.Tables;

/**
 * A unique-entry subset of the {@link com.renmenix.findery.data.primary.NotemapsTable} Table that
 * tracks Notemap relationships to the currently logged-in user.
 */
public class UserNotemapsRelationshipsTable {

    /* Table Name */
    public static final String TABLE = "user_notemaps_relationships";

    /* Column names specific to this table */
    public interface Columns {
        public static final String NOTEMAP_ID = "notemap_id";
        public static final String IS_FOLLOWING = "is_following";
    }

    /**
     * Returns null for a null reference, otherwise a two-column row with the follow flag stored as
     * 1 or 0.
     */
    public static ContentValues make(long notemap_id, CurrentUserNotemapsDataReference dataReference) {
        if (dataReference == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(Columns.NOTEMAP_ID, notemap_id);
        values.put(Columns.IS_FOLLOWING, dataReference.isFollowing());
        return values;
    }

    /**
     * Builds the same two-column row that make produces, for callers that already hold the id and
     * flag.
     */
    public static void insertOrUpdate(SQLiteDatabase db, long id, boolean following) {
        ContentValues values = new ContentValues();
        values.put(Columns.NOTEMAP_ID, id);
        values.put(Columns.IS_FOLLOWING, following);

        insertOrUpdate(db, values);
    }

    public static void insertOrUpdate(SQLiteDatabase db, ContentValues values) {
        Tables.insertOrUpdate(db, TABLE, values, Columns.NOTEMAP_ID);
    }

    /**
     * A null where clause deletes every row.
     */
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
