/*
 * Stores notification settings in the settings table, one row per author, identified by author_id.
 * make copies the email and phone flags from a Settings object into ContentValues. insertOrUpdate
 * first checks with a Query whether the author already has a row, then either updates that row or
 * inserts a new one.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.Settings;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.Tables;

import org.json.JSONException;

public class SettingsTable {

    /**
     * Returns null for a null settings object. author_id is not set here, and insertOrUpdate adds
     * it only when inserting. bump_into_notes_by_people_follow is not filled by this method.
     */
    public static ContentValues make(Settings s) throws JSONException {
        if (s == null) {
            return null;
        }

        ContentValues cv = new ContentValues();
        cv.put(Columns.EMAIL_LEAVES, s.getEmailLeaves());
        cv.put(Columns.EMAIL_MENTIONS, s.getEmailMentions());
        cv.put(Columns.EMAIL_COMMENTS, s.getEmailComments());
        cv.put(Columns.EMAIL_FOLLOWS, s.getEmailFollows());
        cv.put(Columns.EMAIL_FAVORITES, s.getEmailFavorites());
        cv.put(Columns.PHONE_LEAVES, s.getPhoneLeaves());
        cv.put(Columns.PHONE_MENTIONS, s.getPhoneMentions());
        cv.put(Columns.PHONE_COMMENTS, s.getPhoneComments());
        cv.put(Columns.PHONE_FOLLOWS, s.getPhoneFollows());
        cv.put(Columns.PHONE_FAVORITES, s.getPhoneFavorites());

        return cv;
    }

    public static void insert(SQLiteDatabase db, ContentValues val) {
        db.insert(TABLE, null, val);
    }

    public static void update(SQLiteDatabase db, ContentValues vals, long apiId) {
        String whereClause = String.format("%s=?", Columns.AUTHOR_ID);
        String[] whereArgs = { Long.toString(apiId) };
        db.update(TABLE, vals, whereClause, whereArgs);
    }

    /**
     * Chooses between update and insert by running exists first, so the result depends on the
     * table's state between these two statements. On the insert path author_id is put into the
     * caller's vals, which therefore still carries it afterwards. The update path leaves vals
     * unchanged and matches the row by author_id instead.
     */
    public static void insertOrUpdate(SQLiteDatabase db, ContentValues vals, long apiId) {
        if (exists(db, apiId)) {
            update(db, vals, apiId);
        } else {
            vals.put(Columns.AUTHOR_ID, apiId);
            insert(db, vals);
        }
    }

    /**
     * Selects only the author_id column, filtered to authorId, and reports whether the Query found
     * results.
     */
    private static boolean exists(SQLiteDatabase db, long authorId) {
        Query q = new Query(TABLE, new String[] { Columns.AUTHOR_ID });
        q.filter(Columns.AUTHOR_ID, authorId);
        return q.hasResults(db);
    }

    /**
     * apiId is a boxed Long here, unlike in the other methods, and is passed to Tables.delete as
     * the author_id to match.
     */
    public static void delete(SQLiteDatabase db, Long apiId) {
        Tables.delete(db, TABLE, Columns.AUTHOR_ID, apiId);
    }

    public interface Columns {
        String AUTHOR_ID = "author_id";

        String EMAIL_LEAVES   = "email_leaves";
        String EMAIL_MENTIONS = "email_mentions";
        String EMAIL_COMMENTS = "email_comments";
        String EMAIL_FOLLOWS  = "email_follows";
        String EMAIL_FAVORITES = "email_favorites";

        String PHONE_LEAVES   = "phone_leaves";
        String PHONE_MENTIONS = "phone_mentions";
        String PHONE_COMMENTS = "phone_comments";
        String PHONE_FOLLOWS  = "phone_follows";
        String PHONE_FAVORITES = "phone_favorites";

        String BUMP_INTO_NOTES_BY_PEOPLE_FOLLOW="bump_into_notes_by_people_follow";
    }

    public static final String TABLE = "settings";

}
