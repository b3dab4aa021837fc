/*
 * Records which notemaps belong to which destination, one row per pair. It can empty the whole
 * table or drop only the rows of one destination.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class DestinationNotemapsTable extends NotemapsSubsetTable {
    public static final String TABLE = "assoc_destination_notemaps";

    public interface Columns extends NotemapsSubsetTable.Columns {
        String DESTINATION_ID = "destination_id";
        String ID = "_id";
    }

    /**
     * Builds the row by hand rather than through the single-id helper, because it needs both
     * notemap_id and destination_id.
     */
    public static void insert(SQLiteDatabase db, long destinationId, long notemapId) {
        final ContentValues vals = new ContentValues();
        vals.put(Columns.NOTEMAP_ID, notemapId);
        vals.put(Columns.DESTINATION_ID, destinationId);
        db.insert(TABLE, null, vals);
    }
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }

    /**
     * Removes every notemap linked to the given destination and leaves other destinations
     * untouched.
     */
    public static void clear(SQLiteDatabase db, long destinationId) {
        db.delete(TABLE, String.format("%s=?", Columns.DESTINATION_ID), new String[] { Long.toString(destinationId)});

    }
}
