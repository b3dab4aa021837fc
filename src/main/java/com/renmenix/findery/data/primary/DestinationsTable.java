/*
 * Stores destinations, each a named area bounded by south-west and north-east corner coordinates,
 * together with an image and its size. make flattens a Destinations object into a row. Every
 * insert helper matches rows on destination_id, which holds the server id, rather than on _id,
 * which make never sets.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.Destinations;
import com.renmenix.findery.data.Tables;

import java.util.List;

public class DestinationsTable {

    /* Table name */
    public static final String TABLE = "destinations";

    public interface Columns {
        public static final String ID = "_id";
        public static final String DESTINATION_ID = "destination_id";
        public static final String NAME = "name";
        public static final String SW_LATITUDE = "sw_latitude";
        public static final String SW_LONGITUDE = "sw_longitude";
        public static final String NE_LATITUDE = "ne_latitude";
        public static final String NE_LONGITUDE = "ne_longitude";
        public static final String IMAGE = "image";
        public static final String IMAGE_HEIGHT = "image_height";
        public static final String IMAGE_WIDTH = "image_width";
    }

    /**
     * Returns null for null input so callers can skip it.
     */
    public static ContentValues make(Destinations destinations) {
        if (destinations == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        // The server id goes to destination_id, and _id is not set here.
        values.put(Columns.DESTINATION_ID, destinations.getId());
        values.put(Columns.NAME, destinations.getName());

        // Each coordinate array is read as [latitude, longitude] and must hold at least two
        // values. A null array leaves both of its columns out of the row, so an update keeps their
        // stored values.
        double[] swCoords = destinations.getSwCoordinates();
        if (swCoords != null) {
           values.put(Columns.SW_LATITUDE, swCoords[0]);
            values.put(Columns.SW_LONGITUDE, swCoords[1]);
        }
        double[] neCoords = destinations.getNeCoordinates();
        if (neCoords != null) {
            values.put(Columns.NE_LATITUDE, neCoords[0]);
            values.put(Columns.NE_LONGITUDE, neCoords[1]);
        }

        // The image fields are put unconditionally, whatever the coordinates held.
        values.put(Columns.IMAGE, destinations.getImage());
        values.put(Columns.IMAGE_HEIGHT, destinations.getImageHeight());
        values.put(Columns.IMAGE_WIDTH, destinations.getImageWidth());

        return values;
    }

    /**
     * All four insert helpers pass destination_id as the match column.
     */
    public static long insertIfMissing(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertIfMissing(db, TABLE, vals, Columns.DESTINATION_ID, false);
    }

    public static long insertOrUpdate(SQLiteDatabase db, ContentValues values) {
        return Tables.insertOrUpdate(db, TABLE, values, Columns.DESTINATION_ID);
    }

    public static List<Long> insertManyIfMissing(SQLiteDatabase db,
                                                 Iterable<ContentValues> toInsert) {
        return Tables.insertManyIfMissing(db, TABLE, toInsert, Columns.DESTINATION_ID);
    }

    /**
     * Batch form that returns the ids Tables.insertOrUpdateMany reports for the whole iterable.
     */
    public static List<Long> insertManyOrUpdate(SQLiteDatabase db,
                                                Iterable<ContentValues> toInsert) {
        return Tables.insertOrUpdateMany(db, TABLE, toInsert, Columns.DESTINATION_ID);
    }

    /**
     * Empties the table, because a null where clause matches every row.
     */
    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
