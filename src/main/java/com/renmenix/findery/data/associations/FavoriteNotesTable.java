/*
 * Stores which notes each author marked as favorite, one row per author and note. Rows can be
 * added, rewritten, removed for one author, or removed for a single pair.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class FavoriteNotesTable extends NoteAssociationTable {
    public static final String TABLE = "assoc_author_favorites";

    public interface Columns extends NoteAssociationTable.Columns {
        String AUTHOR_ID = "author_id";
    }

    public static void insert(SQLiteDatabase db,
                               long authorId, long favoriteId) {
        // The note helper takes the note id first, so the arguments go in the reverse order of
        // this method's parameters.
        db.insert(TABLE, null, makeContentValues(favoriteId, Columns.AUTHOR_ID, authorId));
    }

    /**
     * Matches the row on both author and note, then writes back those same two values. An update
     * that finds no matching row changes nothing and inserts nothing.
     */
    public static void update(SQLiteDatabase db, long authorId, long noteId) {
        db.update(TABLE, makeContentValues(noteId, Columns.AUTHOR_ID, authorId),
                String.format("%s=? AND %s=?", Columns.AUTHOR_ID, Columns.NOTE_ID),
                new String[] {Long.toString(authorId), Long.toString(noteId)});
    }
    /**
     * Removes all favorite notes of one author.
     */
    public static void clearFavorites(SQLiteDatabase db, long authorId) {
        db.delete(TABLE, String.format("%s=?", Columns.AUTHOR_ID), new String[] { Long.toString(authorId)});
    }

    /**
     * Deletes one author–note pair. The arguments follow the placeholder order, author then note.
     */
    public static void clearFavorite(SQLiteDatabase db, long authorId, long noteId) {
        db.delete(TABLE, String.format("%s=? AND %s=?", Columns.AUTHOR_ID, Columns.NOTE_ID),
                new String[] { Long.toString(authorId), Long.toString(noteId) });
    }

}
