/*
 * Base for tables that hold a plain list of note ids; makeContentValues fills note_id through the
 * inherited helper.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;

public abstract class NotesSubsetTable extends SubsetTable {
    public interface Columns {
        String NOTE_ID = "note_id";
    }

    protected static ContentValues makeContentValues(long noteId) {
        return makeContentValues(Columns.NOTE_ID, noteId);
    }
}
