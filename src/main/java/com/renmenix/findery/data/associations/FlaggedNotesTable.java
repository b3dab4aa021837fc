/*
 * Keeps a list of flagged note ids. A single id can be added or removed, or the whole list
 * emptied.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class FlaggedNotesTable extends NotesSubsetTable {
    public static final String TABLE = "assoc_flagged_notes";

    /**
     * The row holds only note_id, built by the inherited single-id helper.
     */
    public static void insert(SQLiteDatabase db, long noteId) {
        db.insert(TABLE, null, makeContentValues(noteId));
    }

    public static void delete(SQLiteDatabase db, long id) {
        db.delete(TABLE, "note_id = $s", new String[] {Long.toString(id)});
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
