/*
 * Stores authentication tokens, each with an is_current flag. make builds a row marked current
 * from an Authentication, and insert writes it. markAllNonCurrent clears the flag on every row,
 * and delete removes the rows of one author.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.Authentication;
import com.renmenix.findery.data.Tables;

/**
 * The Table responsible for storing authentication data used to validate user requests. Each
 * entry is keyed by the author it belongs to.
 */

public class AuthenticationTable {

    public static final String TABLE = "authentications";

    public interface Columns {
        public static final String AUTHOR_ID = "author_id";
        public static final String IS_CURRENT = "is_current";
        public static final String TOKEN = "token";
    }

    public static void insert(SQLiteDatabase db, ContentValues values) {
        db.insert(TABLE, null, values);
    }

    /**
     * Sets only is_current and token. The auth argument must not be null.
     */
    public static ContentValues make(Authentication auth) {
        ContentValues values = new ContentValues();
        values.put(Columns.IS_CURRENT, true);
        values.put(Columns.TOKEN, auth.getToken());

        return values;
    }

    /**
     * A null where clause updates every row. Calling this before inserting a row from make()
     * leaves that row as the only current one.
     */
    public static void markAllNonCurrent(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(Columns.IS_CURRENT, 0);
        db.update(TABLE, values, null, null);
    }

    /**
     * Matches rows on author_id through Tables.delete.
     */
    public static void delete(SQLiteDatabase db, Long author_id) {
        Tables.delete(db, TABLE, Columns.AUTHOR_ID, author_id);
    }
}
