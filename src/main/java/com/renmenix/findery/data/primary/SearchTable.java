/*
 * Records a search entry, made of a type and a count, in the search table.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class SearchTable {

    /**
     * Each call adds a new row, as no existing row is checked; the row id or -1 that insert
     * returns is discarded.
     */
    public static void insert(SQLiteDatabase db, int type, int count) {
        ContentValues vals = new ContentValues();
        vals.put(Columns.TYPE, type);
        vals.put(Columns.COUNT, count);
        db.insert(TABLE, null, vals);
    }

    public interface Columns {
        String TYPE  = "type";
        String COUNT = "count";
    }

    public static final String TABLE = "search";

}
