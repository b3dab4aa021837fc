/*
 * Stores per-author flags for the logged-in user (blocked, blocking, current user, followed,
 * following) in one SQLite table keyed by author_id. make turns an API reference into a full row
 * for insert. update rewrites columns of the row whose author_id matches. The two state setters
 * build one-column ContentValues and route them through update. No method here creates a missing
 * row, so the setters only change authors that were already inserted.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.CurrentUserAuthorsDataReference;
import com.renmenix.findery.data.Tables;

/**
 * A unique-entry subset of the {@link com.renmenix.findery.data.primary.AuthorsTable} Table that
 * tracks Author relationships to the currently logged-in user.
 */
public class UserAuthorsRelationshipsTable {

    /* Table name */
    public static final String TABLE = "user_authors_relationships";

    /**
     * A subset of {@link com.renmenix.findery.data.primary.AuthorsTable} that pertains to the
     * Current User (i.e. author_id)
     */
    public interface Columns {
        /* Column names */
        public static final String AUTHOR_ID = "author_id";
        public static final String IS_BLOCKED = "is_blocked";
        public static final String IS_BLOCKING = "is_blocking";
        public static final String IS_CURRENT_USER = "is_current_user";
        public static final String IS_FOLLOWED = "is_followed";
        public static final String IS_FOLLOWING = "is_following";
    }

    /**
     * Returns the new row ID, or -1 when the insert fails, as SQLiteDatabase.insert does.
     */
    public static long insert(SQLiteDatabase db, ContentValues values) {
        return db.insert(TABLE, null, values);
    }

    /**
     * Builds the clause author_id=? and binds the id as text, so author 42 gives args {"42"}.
     * Columns absent from values keep their stored values, and a missing row makes this a silent
     * no-op.
     */
    public static void update(SQLiteDatabase db, long author_id, ContentValues values) {
        db.update(TABLE, values, String.format("%s=?", Columns.AUTHOR_ID),
                new String[] { Long.toString(author_id) });
    }

    /**
     * Returns null for a null reference so callers can skip the row. Boolean flags are stored by
     * SQLite as 1 or 0.
     */
    public static ContentValues make(long author_id, CurrentUserAuthorsDataReference dataReference) {
        if (dataReference == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(Columns.AUTHOR_ID, author_id);
        values.put(Columns.IS_BLOCKED, dataReference.isBlocked());
        values.put(Columns.IS_BLOCKING, dataReference.isBlocking());
        values.put(Columns.IS_CURRENT_USER, dataReference.isCurrentUser());
        values.put(Columns.IS_FOLLOWING, dataReference.isFollowing());
        values.put(Columns.IS_FOLLOWED, dataReference.isFollowed());
        return values;
    }

    public static void updateFollowingState(SQLiteDatabase db, long author_id, boolean state) {
        ContentValues values = new ContentValues();
        values.put(Columns.IS_FOLLOWING, state);

        update(db, author_id, values);
    }

    public static void updateBlockingState(SQLiteDatabase db, long author_id, boolean state) {
        ContentValues values = new ContentValues();
        values.put(Columns.IS_BLOCKING, state);

        update(db, author_id, values);
    }

    /**
     * Passes author_id for both column arguments of Tables.lookupIdForApiId.
     */
    public static long lookupIdForApiId(SQLiteDatabase db, long apiId) {
        return Tables.lookupIdForApiId(db, apiId, TABLE, Columns.AUTHOR_ID, Columns.AUTHOR_ID);
    }

}
