/*
 * Reads single news note rows together with the columns of their author.
 */
package com.renmenix.findery.data.repositories;

import android.content.Context;
import android.database.Cursor;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;

public class NewsNotesRepository extends Repository {
    public NewsNotesRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    public Cursor lookup(long noteId, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query = notesQuery(projection, selection, selectionArgs, sortOrder);
        // The table name qualifies _id because authors, joined in notesQuery, also has an _id; the
        // limit returns at most one row.
        query.filter("news_notes", "_id", noteId);
        query.limit(1);

        return query.cursor(getReadableDatabase());
    }

    protected Query notesQuery(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query = new Query("news_notes", projection, selection, selectionArgs, sortOrder);
        // An inner join, so a note whose author_id has no authors row never appears; protected so
        // subclasses can build on this base query.
        query.innerJoinToThis("author_id", "authors", "_id");
        return query;
    }
}
