/*
 * Stores news notifications in the notifications table, one row per news item, and can empty the
 * whole table.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.data.Tables;

public class NotificationsTable {

    public static long insert(SQLiteDatabase db, long newsItemId,
                              long actorId, String text, long apiId,
                              String newsType) {
        ContentValues vals = new ContentValues();
        vals.put(Columns.NEWS_ITEM_ID, newsItemId);
        vals.put(Columns.ACTOR_ID, actorId);
        vals.put(Columns.TEXT, text);
        vals.put(Columns.API_ID, apiId);
        vals.put(Columns.NEWS_TYPE, newsType);
        // Keyed on news_item_id rather than api_id, so the Tables helper matches rows by the news
        // item; the returned long comes from that helper.
        return Tables.insertOrUpdate(db, TABLE, vals, Columns.NEWS_ITEM_ID);
    }

    public static void clear(SQLiteDatabase db) {
        // A null where clause deletes every row in the table.
        db.delete(TABLE, null, null);
    }

    public interface Columns {
        String ACTOR_ID     = "actor_id";
        String API_ID       = "api_id";
        String NEWS_ITEM_ID = "news_item_id";
        String NEWS_TYPE    = "news_type";
        String TEXT         = "text";
    }

    public static final String TABLE = "notifications";

}
