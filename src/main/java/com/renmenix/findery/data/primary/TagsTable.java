/*
 * Maps Tag objects to rows of the tags table, inserts them, and looks up a tag's name by the API
 * id held in _id.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.Tag;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.Tables;

import java.util.List;

public class TagsTable {

    public static ContentValues make(Tag t) {
        if (t == null) {
            return null;
        }

        ContentValues vals = new ContentValues();
        vals.put(Columns.ID, t.getId());
        vals.put(Columns.NAME, t.getName());
        vals.put(Columns.LINK, t.getLink());

        return vals;
    }

    /**
     * A plain insert with no existence check; it returns the new row id, or -1 when SQLite reports
     * an error.
     */
    public static long insert(SQLiteDatabase db, ContentValues vals) {
        return db.insert(TABLE, null, vals);
    }

    /**
     * Returns an empty string when no row matches. When a row matches, its stored name is
     * returned, which is null if that row's name column is null.
     */
    public static String lookupNameForApiId(SQLiteDatabase db, long apiId) {
        String rv = "";
        Query q = new Query(TABLE, new String[] { Columns.NAME });
        q.filter(Columns.ID, apiId);
        ContentValues vals = q.one(db);

        if (vals != null) {
            rv = vals.getAsString(Columns.NAME);
        }

        return rv;
    }

    public static List<Long> insertManyIfMissing(SQLiteDatabase db,
                                                 Iterable<ContentValues> insert) {
        // Same pattern as the other tables, with _id as the key column passed to the Tables
        // helper.
        return Tables.insertManyIfMissing(db, TABLE, insert, Columns.ID);
    }

    public interface Columns {
        String ID      = "_id";
        String NAME    = "name";
        String LINK    = "link";
    }

    public static final String TABLE = "tags";

}
