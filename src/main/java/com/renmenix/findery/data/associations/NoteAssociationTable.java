/*
 * Base for tables that link a note to one other record. makeContentValues writes the note id under
 * note_id, reused from the notes subset columns, and the other id under the given column.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;

abstract class NoteAssociationTable {
    protected interface Columns extends NotesSubsetTable.Columns {}

    protected static ContentValues makeContentValues(long noteId, String otherColumn, long otherId) {
        final ContentValues vals = new ContentValues();
        vals.put(Columns.NOTE_ID, noteId);
        vals.put(otherColumn, otherId);
        return vals;
    }
}
