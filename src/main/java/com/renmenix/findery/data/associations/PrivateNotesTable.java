/*
 * Records private notes together with a type code that separates personal, sent and received
 * notes, so each kind can be stored and cleared on its own.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class PrivateNotesTable extends NotesSubsetTable {
    public static final String TABLE = "private_notes_table";
    /**
     * These are the codes stored in private_type, and clear(db, int) matches rows on them.
     */
    public static final int PRIVATE_TYPE_PERSONAL = 1;
    public static final int PRIVATE_TYPE_SENT = 2;
    public static final int PRIVATE_TYPE_RECEIVED = 3;

    public interface Columns extends NotesSubsetTable.Columns {
        String PRIVATE_TYPE = "private_type";
    }

    /**
     * Writes note_id and private_type by hand, because the single-id helper cannot carry the type.
     */
    public static void insert(SQLiteDatabase db, long noteId, int privateType) {
        final ContentValues vals = new ContentValues();
        vals.put(Columns.NOTE_ID, noteId);
        vals.put(Columns.PRIVATE_TYPE, privateType);
        db.insert(TABLE, null, vals);
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
    /**
     * Removes only rows of the given type. For example, PRIVATE_TYPE_SENT (2) deletes sent entries
     * and keeps personal and received ones.
     */
    public static void clear(SQLiteDatabase db, int privateType) {
        db.delete(TABLE, String.format("%s=?", Columns.PRIVATE_TYPE), new String[] { Integer.toString(privateType)});
    }
}
