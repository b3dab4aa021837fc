/*
 * Holds a list of note ids, inserted one at a time and emptied all at once by clear.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class SearchNotesTable extends NotesSubsetTable {
    public static final String TABLE = "assoc_search_notes";
    public static void insert(SQLiteDatabase db, long noteId) {
        db.insert(TABLE, null, makeContentValues(noteId));
    }
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }


}
