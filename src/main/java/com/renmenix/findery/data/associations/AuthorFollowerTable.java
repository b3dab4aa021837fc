/*
 * Stores follower links between authors, one row per pair. author_id holds the author and
 * follower_id holds the follower. The static methods insert one link, or delete links by either
 * side or by both sides.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class AuthorFollowerTable extends AuthorAssociationTable {
    public static final String TABLE = "assoc_author_followers";

    public static void insert(SQLiteDatabase db,
                              long authorId, long followerId) {
        db.insert(TABLE, null, makeContentValues(authorId, Columns.FOLLOWER_ID, followerId));
    }
    /**
     * Deletes every row whose author_id is this author, which removes all of that author's
     * followers.
     */
    public static void clearFollowers(SQLiteDatabase db, long authorId) {
        db.delete(TABLE, String.format("%s=?", Columns.AUTHOR_ID), new String[] { Long.toString(authorId)});

    }
    /**
     * Deletes every row whose follower_id is this author, so afterwards the author follows no one.
     */
    public static void clearFollowing(SQLiteDatabase db, long authorId) {
        db.delete(TABLE, String.format("%s=?", Columns.FOLLOWER_ID), new String[] { Long.toString(authorId)});
    }

    /**
     * The first argument fills follower_id and the second fills author_id. So
     * clearAuthorFollowing(db, 5, 9) removes only the row saying author 5 follows author 9.
     */
    public static void clearAuthorFollowing(SQLiteDatabase db, long authorId, long followedId) {
        db.delete(TABLE, String.format("%s=? AND %s=?", Columns.FOLLOWER_ID, Columns.AUTHOR_ID),
                new String[] {Long.toString(authorId), Long.toString(followedId)});
    }
    public interface Columns extends AuthorAssociationTable.Columns {
        String FOLLOWER_ID = "follower_id";
    }
}
