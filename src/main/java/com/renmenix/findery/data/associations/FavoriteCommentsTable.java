/*
 * Stores which comments each author marked as favorite, one row per author and comment. Rows can
 * be added, rewritten, removed for one author, or removed for a single pair.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class FavoriteCommentsTable extends CommentAssociationTable {
    public static final String TABLE = "assoc_author_favorite_comments";

    public interface Columns extends CommentAssociationTable.Columns{
        String AUTHOR_ID = "author_id";
    }

    /**
     * The comment helper takes the comment id first, so the arguments go in the reverse order of
     * this method's parameters.
     */
    public static void insert(SQLiteDatabase db, long authorId, long favoriteId) {
        db.insert(TABLE, null, makeContentValues(favoriteId, Columns.AUTHOR_ID, authorId));
    }

    /**
     * Matches the row on both author and comment, then writes back those same two values. An
     * update that finds no matching row changes nothing and inserts nothing.
     */
    public static void update(SQLiteDatabase db, long authorId, long CommentId) {
        db.update(TABLE, makeContentValues(CommentId, Columns.AUTHOR_ID, authorId),
                String.format("%s=? AND %s=?", Columns.AUTHOR_ID, Columns.COMMENT_ID),
                new String[] {Long.toString(authorId), Long.toString(CommentId)});
    }
    /**
     * Removes all favorite comments of one author.
     */
    public static void clearFavorites(SQLiteDatabase db, long authorId) {
        db.delete(TABLE, String.format("%s=?", Columns.AUTHOR_ID), new String[] { Long.toString(authorId)});
    }

    /**
     * Deletes one author–comment pair. The arguments follow the placeholder order, author then
     * comment.
     */
    public static void clearFavorite(SQLiteDatabase db, long authorId, long commentId) {
        db.delete(TABLE, String.format("%s=? AND %s=?", Columns.AUTHOR_ID, Columns.COMMENT_ID),
                new String[] { Long.toString(authorId), Long.toString(commentId) });
    }
}
