/*
 * Holds the logged-in user's per-note flags (can comment, can favorite, favorited, found,
 * unfound), keyed by note_id. Full rows come from make and go in through insert. The favorite and
 * found setters write only their own columns through update, which matches rows by note_id.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.CurrentUserNotesDataReference;
import com.renmenix.findery.data.Tables;

/**
 * A unique-entry subset of the {@link com.renmenix.findery.data.primary.NotesTable} Table that
 * tracks Note relationships to the currently logged-in user.
 */
public class UserNotesRelationshipsTable {

    /* Table Name */
    public static final String TABLE = "user_notes_relationships";

    /* Column names specific to this table */
    public interface Columns {
        public static final String NOTE_ID = "note_id";
        public static final String CAN_COMMENT = "can_comment";
        public static final String CAN_FAVORITE = "can_favorite";
        public static final String IS_FAVORITED = "is_favorited";
        public static final String IS_FOUND = "is_found";
        public static final String IS_UNFOUND = "is_unfound";
    }

    /**
     * Returns the new row ID, or -1 when the insert fails.
     */
    public static long insert(SQLiteDatabase db, ContentValues values) {
        return db.insert(TABLE, null, values);
    }

    /**
     * Binds the note id as text to note_id=? and returns the changed-row count, which is 0 when no
     * row matches. The setters below drop that count.
     */
    public static int update(SQLiteDatabase db, long note_id, ContentValues values) {
        return db.update(TABLE, values, String.format("%s=?", Columns.NOTE_ID),
                new String[] {Long.toString(note_id)});
    }

    /**
     * Returns null for a null reference so callers can skip it. The booleans end up as 1 or 0 in
     * SQLite.
     */
    public static ContentValues make(long note_id, CurrentUserNotesDataReference dataReference){
        if (dataReference == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(Columns.NOTE_ID, note_id);
        values.put(Columns.CAN_COMMENT, dataReference.canComment());
        values.put(Columns.CAN_FAVORITE, dataReference.canFavorite());
        values.put(Columns.IS_FAVORITED, dataReference.isFavorited());
        values.put(Columns.IS_FOUND, dataReference.isFound());
        values.put(Columns.IS_UNFOUND, dataReference.isUnfound());
        return values;
    }

    public static void updateFavoriteState(SQLiteDatabase db, long noteId, boolean isFavorited) {
        ContentValues values = new ContentValues();
        values.put(Columns.IS_FAVORITED, isFavorited);
        update(db, noteId, values);
    }

    /**
     * Keeps is_found and is_unfound opposite. With true the row gets is_found=1 and is_unfound=0,
     * and with false it gets the reverse, so this method never leaves both set.
     */
    public static void updateFoundState(SQLiteDatabase db, long noteId, boolean isFound) {
        ContentValues values = new ContentValues();
        values.put(Columns.IS_FOUND, isFound);
        values.put(Columns.IS_UNFOUND, !isFound);
        update(db, noteId, values);
    }

    /**
     * Uses note_id for both column arguments of Tables.lookupIdForApiId.
     */
    public static long lookupIdForApiId(SQLiteDatabase db, long apiId) {
        return Tables.lookupIdForApiId(db, apiId, TABLE, Columns.NOTE_ID, Columns.NOTE_ID);
    }

    /**
     * Deletes every row, because a null where clause matches all of them.
     */
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }

}
