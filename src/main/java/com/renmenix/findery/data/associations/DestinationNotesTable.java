/*
 * Records which notes belong to which destination, one row per pair. It can empty the whole table
 * or drop only the rows of one destination.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class DestinationNotesTable extends NotesSubsetTable {
    public static final String TABLE = "assoc_destination_notes";

    public interface Columns extends NotesSubsetTable.Columns {
        String DESTINATION_ID = "destination_id";
        String ID = "_id";
    }

    /**
     * Builds the row by hand rather than through the single-id helper, because it needs both
     * note_id and destination_id.
     */
    public static void insert(SQLiteDatabase db, long destinationId, long noteId) {
        final ContentValues vals = new ContentValues();
        vals.put(Columns.NOTE_ID, noteId);
        vals.put(Columns.DESTINATION_ID, destinationId);
        db.insert(TABLE, null, vals);
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }

    /**
     * Removes every note linked to the given destination and leaves other destinations untouched.
     */
    public static void clear(SQLiteDatabase db, long destinationId) {
        db.delete(TABLE, String.format("%s=?", Columns.DESTINATION_ID), new String[] { Long.toString(destinationId)});

    }
}
