/*
 * Saves and reads destination rows keyed by destination_id. Each write opens a transaction,
 * inserts or overwrites rows, notifies each destination's URI, and logs and swallows failures so
 * they roll back without reaching the caller.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.DestinationsTable;

import java.util.List;

import timber.log.Timber;

public class DestinationsRepository extends Repository {

    public DestinationsRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    public void insertMany(List<ContentValues> destinations) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (ContentValues cv : destinations) {
                // getAsLong returns a boxed Long, so an entry lacking destination_id throws on
                // unboxing; the catch then skips setTransactionSuccessful and the whole batch
                // rolls back.
                long id = cv.getAsLong("destination_id");
                DestinationsTable.insertOrUpdate(db, cv);
                // One notification per row, so a batch of n destinations sends n change calls, all
                // before the commit.
                changed(contract().destinationUri(id));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    public void insertDestination(ContentValues destination) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Read before the insert, so a missing destination_id fails before any row is written.
            long id = destination.getAsLong("destination_id");
            DestinationsTable.insertOrUpdate(db, destination);
            changed(contract().destinationUri(id));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    public Cursor lookup(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query q = new Query("destinations", projection, selection, selectionArgs, sortOrder);
        return q.cursor(getReadableDatabase());
    }

    public Cursor lookup(long id, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query q = new Query("destinations", projection, selection, selectionArgs, sortOrder);
        // Filters on destination_id, not _id, and returns at most one row.
        q.filter("destination_id", id);
        q.limit(1);
        return q.cursor(getReadableDatabase());
    }

    public void clear() {
        // Clears without a transaction or any change notification.
        DestinationsTable.clear(getWritableDatabase());
    }
}
