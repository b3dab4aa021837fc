/*
 * Associates notes with tags, one row per note and tag. Tags are added singly, and all tags of one
 * note can be deleted together.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class NoteTagTable extends NoteAssociationTable {
    public static final String TABLE = "assoc_note_tag";

    public interface Columns extends NoteAssociationTable.Columns {
        String TAG_ID = "tag_id";
    }

    public static void insert(SQLiteDatabase db, long noteId, long tagId) {
        db.insert(TABLE, null, makeContentValues(noteId, Columns.TAG_ID, tagId));
    }
    /**
     * Deletes by note only, so every tag of that note is removed at once.
     */
    public static void clear(SQLiteDatabase db, long noteId) {
        db.delete(TABLE, String.format("%s=?", Columns.NOTE_ID), new String[] { Long.toString(noteId)});
    }
}
