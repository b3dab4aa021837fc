/*
 * Maps Place objects to rows of the places table and inserts them only through the Tables
 * insert-if-missing helpers. Rows are matched on the _id column, which holds the place's API id.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.data.Tables;

import java.util.List;

public class PlacesTable {

    /**
     * Returns null for a null place. Unlike NotesTable.make, the location is read without a null
     * check, so getLocation must return at least two values, latitude first and longitude second,
     * or this throws.
     */
    public static ContentValues make(Place p) {
        if (p == null) {
            return null;
        }

        ContentValues vals = new ContentValues();
        double[] loc = p.getLocation();

        vals.put(Columns.ID, p.getId());
        vals.put(Columns.NAME, p.getName());
        vals.put(Columns.LINK, p.getLink());
        vals.put(Columns.ADDRESS, p.getAddress());
        vals.put(Columns.LATITUDE, loc[0]);
        vals.put(Columns.LONGITUDE, loc[1]);
        vals.put(Columns.NEIGHBORHOOD, p.getNeighborhood());
        vals.put(Columns.CITY, p.getCity());

        return vals;
    }

    /**
     * Delegates to Tables with _id as the key and false as the final flag, the same call
     * NotesTable uses.
     */
    public static long insertIfMissing(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertIfMissing(db, TABLE, vals, Columns.ID, false);
    }

    public static List<Long> insertManyIfMissing(SQLiteDatabase db,
                                                 Iterable<ContentValues> toInsert) {
        return Tables.insertManyIfMissing(db, TABLE, toInsert, Columns.ID);
    }

    public interface Columns {
        String ID           = "_id";
        String NAME         = "name";
        String LINK         = "link";
        String ADDRESS      = "address";
        String LATITUDE     = "latitude";
        String LONGITUDE    = "longitude";
        String NEIGHBORHOOD = "neighborhood";
        String CITY         = "city";
    }

    public static final String TABLE = "places";

}
