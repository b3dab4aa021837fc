/*
 * Turns API Comment objects into rows of the comments table, each linked to a note by note_id, and
 * writes them through Tables helpers matched on _id, singly or in batches. The comment author's id
 * and username are copied into the row, so a comment row can name its author without reading the
 * authors table.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.Comment;
import com.renmenix.findery.data.Tables;

import java.util.List;

/**
 * The Table responsible for storing and organizing comments related to {@link NotesTable}.
 * Multiple Comments can be linked to one Note
 */
public class CommentsTable {

    /* Table name */
    public static final String TABLE = "comments";

    /* Column names */
    public interface Columns {
        public static final String ID = "_id";
        public static final String NOTE_ID = "note_id";
        public static final String COMMENT = "comment";
        public static final String CREATED_AT = "created_at";
        public static final String UPDATED_AT = "updated_at";
        public static final String FAVORITERS_COUNT = "favoriters_count";
        public static final String AUTHOR_ID = "author_id";
        public static final String AUTHOR_USERNAME = "author_username";
    }

    /**
     * note_id comes from the caller, not from the comment. A null comment gives null.
     */
    public static ContentValues make(Comment comment, long note_id) {
        if (comment == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(Columns.ID, comment.getId());
        values.put(Columns.COMMENT, comment.getComment());
        // Both timestamps and the author must be non-null, or make throws NullPointerException.
        values.put(Columns.CREATED_AT, comment.getCreatedAt().getTime());
        values.put(Columns.UPDATED_AT, comment.getUpdatedAt().getTime());
        values.put(Columns.FAVORITERS_COUNT, comment.getFavoritersCount());

        values.put(Columns.AUTHOR_ID, comment.getAuthor().getId());
        values.put(Columns.AUTHOR_USERNAME, comment.getAuthor().getUserName());
        values.put(Columns.NOTE_ID, note_id);

        return values;
    }

    /**
     * Matches on _id and passes false as the last argument, as the other tables here do.
     */
    public static long insertIfMissing(SQLiteDatabase db, ContentValues comment) {
        return Tables.insertIfMissing(db, TABLE, comment, Columns.ID, false);
    }

    /**
     * Also matches on _id, via Tables.insertOrUpdate.
     */
    public static long insertOrUpdate(SQLiteDatabase db, ContentValues comment) {
        return Tables.insertOrUpdate(db, TABLE, comment, Columns.ID);
    }

    /**
     * Batch form that matches each row on _id and returns one list of ids for the whole iterable.
     */
    public static List<Long> insertManyOrUpdate(SQLiteDatabase db, Iterable<ContentValues> insert) {
        return Tables.insertOrUpdateMany(db, TABLE, insert, Columns.ID);
    }

    public static int delete(SQLiteDatabase db, long comment_id) {
        return db.delete(TABLE, String.format("%s = $s", Columns.ID),
                new String[] {Long.toString(comment_id)});
    }

    public static int deleteNoteComments(SQLiteDatabase db, long note_id) {
        return db.delete(TABLE, String.format("%s = $s", Columns.NOTE_ID),
                new String[] {Long.toString(note_id)});
    }
}
