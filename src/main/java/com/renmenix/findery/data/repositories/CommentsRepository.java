/*
 * Stores and queries note comments in the local SQLite database and notifies observers of a note's
 * comment and preview URIs when they change. Single-comment writes open their own transaction and
 * save the author row before the comment. They log and swallow any exception and end the
 * transaction in finally, so a failure before setTransactionSuccessful rolls back. Batch and
 * favorite writes instead run inside a caller-supplied DatabaseTransaction and report changed URIs
 * through it. Reads build a Query on the comments table, usually left-joined to authors on
 * author_id, and return its cursor from the readable database.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Function;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.FavoriteCommentsTable;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.CommentsTable;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CommentsRepository extends PrimaryRepository {

    public CommentsRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    public void insertSingle(final long noteApiId, ContentValues author, ContentValues comment) {
        SQLiteDatabase db = getWritableDatabase();
        Timber.d("inserting single comment");

        db.beginTransaction();
        try {
            // The author is added only if absent, while the comment is inserted or overwritten, so
            // re-sending an edited comment updates it without touching an existing author row.
            AuthorsTable.insertIfMissing(db, author);
            CommentsTable.insertOrUpdate(db, comment);
            db.setTransactionSuccessful();

            // Both the full list and the preview are notified, since either may show this comment;
            // these calls run before endTransaction commits.
            changed(contract().noteCommentsUri(noteApiId));
            changed(contract().noteCommentsPreviewUri(noteApiId));

        } catch (Exception e) {
            // Failures are only logged and the caller gets no signal; if the throw came before
            // setTransactionSuccessful, endTransaction rolls the writes back.
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    public void delete(final long noteId, long commentId) {
        SQLiteDatabase db = getWritableDatabase();
        Timber.d("deleting single comment");

        db.beginTransaction();
        try {
            CommentsTable.delete(db, commentId);

            // Here the notifications come before setTransactionSuccessful, so a throw from them
            // also rolls the delete back.
            changed(contract().noteCommentsUri(noteId));
            changed(contract().noteCommentsPreviewUri(noteId));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    public Cursor lookupNoteComments(long noteApiId,
                                        Iterable<String> projection,
                                        String selection,
                                        String[] selectionArgs,
                                        String sortOrder) {

        // Returns every comment of the note with its author columns; the caller's selection,
        // arguments and sort order go into the same Query.
        Query q = buildQuery(noteApiId, projection, selection, selectionArgs, sortOrder);
        return q.cursor(getReadableDatabase());
    }

    public Cursor lookupCommentAuthor(final long commentApiId,
                                         Iterable<String> projection,
                                         String selection,
                                         String[] selectionArgs,
                                         String sortOrder) {

        return lookup(projection, selection, selectionArgs, sortOrder, new Function<Query, Query>() {
            @Override
            public Query apply(Query q) {
                // -1 means no comment is chosen: the query is then a plain, unjoined read of
                // comments with only the caller's selection applied.
                if (-1 != commentApiId) {
                    q.leftJoinToThis("author_id", "authors", "_id");
                    // The table is named because, after the join, both comments and authors have
                    // an _id column.
                    q.filter("comments", "_id", commentApiId);
                    q.limit(1);
                }
                return q;
            }
        });
    }

    public Cursor lookupNoteCommentsPreview(long noteApiId,
                                        Iterable<String> projection,
                                        String selection,
                                        String[] selectionArgs,
                                        String sortOrder) {

        Query q = buildQuery(noteApiId, projection, selection, selectionArgs, sortOrder);
        // Newest first and capped at two rows, so the preview holds the note's two latest
        // comments, or fewer if it has fewer.
        q.orderDescending("created_at");
        q.limit(2);
        return q.cursor(getReadableDatabase());
    }

    private Query buildQuery(long noteApiId, Iterable<String> projection,
                 String selection, String[] selectionArgs, String sortOrder) {
        Query q = new Query("comments", projection, selection, selectionArgs, sortOrder);
        q.leftJoinToThis("author_id", "authors", "_id");
        q.filter("note_id", noteApiId);
        return q;
    }

    public Cursor lookup(long apiId,
                         Iterable<String> projection,
                         String selection,
                         String[] selectionArgs,
                         String sortOrder) {

        // Fetches at most one comment by its _id, without the author join.
        Query q = new Query("comments", projection, selection, selectionArgs, sortOrder);
        q.filter("_id", apiId);
        q.limit(1);
        return q.cursor(getReadableDatabase());
    }

    private Cursor lookup(Iterable<String> projection,
                          String selection,
                          String[] selectionArgs,
                          String sortOrder,
                          Function<Query, Query> extend) {

        Query q = new Query("comments", projection, selection, selectionArgs, sortOrder);
        // A null extend yields the bare comments query.
        if (null != extend) {
            q = extend.apply(q);
        }
        return q.cursor(getReadableDatabase());
    }

    public void insertManyForNote(DatabaseTransaction transaction, long noteId, List<ContentValues> comments, Map<Long, ContentValues> authorsByCommentApiId) {
        // Writes inside the caller's transaction, so nothing commits or rolls back here; comments
        // are stored before authors, and both note URIs are handed to the transaction.
        CommentsTable.insertManyOrUpdate(transaction.getWritableDatabase(), comments);
        insertAuthors(transaction.getWritableDatabase(), authorsByCommentApiId);
        transaction.changed(contract().noteCommentsUri(noteId), contract().noteCommentsPreviewUri(noteId));
    }

    public void clearCommentsForNote(long noteApiId) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes directly, with no transaction of its own and no change notification for the
        // note's URIs.
        CommentsTable.deleteNoteComments(db, noteApiId);
    }

    public void insertFavoriteComment(DatabaseTransaction transaction, long authorApiId, long commentApiId) {
        FavoriteCommentsTable.insert(transaction.getWritableDatabase(), authorApiId, commentApiId);
        // Both favorite methods notify the general comments URI rather than a single note's URIs.
        transaction.changed(contract().commentsUri());
    }

    public void deleteFavoriteComment(DatabaseTransaction transaction, long authorId, long commentId) {
        FavoriteCommentsTable.clearFavorite(transaction.getWritableDatabase(), authorId, commentId);
        transaction.changed(contract().commentsUri());
    }
}
