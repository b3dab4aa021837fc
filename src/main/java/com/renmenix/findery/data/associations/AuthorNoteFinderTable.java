/*
 * Links authors to notes in a two-column table. Deletion works at three levels: the whole table,
 * every row of one note, or a single author–note pair.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class AuthorNoteFinderTable {
    public static final String TABLE = "assoc_author_note_finder";
    public static final String COLUMN_NOTE_ID = "note_id";
    public static final String COLUMN_AUTHOR_ID = "author_id";

    public static void insert(SQLiteDatabase db, long authorId, long noteId) {
        final ContentValues vals = new ContentValues();
        vals.put(COLUMN_AUTHOR_ID, authorId);
        vals.put(COLUMN_NOTE_ID, noteId);
        db.insert(TABLE, null, vals);
    }

    /**
     * A null where clause makes delete remove every row in the table.
     */
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
    /**
     * Drops every author linked to the given note, leaving links to other notes alone.
     */
    public static void clear(SQLiteDatabase db, long noteId) {
        db.delete(TABLE, String.format("%s=?", COLUMN_NOTE_ID), new String[] { Long.toString(noteId)});
    }

    /**
     * Arguments fill the placeholders in order, author then note. So (3, 8) removes only the row
     * linking author 3 to note 8, and other authors stay linked to note 8.
     */
    public static void clearFinderForNote(SQLiteDatabase db, long authorId, long noteId) {
        db.delete(TABLE, String.format("%s=? AND %s=?", COLUMN_AUTHOR_ID, COLUMN_NOTE_ID), new String[] { Long.toString(authorId), Long.toString(noteId)});
    }

}
