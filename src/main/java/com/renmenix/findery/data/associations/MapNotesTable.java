/*
 * Holds a list of note ids. A single id can be inserted or removed, or the whole table emptied by
 * clear.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class MapNotesTable extends NotesSubsetTable {
    public static final String TABLE = "assoc_map_notes";

    public static void insert(SQLiteDatabase db, long noteId) {
        db.insert(TABLE, null, makeContentValues(noteId));
    }

    public static void delete(SQLiteDatabase db, long noteId) {
        db.delete(TABLE, "note_id = $s", new String[] { Long.toString(noteId)});
    }
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
