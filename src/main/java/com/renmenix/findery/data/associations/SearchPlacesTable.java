/*
 * Holds a list of place ids, inserted one at a time and emptied all at once by clear.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class SearchPlacesTable extends PlacesSubsetTable {
    public static final String TABLE = "assoc_search_places";

    public static void insert(SQLiteDatabase db, long placeId) {
        db.insert(TABLE, null, makeContentValues(placeId));
    }
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
