/*
 * Holds a list of author ids, inserted one at a time and emptied all at once by clear.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class SearchAuthorsTable extends AuthorsSubsetTable {
    public static final String TABLE = "assoc_search_authors";

    public static void insert(SQLiteDatabase db, long authorId) {
        db.insert(TABLE, null, makeContentValues(authorId));
    }
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
