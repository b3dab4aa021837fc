/*
 * Looks up rows of the search table whose type column equals the given int, combined with the
 * caller's projection, selection and sort order, and returns them as a cursor from the readable
 * database.
 */
package com.renmenix.findery.data.repositories;

import android.content.Context;
import android.database.Cursor;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;

/**
 * Repository for the search database model
 */
public class SearchRepository extends Repository {

    public SearchRepository(Context ctx,
                            FinderyContract contract,
                            OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    public Cursor lookup(int type,
                         Iterable<String> projection,
                         String selection,
                         String[] selectionArgs,
                         String sortOrder) {
        Query q = new Query("search", projection,
                selection, selectionArgs, sortOrder);
        // This filter is added on top of the caller's selection, so a row must match both.
        q.filter("type", type);
        return q.cursor(getReadableDatabase());
    }
}
