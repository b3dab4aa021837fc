/*
 * Reads single news notemap rows together with the columns of their author.
 */
package com.renmenix.findery.data.repositories;

import android.content.Context;
import android.database.Cursor;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;

public class NewsNotemapsRepository extends Repository {
    public NewsNotemapsRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    public Cursor lookup(long notemapId, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query = notemapsQuery(projection, selection, selectionArgs, sortOrder);
        // The table name qualifies _id because authors, joined in notemapsQuery, has an _id too;
        // the limit returns at most one row.
        query.filter("news_notemaps", "_id", notemapId);
        query.limit(1);

        return query.cursor(getReadableDatabase());
    }

    protected Query notemapsQuery(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query = new Query("news_notemaps", projection, selection, selectionArgs, sortOrder);
        // An inner join, so a notemap whose author_id has no authors row is left out of every
        // result; protected so subclasses can reuse this base query.
        query.innerJoinToThis("author_id", "authors", "_id");
        return query;
    }
}
