/*
 * Stores the current user's relationship to comments in user_comments_relationships, including a
 * favorited flag, and reads it back by comment api id. updateCurrentRelationshipsUser runs its own
 * transaction and upserts a row. updateFavoriteRelationshipsUser instead writes inside a
 * transaction that the caller supplies. Both notify observers at the comment's relationship URI.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.UserCommentsRelationshipsTable;
import com.renmenix.findery.data.helpers.OpenHelper;

import timber.log.Timber;

public class UserCommentsRepository extends CommentsRepository {

    public UserCommentsRepository(Context ctx,
                                  FinderyContract contract,
                                  OpenHelper helper) {
        super(ctx, contract, helper);
    }

    /**
     * Updates the current user's relationships to the given comment
     */
    public void updateCurrentRelationshipsUser(ContentValues relationships,
                                               long CommentApiId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A result of -1 means no row exists yet, and the values are then inserted as given.
            // CommentApiId is not added to them here; it is used only for the lookup and the
            // notification URI.
            long commentDbId = UserCommentsRelationshipsTable.lookupIdForApiId(db, CommentApiId);
            if (commentDbId == -1L) {
                UserCommentsRelationshipsTable.insert(db, relationships);
            } else {
                UserCommentsRelationshipsTable.update(db, commentDbId, relationships);
            }
            db.setTransactionSuccessful();
            changed(contract().userCommentsRelationshipsUri(CommentApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction: " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Opens no transaction: it writes through the caller's DatabaseTransaction, so commit and
     * rollback are up to the caller, and exceptions reach it unhandled. With no existing row it
     * inserts one holding only comment_id and is_favorited; otherwise it sets just the favorite
     * flag on the found row.
     */
    public void updateFavoriteRelationshipsUser(DatabaseTransaction transaction,
                                                boolean isFavorited,
                                                long commentApiId) {
        SQLiteDatabase db = transaction.getWritableDatabase();
        long dbId = UserCommentsRelationshipsTable.lookupIdForApiId(db, commentApiId);
        if (dbId != -1L) {
            UserCommentsRelationshipsTable.updateFavoriteState(db, dbId, isFavorited);
        } else {
            ContentValues vals = new ContentValues();
            vals.put("comment_id", commentApiId);
            vals.put("is_favorited", isFavorited);
            UserCommentsRelationshipsTable.insert(db, vals);
        }
        changed(contract().userCommentsRelationshipsUri(commentApiId));
    }

    /**
     * Looks up the relationships to the given comment for the current user
     * @param projection the projection
     * @param selection the selection
     * @param selectionArgs the selection args
     * @param sortOrder the sort order
     * @return the selected columns
     */
    public Cursor lookupRelationships(long commentApiId,
                                      Iterable<String> projection,
                                      String selection,
                                      String[] selectionArgs,
                                      String sortOrder) {
        Query q = new Query("user_comments_relationships",
                projection, selection, selectionArgs, sortOrder);
        // Keeps only the relationship rows whose comment_id equals commentApiId, together with the
        // caller's selection.
        q.filter("comment_id", commentApiId);
        return q.cursor(getReadableDatabase());
    }

}
