package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.UserNotemapsRelationshipsTable;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.NotemapsTable;

import timber.log.Timber;

/**
 * User-specific notemaps data access.
 */
public class UserNotemapsRepository extends NotemapsRepository {

    public UserNotemapsRepository(Context ctx, FinderyContract contract, OpenHelper helper) {
        super(ctx, contract, helper);
    }

    /**
     * Queries following relationships.
     *
     * @param notemapApiId  the notemap id
     * @return  the query result
     */
    public Cursor lookupRelationships(long notemapApiId, Iterable<String> projection, String selection, String[] selectionArgs,
                                      String sortOrder) {

        // The caller's selection is combined with a filter on notemap_id, so rows for other
        // notemaps are never returned.
        Query q = new Query("user_notemaps_relationships", projection, selection, selectionArgs, sortOrder);
        q.filter("notemap_id", notemapApiId);
        return q.cursor(getReadableDatabase());
    }

    /**
     * Inserts or updates the following states at once.
     *
     * @param relationships ContentValues containing relationship information to sync with.
     */

    public void updateCurrentRelationshipsUser(ContentValues relationships, long notemapApiId) {
        // All writes run in one transaction; the change notification fires only after the
        // transaction is marked successful, so a failed insert rolls back and sends nothing.
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {

                UserNotemapsRelationshipsTable.insertOrUpdate(db, relationships);

            db.setTransactionSuccessful();
            changed(contract().userNotemapsRelationshipUri(notemapApiId));
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers cannot tell a failed sync from a
            // successful one.
            Timber.e("Exception during transaction: " + e);
            return;
        } finally {
            db.endTransaction();
        }
    }

    /*
     * Inserts or updates the following state for the given user.
     */
    public void updateFollowingStateUser(boolean isFollowing, long notemapApiId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
                UserNotemapsRelationshipsTable.insertOrUpdate(db, notemapApiId, isFollowing);

            db.setTransactionSuccessful();
            changed(contract().userNotemapsRelationshipUri(notemapApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction: " + e);
            return;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets notemap cover image if there isn't one already.
     *
     * @param notemapId  the notemap id
     * @param url  the cover image url
     */
    public void maybeUpdateCoverImage(long notemapId, String url) {
        SQLiteDatabase db = getWritableDatabase();

        // The check and the write are not in one transaction, so two concurrent callers could both
        // see no cover image.
        if (!NotemapsTable.hasCoverImage(db, notemapId)) {
            NotemapsTable.updateCoverImage(db, notemapId, url);
            // Observers are notified only when a cover image was actually written.
            changed(contract().notemapUri(notemapId));
        }
    }

    /**
     * Removes all notemaps relationships.
     */
    public void clearRelationships() {
        // No change notification is sent here, so observers of relationship URIs are not told the
        // rows were cleared.
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            UserNotemapsRelationshipsTable.clear(db);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
            return;
        } finally {
            db.endTransaction();
        }
    }
}
