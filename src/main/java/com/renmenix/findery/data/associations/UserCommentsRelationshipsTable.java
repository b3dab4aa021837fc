/*
 * Keeps the logged-in user's can-favorite and favorited flags per comment in a table keyed by
 * comment_id. make converts an API reference into a full row for insert. updateFavoriteState
 * changes only is_favorited through update, which matches rows by comment_id.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.CurrentUserCommentsDataReference;
import com.renmenix.findery.data.Tables;

/**
 * A unique-entry subset of the {@link com.renmenix.findery.data.primary.CommentsTable} Table that
 * tracks Comment relationships to the currently logged-in user.
 */
public class UserCommentsRelationshipsTable {

    /* Table Name */
    public static final String TABLE = "user_comments_relationships";

    /* Column names specific to this table */
    public interface Columns {
        public static final String COMMENT_ID = "comment_id";
        public static final String CAN_FAVORITE = "can_favorite";
        public static final String IS_FAVORITED = "is_favorited";
    }

    /**
     * Returns null when the reference is null. Otherwise all three Columns are filled, and the
     * booleans are stored as 1 or 0.
     */
    public static ContentValues make(long comment_id, CurrentUserCommentsDataReference dataReference) {
        if (dataReference == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(Columns.COMMENT_ID, comment_id);
        values.put(Columns.CAN_FAVORITE, dataReference.canFavorite());
        values.put(Columns.IS_FAVORITED, dataReference.isFavorited());
        return values;
    }

    public static long insert(SQLiteDatabase db, ContentValues values) {
        return db.insert(TABLE, null, values);
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has this comment_id, so callers
     * can tell whether an insert is still needed.
     */
    public static int update(SQLiteDatabase db, long comment_id, ContentValues values) {
        return db.update(TABLE, values, String.format("%s=?", Columns.COMMENT_ID),
                new String[] {Long.toString(comment_id)});
    }

    /**
     * Drops the row count from update, so a comment with no stored row stays unrecorded.
     */
    public static void updateFavoriteState(SQLiteDatabase db, long commentId, boolean isFavorited) {
        ContentValues values = new ContentValues();
        values.put(Columns.IS_FAVORITED, isFavorited);
        update(db, commentId, values);
    }

    /**
     * Uses comment_id for both column arguments of Tables.lookupIdForApiId.
     */
    public static long lookupIdForApiId(SQLiteDatabase db, long apiId) {
        return Tables.lookupIdForApiId(db, apiId, TABLE, Columns.COMMENT_ID, Columns.COMMENT_ID);
    }

}
