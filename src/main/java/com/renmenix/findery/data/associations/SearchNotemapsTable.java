/*
 * Holds a list of notemap ids, inserted one at a time and emptied all at once by clear.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class SearchNotemapsTable extends NotemapsSubsetTable {
    public static final String TABLE = "assoc_search_notemaps";

    public static void insert(SQLiteDatabase db, long notemapId) {
        db.insert(TABLE, null, makeContentValues(notemapId));
    }
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
