/*
 * Reads and writes place rows in the app's SQLite database. Lookups build a Query on the places
 * table, narrow it by joining notes or the author-place association table, and return a cursor
 * from the readable database. Writers open one transaction on the writable database, insert any
 * places not yet stored, link them to notes or to an author, and then notify content observers
 * through the contract's URIs. If a writer throws inside its transaction, the exception is logged
 * and the transaction ends without being marked successful, so nothing from that call is kept and
 * the caller is not told.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.FollowedPlacesTable;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.PlacesTable;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Repository for places
 */
public class PlacesRepository extends PrimaryRepository {

    public PlacesRepository(Context ctx,
                            FinderyContract contract,
                            OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    /**
     * Returns the place tied to one note: notes is joined on its place_id against places._id,
     * narrowed to the note whose _id is noteApiId, and capped at one row.
     */
    public Cursor lookupPlaceForNote(long noteApiId,
                                     Iterable<String> projection,
                                     String selection,
                                     String[] selectionArgs,
                                     String sortOrder) {
        Query q = new Query("places", projection,
                selection, selectionArgs, sortOrder);

        q.innerJoinToThis("_id", "notes", "place_id");
        q.filter("notes", "_id", noteApiId);
        q.limit(1);
        return q.cursor(getReadableDatabase());
    }

    /**
     * Looks up the places an author follows
     * @param authorApiId the author api id
     * @param projection the projection to return
     * @param selection the selection for the query
     * @param selectionArgs the selectionArgs for the query
     * @param sortOrder the sort order of the results
     * @return the found results
     */
    public Cursor lookupFollowedForAuthor(long authorApiId,
                                          Iterable<String> projection,
                                          String selection,
                                          String[] selectionArgs,
                                          String sortOrder) {
        Query q = new Query("places", projection,
                selection, selectionArgs, sortOrder);

        // Joins through assoc_author_places, whose place_id matches places._id and whose author_id
        // matches authors._id, so the filter below can keep only the places linked to authorApiId.
        q.associateToThis("_id",
                "authors", "_id",
                "assoc_author_places",
                "place_id",
                "author_id");
        q.filter("authors", "_id", authorApiId);

        return q.cursor(getReadableDatabase());
    }

    /**
     * Takes a map from note api id to the place values for that note. Each entry inserts its place
     * if missing, points the note's place_id at the resulting id, and sends one notification for
     * that note. All entries share one transaction, so a failure on any entry also undoes the
     * earlier ones. An empty map commits nothing and sends no notifications.
     */
    public void insertWithAssociatedNotes(Map<Long, ContentValues> associated) {
        Timber.d("updating database");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Long, ContentValues> e : associated.entrySet()) {
                long noteApiId = e.getKey();
                ContentValues vals = e.getValue();
                long placeId = PlacesTable.insertIfMissing(db, vals);
                Timber.d("associating");
                NotesTable.updatePlaceIdByApiId(db, noteApiId, placeId);
                changed(contract().notePlaceUri(noteApiId));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Single-note form of insertWithAssociatedNotes, with the same insert, place_id update and
     * notification, in its own transaction.
     */
    public void insertPlaceForNote(long noteApiId,
                                   ContentValues pl) {
        Timber.d("updating database");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The id returned here is the value written as the note's place_id.
            long placeId = PlacesTable.insertIfMissing(db, pl);
            Timber.d("associating");
            NotesTable.updatePlaceIdByApiId(db, noteApiId, placeId);
            changed(contract().notePlaceUri(noteApiId));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Associates the given places with the matching author
     * @param authorApiId the author to which to follow
     * @param followedPlaces the places
     */
    public void insertFollowedForAuthor(long authorApiId, List<ContentValues> followedPlaces) {
        Timber.d("updating database");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The returned ids go straight to associateFollowed, in the same transaction as the
            // inserts.
            List<Long> apiIds = PlacesTable.insertManyIfMissing(db, followedPlaces);
            Timber.d("associating with followed places");
            associateFollowed(db, authorApiId, apiIds);
            db.setTransactionSuccessful();
            changed(contract().authorFollowedPlacesUri(authorApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs outside any transaction and sends no change notification; a caller that refills the
     * list with insertFollowedForAuthor gets its notification only from that later call.
     */
    public void clearFollowed(long authorApiId) {
        SQLiteDatabase db = getWritableDatabase();
        FollowedPlacesTable.clearPlaces(db, authorApiId);
    }

    /**
     * Inserts one FollowedPlacesTable row per id, in iteration order, and passes duplicates on
     * unchanged; an empty iterable inserts nothing. It opens no transaction of its own, and
     * insertFollowedForAuthor calls it inside one.
     */
    private void associateFollowed(SQLiteDatabase db, long authorApiId,
                                   Iterable<Long> followedDbIds) {
        for (long followedId : followedDbIds) {
            FollowedPlacesTable.insert(db, authorApiId, followedId);
        }
    }

    /**
     * Fetches one place by its _id. The caller's selection and sort order still apply, and
     * limit(1) caps the result at a single row.
     */
    public Cursor lookupPlace(long apiId,
                              Iterable<String> projection,
                              String selection,
                              String[] selectionArgs,
                              String sortOrder) {
        Query q = new Query("places", projection,
                selection, selectionArgs, sortOrder);
        q.filter("_id", apiId);
        q.limit(1);
        return q.cursor(getReadableDatabase());
    }
}
