/*
 * Stores bare map points, each an id with a latitude and longitude, in the notepoints table. make
 * builds a row from an API NotePoint. Rows are written either in bulk through the Tables helper
 * keyed on _id or one at a time with a direct insert, and clear empties the whole table.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.NotePoint;
import com.renmenix.findery.data.Tables;

import java.util.List;

public class NotePointsTable {

    public static ContentValues make(NotePoint notePoint) {
        ContentValues vals = null;
        if(notePoint != null) {
            vals = new ContentValues();
            vals.put(Columns.ID, notePoint.getId());
            vals.put(Columns.LATITUDE, notePoint.getLatitude());
            vals.put(Columns.LONGITUDE, notePoint.getLongitude());
        }
        return vals;
    }

    public static final String TABLE = "notepoints";

    public interface Columns {
        String ID = "_id";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }

    /**
     * A null where clause makes SQLiteDatabase.delete remove every row in the table.
     */
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }

    /**
     * Returns the list produced by the shared Tables helper for the given rows, using _id as the
     * key.
     */
    public static List<Long> insertManyIfMissing(SQLiteDatabase db,
                                                   Iterable<ContentValues> notePoints) {
        return Tables.insertManyIfMissing(db, TABLE, notePoints, Columns.ID);
    }

    /**
     * Calls SQLiteDatabase.insert directly, without the Tables helpers; it returns the new row id,
     * or -1 on error.
     */
    public static long insert(SQLiteDatabase db, ContentValues notePoint) {
        return db.insert(TABLE, null, notePoint);
    }

}
