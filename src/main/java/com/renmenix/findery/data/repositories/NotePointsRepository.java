/*
 * Manages the note points table: clears it, adds rows that are not already present and queries it
 * with the caller's selection. Writes run in their own transaction, logging and rolling back on
 * failure.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.NotePointsTable;

import timber.log.Timber;

public class NotePointsRepository extends Repository {

    public NotePointsRepository(Context ctx, FinderyContract contract, OpenHelper helper) {
        super(ctx, contract, helper);
    }

    public void clear() {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Clearing sends no change notification, unlike insertMany.
            NotePointsTable.clear(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    public void insertMany(Iterable<ContentValues> notepoints) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // The whole iterable goes in one transaction, so a failure part way through leaves
            // none of it written.
            NotePointsTable.insertManyIfMissing(db, notepoints);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }

        // Called after endTransaction, so it runs whether the insert committed or rolled back.
        changed(contract().notePointsUri());
    }

    public Cursor lookup(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query q = new Query("notepoints", projection, selection, selectionArgs, sortOrder);
        return q.cursor(getReadableDatabase());
    }
}
