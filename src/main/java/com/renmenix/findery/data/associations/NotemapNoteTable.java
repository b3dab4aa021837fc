/*
 * Stores the many-to-many link between notemaps and notes. The two bulk methods loop over insert,
 * attaching many notes to one notemap or one note to many notemaps, and delete drops a single
 * pair.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class NotemapNoteTable extends NotemapAssociationTable {
    public static final String TABLE = "assoc_notemap_note";

    public interface Columns extends NotemapAssociationTable.Columns, NoteAssociationTable.Columns {
    }

    public static void insert(SQLiteDatabase db, long notemapId, long noteId) {
        db.insert(TABLE, null, makeContentValues(notemapId, Columns.NOTE_ID, noteId));
    }

    /**
     * Inserts one row per id in iteration order. Repeated ids are inserted again each time, and an
     * empty Iterable inserts nothing.
     */
    public static void associateNotemapWithNotes(SQLiteDatabase db, long noteMapDbId,
                                                 Iterable<Long> noteDbIds) {
        // Each Long is unboxed, so a null element throws NullPointerException partway through,
        // after earlier rows are already inserted.
        for (long noteDbId : noteDbIds) {
            insert(db, noteMapDbId, noteDbId);
        }
    }

    /**
     * The same loop with the roles swapped: the fixed note id is paired with each notemap id.
     */
    public static void associateNoteWithNotemaps(SQLiteDatabase db, long noteDbId,
                                                 Iterable<Long> notemapDbIds) {
        for (long noteMapDbId : notemapDbIds) {
            insert(db, noteMapDbId, noteDbId);
        }
    }

    /**
     * The placeholder order is note then notemap, so the arguments are passed in that order even
     * though the parameters list the notemap first.
     */
    public static void delete(SQLiteDatabase db, long notemapDbId, long noteDbId) {
        db.delete(TABLE, "note_id = ? AND notemap_id = ?", new String[] {
                Long.toString(noteDbId),
                Long.toString(notemapDbId)
        });
    }
}
