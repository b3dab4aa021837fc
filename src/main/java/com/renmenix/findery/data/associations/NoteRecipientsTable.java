/*
 * Lists the recipients of each note as note–recipient rows. Recipients are added one at a time,
 * and a note's whole recipient list can be cleared.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class NoteRecipientsTable extends NoteAssociationTable {
    public static final String TABLE = "assoc_note_recipients";

    public interface Columns extends NoteAssociationTable.Columns {
        String RECIPIENT_ID = "recipient_id";
    }

    public static void insert(SQLiteDatabase db,
                              long noteId, long recipientId) {
        db.insert(TABLE, null, makeContentValues(noteId, Columns.RECIPIENT_ID, recipientId));
    }

    /**
     * Removes every recipient row of the note, whichever recipients they name.
     */
    public static void clearRecipients(SQLiteDatabase db, long noteId) {
        db.delete(TABLE, String.format("%s=?", Columns.NOTE_ID), new String[] { Long.toString(noteId)});
    }
}
