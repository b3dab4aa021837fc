/*
 * Writes and clears rows of the notifications table and reads them back joined to their actor's
 * author row. Each write runs in its own transaction and passes notificationsUri to changed() once
 * marked successful. Any exception is logged and swallowed, which rolls the write back.
 */
package com.renmenix.findery.data.repositories;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.NotificationsTable;

import timber.log.Timber;

public class NotificationsRepository extends Repository {
    public NotificationsRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    /**
     * The log line records newsItemId, actorId and text; apiId and itemType are stored but not
     * logged.
     */
    public void insert(long newsItemId, long actorId, String text, long apiId, String itemType) {
        Timber.d(String.format("storing notification (newsItemId=%s; actorId=%s; text=%s)", newsItemId, actorId, text));

        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            NotificationsTable.insert(database, newsItemId, actorId, text, apiId, itemType);

            database.setTransactionSuccessful();
            changed(contract().notificationsUri());
        } catch (Exception exception) {
            Timber.e("Exception during transaction", exception);
        } finally {
            database.endTransaction();
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void clear() {
        Timber.d("clearing all notification");

        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            NotificationsTable.clear(database);

            database.setTransactionSuccessful();
            changed(contract().notificationsUri());
        } catch (Exception exception) {
            Timber.e("Exception during transaction", exception);
        } finally {
            database.endTransaction();
        }
    }

    public Cursor lookup(Iterable<String> projection) {
        Query q = new Query("notifications", projection);

        // Uses an outer join from actor_id to authors._id, so notifications are not dropped for
        // lack of a matching author row.
        q.outerJoinToThis("actor_id", "authors", "_id");

        return q.cursor(getReadableDatabase());
    }
}
