/*
 * Stores external media rows attached to notes and reads them back by note. Writes add a row only
 * when it is absent, notify the owning note's media URI, and run in their own transaction, whose
 * failures are logged and rolled back.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.ExternalMediaTable;

import java.util.List;

import timber.log.Timber;

public class ExternalMediaRepository extends Repository {

    public ExternalMediaRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    public Cursor lookupExternalMediaForNote(long noteApiId,
                                             Iterable<String> projection,
                                             String selection,
                                             String[] selectionArgs,
                                             String sortOrder) {

        Query q = new Query("external_media", projection, selection, selectionArgs, sortOrder);
        q.filter("note_id", noteApiId);
        // The limit means a note yields at most one media row, even if several are stored for it.
        q.limit(1);
        return q.cursor(getReadableDatabase());
    }

    public void insertAllMedia(List<ContentValues> media) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (ContentValues cv : media) {
                // A row without note_id throws on unboxing, which aborts and rolls back the entire
                // list.
                long noteId = cv.getAsLong("note_id");
                // An existing row is left as it is, yet the note's URI is notified either way.
                ExternalMediaTable.insertIfMissing(db, cv);
                changed(contract().externalMediaUri(noteId));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    public void insertMedia(ContentValues media) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        try {
            // Same rules as insertAllMedia, applied to one row.
            long noteId = media.getAsLong("note_id");
            ExternalMediaTable.insertIfMissing(db, media);
            changed(contract().externalMediaUri(noteId));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }
}
