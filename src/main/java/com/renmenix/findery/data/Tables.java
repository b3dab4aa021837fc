/*
 * Static helpers that write rows through SQLiteDatabase. They cover insert-if-absent,
 * insert-or-update keyed by an id column, batch versions that return results in input order, and
 * single-column update and delete. They also build the "?" placeholder lists used by Query's IN
 * filters. The single-row insert-or-update helpers return the id held in the caller's
 * ContentValues, so those values must contain idField.
 */
package com.renmenix.findery.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tables {

    public static long insertIfMissing(SQLiteDatabase db, String table, ContentValues vals, String idField, boolean returnStateOnly) {

        // With CONFLICT_IGNORE the insert returns the new rowid, or -1 when a constraint conflict
        // skipped the row; returnStateOnly passes that through.
        if (returnStateOnly) {
            return db.insertWithOnConflict(table, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.insertWithOnConflict(table, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
        // Returns the caller's id whether or not a row was actually inserted.
        return vals.getAsLong(idField);
    }
    public static List<Long> insertManyIfMissing(SQLiteDatabase db, String table, Iterable<ContentValues> insert, String idField) {
        List<Long> apiIds = Lists.newArrayList();

        for (ContentValues vals : insert) {
            apiIds.add(insertIfMissing(db, table, vals, idField, false));
        }

        return apiIds;
    }

    public static List<Long> insertOrUpdateMany (SQLiteDatabase db, String table, Iterable<ContentValues> insert, String idField) {
        List<Long> returnInsertedIds = Lists.newArrayList();

        for (ContentValues vals : insert) {
            long id = insertOrUpdate(db, table, vals, idField);
            returnInsertedIds.add(id);
        }

        return returnInsertedIds;
    }

    public static long insertOrUpdate(SQLiteDatabase db, String table, ContentValues vals, String idField) {

        // A result of -1 means the insert was skipped, so the existing row is updated instead. For
        // example, vals {id=7, name=x} with row 7 present leads to "UPDATE ... WHERE id=?" bound
        // to "7".
        long insertIt = db.insertWithOnConflict(table, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
        if (insertIt == -1) {
            db.update(table, vals, idField + "=?", new String[]{Long.toString(vals.getAsLong(idField))});
        }
        return vals.getAsLong(idField);
    }

    public static boolean update(SQLiteDatabase db, String table, ContentValues vals, String col, long val) {
        // True when at least one row matched and was updated.
        return db.update(table, vals, String.format("%s=?", col), new String[]{Long.toString(val)}) > 0;
    }

    public static String makeManyPlaceholders(int numPlaceholders) {
        String placeholder = "?";
        // makeManyPlaceholders(3) gives "?,?,?", and 0 gives an empty string.
        return TextUtils.join(",", Collections.nCopies(numPlaceholders, placeholder));
    }

    @Deprecated
    public static long lookupIdForApiId(SQLiteDatabase db, long apiId, String tableName, String columnApiId, String columnLocalId) {
        // Stays -1 when no row carries the given API id.
        long currentId = -1;

        Query q = new Query(tableName, new String[]{columnLocalId});
        q.filter(columnApiId, apiId);
        ContentValues vals = q.one(db);
        if (vals != null) {
            currentId = vals.getAsLong(columnLocalId);
        }

        return currentId;
    }

    public static Map<Long, Long> insertMany(SQLiteDatabase db, String table, String apiIdField, Iterable<ContentValues> insert) {
        Map<Long, Long> returnInsertedIds = Maps.newHashMap();

        for (ContentValues vals : insert) {
            // Plain insert; the map records API id to new rowid, and the insert returns -1 on
            // failure. A repeated API id overwrites the earlier entry.
            long id = db.insert(table, null, vals);
            returnInsertedIds.put(vals.getAsLong(apiIdField), id);
        }

        return returnInsertedIds;
    }

    public static void delete(SQLiteDatabase db, String table, String etCol, long etVal) {
        // Deletes every row whose etCol equals etVal.
        db.delete(table, String.format("%s=?", etCol), new String[]{Long.toString(etVal)});
    }

}
