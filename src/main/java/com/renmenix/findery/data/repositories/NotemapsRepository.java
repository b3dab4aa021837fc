/*
 * Stores notemap rows and their authors in SQLite, links them into per-list association tables
 * (note, notable, nearby, location, followed, search, destination), and notifies content URIs so
 * observers can requery. Every bulk insert goes through the private insertMany, which in one
 * transaction writes the authors, upserts the notemaps and then hands the resulting notemap ids to
 * an IAssociateMany callback that fills the matching association table. Most callers send their
 * URI notifications only when insertMany reports success. Lookups build a Query either from the
 * notemaps table joined to authors (notemapsQuery) or from an association table joined through to
 * notemaps and authors (notemapsSubsetQuery), then add filters or limits and run it on the
 * readable database.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.DestinationNotemapsTable;
import com.renmenix.findery.data.associations.FollowedNotemapsTable;
import com.renmenix.findery.data.associations.LocationNotemapsTable;
import com.renmenix.findery.data.associations.NearbyNotemapsTable;
import com.renmenix.findery.data.associations.NotableNotemapsTable;
import com.renmenix.findery.data.associations.NotemapNoteTable;
import com.renmenix.findery.data.associations.SearchNotemapsTable;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.primary.SearchTable;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * getWritableDatabase, getReadableDatabase, changed, contract, insertAuthors and buildSubsetQuery
 * are not defined in this class and come from PrimaryRepository.
 */
public class NotemapsRepository extends PrimaryRepository {

    public NotemapsRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    public void insertManyWithAssociatedNote(
            Iterable<ContentValues> notemaps,
            Map<Long, ContentValues> groupedAuthors,
            final long noteDbId) {

        // The callback runs inside insertMany's transaction, so if linking the note to the
        // notemaps throws, the notemap and author writes are rolled back with it.
        boolean success = insertMany(notemaps, groupedAuthors, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase db, Iterable<Long> dbIds) {
                NotemapNoteTable.associateNoteWithNotemaps(db, noteDbId, dbIds);
            }
        });
        // insertMany has already ended its transaction by this point, so these notifications fire
        // only after a commit.
        if (success) {
            changed(contract().notemapsUri());
            changed(contract().noteNotemapsUri(noteDbId));
        }
    }

    public void insertManyNotable(Iterable<ContentValues> notemaps,
                                  Map<Long, ContentValues> groupedAuthors) {
        boolean success = insertMany(notemaps, groupedAuthors, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase db, Iterable<Long> ids) {
                Timber.d("repopulating notable table");
                associateNotable(db, ids);
            }
        });

        if (success) {
            changed(contract().notemapsNotableUri());
            changed(contract().notemapsUri());
            changed(contract().authorsNearbyUri());
        }
    }

    /**
     * This is the only bulk insert that returns insertMany's result, so the caller can tell
     * whether the followed list was written.
     */
    public boolean insertManyFollowed(Iterable<ContentValues> notemaps,
                                   Map<Long, ContentValues> groupedAuthors,
                                   final long profileDbId) {
        boolean success = insertMany(notemaps, groupedAuthors, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase db, Iterable<Long> notemapDbIds) {
                Timber.d("repopulating followed table");
                associatedFollowed(db, notemapDbIds, profileDbId);
            }
        });
        if (success) {
            changed(contract().notemapsFollowedUri(profileDbId));
            changed(contract().notemapsUri());
        }
        return success;
    }

    public void insertManyLocationNotemaps(Iterable<ContentValues> notemaps,
                                           Map<Long, ContentValues> groupedAuthors) {
        boolean success = insertMany(notemaps, groupedAuthors, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase db, Iterable<Long> ids) {
                Timber.d("repopulating location notemaps table");
                associateLocationNotemaps(db, ids);
            }
        });
        if (success) {
            changed(contract().notemapsLocationUri());
            changed(contract().notemapsUri());
            changed(contract().authorsNearbyUri());
        }
    }

    public void insertManyNearby(Iterable<ContentValues> notemaps,
                          Map<Long, ContentValues> groupedAuthors) {

        boolean success = insertMany(notemaps, groupedAuthors, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase db, Iterable<Long> ids) {
                Timber.d("repopulating nearby table");
                associateNearby(db, ids);
            }
        });

        if (success) {
            changed(contract().notemapsNearbyUri());
            changed(contract().notemapsUri());
            changed(contract().authorsNearbyUri());
        }
    }

    public void insertManyWithAssociatedDestination(Iterable<ContentValues> notemaps,
                                      Map<Long, ContentValues> groupedAuthors,
                                      final long destDbId) {

        boolean success = insertMany(notemaps, groupedAuthors, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase db, Iterable<Long> ids) {
                associateDestination(db, destDbId, ids);
            }
        });
        if (success) {
            changed(contract().destinationUri(destDbId));
            changed(contract().notemapsUri());
        }
    }

    public void clearSearch() {
        SQLiteDatabase db = getWritableDatabase();
        SearchNotemapsTable.clear(db);
    }

    public void insertManySearchNotemaps(
            final int resultCount,
            List<ContentValues> searchNotemaps,
            Map<Long, ContentValues> groupedAuthors) {
        // Unlike the other bulk inserts, the return value is ignored here, and the three URIs
        // below are notified whether or not the transaction committed.
        insertMany(searchNotemaps, groupedAuthors, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase db, Iterable<Long> ids) {
                // Each upserted id becomes one search association row, and then one SearchTable
                // row stores resultCount, which is passed through as given rather than counted
                // from ids.
                for (long id: ids)
                    SearchNotemapsTable.insert(db, id);
                // 2 is the search result kind for notemaps
                SearchTable.insert(db, 2, resultCount);
            }
        });
        changed(contract().notemapsUri());
        changed(contract().notemapsSearchUri());
        changed(contract().searchCountUri(2));
    }

    public void insertManyNoAssociation(Iterable<ContentValues> notemaps,
                          Map<Long, ContentValues> groupedAuthors) {
        // A null callback makes insertMany skip the association step, so the rows land only in the
        // notemaps and authors tables and no list table changes.
        boolean success = insertMany(notemaps, groupedAuthors, null);

        if (success) {
            changed(contract().notemapsUri());
            changed(contract().authorsUri());
        }
    }

    public void maybeUpdateCoverImage(long notemapId, String url,
                                      Optional<Long> authorId) {
        SQLiteDatabase db = getWritableDatabase();
        // Notifications depend on the boolean from updateCoverImage, so a false result sends
        // nothing. The author's notemap list is notified only when authorId is present.
        boolean u = NotemapsTable.updateCoverImage(db, notemapId, url);
        if (u) {
            changed(contract().notemapsUri());
            changed(contract().notemapUri(notemapId));
            changed(contract().notemapsNotableUri());
            changed(contract().notemapsNearbyUri());
            if (authorId.isPresent())
                changed(contract().authorNotemapsUri(authorId.get()));
        }
    }

    public void update(ContentValues vals) {
        // vals must contain _ID. getAsLong returns a Long, and unboxing a missing value into long
        // throws NullPointerException before any write happens.
        long dbId = vals.getAsLong(BaseColumns._ID);
        SQLiteDatabase db = getWritableDatabase();
        NotemapsTable.update(db, dbId, vals);
        changed(contract().notemapsUri());
        changed(contract().notemapUri(dbId));
        changed(contract().notemapsNotableUri());
        changed(contract().notemapsNearbyUri());
        changed(contract().authorNotemapsUri(vals.getAsLong(BaseColumns._ID)));
    }

    public long insertSingle(ContentValues notemap, ContentValues author) {
        SQLiteDatabase db = getWritableDatabase();
        // rv is replaced by insertOrUpdate's result inside the try. If that call throws, the
        // caller gets this initial value instead, so a notemap without _ID returns -1.
        long rv = notemap.containsKey(BaseColumns._ID)
                ? notemap.getAsLong(BaseColumns._ID)
                : -1L;
        db.beginTransaction();
        try {
            rv = NotemapsTable.insertOrUpdate(db, notemap);
            AuthorsTable.insertIfMissing(db, author);
            db.setTransactionSuccessful();
            // These notifications are sent before endTransaction in the finally block commits the
            // writes.
            changed(contract().authorUri(author.getAsLong(BaseColumns._ID)));
            changed(contract().notemapUri(rv));
        }
        catch (Exception ex) {
            Timber.e("Exception during transaction", ex);
        }
        finally {
            db.endTransaction();
        }
        return rv;
    }

    // Base functionality for inserting notemaps into the database
    private boolean insertMany(
            Iterable<ContentValues> notemaps,
            Map<Long, ContentValues> groupedAuthors,
            IAssociateMany childTransactions) {
        // rv stays false unless every step in the try finishes. Exceptions are logged and
        // swallowed, so callers see only false and never the error.
        boolean rv = false;
        SQLiteDatabase db = getWritableDatabase();
        Timber.d("updating database");
        db.beginTransaction();
        try {
            // Authors are written before the notemaps in the same transaction. Only the size of
            // the returned map is used here, for the log line.
            Map<Long, Long> dbIds = insertAuthors(db, groupedAuthors);
            // The ids returned by the upsert are the only input the association callback receives,
            // so the callback links exactly the notemaps written in this call.
            List<Long> insertedIds = NotemapsTable.insertOrUpdateMany(db, notemaps);

            Timber.d(String.format("added authors and notemaps (authors=%s; inserted=%s)",
                    dbIds.size(), insertedIds.size()));

            // The callback shares db and the open transaction, so its writes commit or roll back
            // together with the notemap and author writes.
            if (childTransactions != null)
                childTransactions.associate(db, insertedIds);

            Timber.d("updated database");

            // rv is set and the transaction is marked successful only after the callback returns
            // without throwing.
            rv = true;
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Timber.e("Exception during transaction", ex);
        }
        finally {
            // endTransaction commits if setTransactionSuccessful was reached and otherwise rolls
            // back everything written since beginTransaction.
            db.endTransaction();
        }
        return rv;
    }

    //region Lookup functions

    public Cursor lookupLocationNotemaps(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        // This query starts from the location association table, so only notemaps linked there are
        // returned.
        return notemapsSubsetQuery(
                "assoc_location_notemaps",
                projection,
                selection,
                selectionArgs,
                sortOrder)
                .cursor(getReadableDatabase());
    }

    public Cursor lookupFollowedNotemaps(long profileId, int limit, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query = notemapsSubsetQuery(
                "assoc_notemap_followed",
                projection,
                selection,
                selectionArgs,
                sortOrder);
        // Rows are restricted to the followed associations whose author_id equals profileId. A
        // limit of zero or less leaves the query unlimited.
        query.filter("assoc_notemap_followed", "author_id", profileId);
        if (limit > 0)
            query.limit(limit);
        return query.cursor(getReadableDatabase());
    }

    public Cursor lookupNearby(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        return notemapsSubsetQuery("assoc_nearby_notemaps", projection, selection, selectionArgs, sortOrder)
                .cursor(getReadableDatabase());
    }

    public Cursor lookupNotable(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        return notemapsSubsetQuery("assoc_notable_notemaps", projection, selection, selectionArgs, sortOrder)
                .cursor(getReadableDatabase());
    }

    public Cursor lookupForNote(long noteDbId, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query = notemapsQuery(projection, selection, selectionArgs, sortOrder);
        // Links notemaps to notes through the assoc_notemap_note table using the listed key
        // columns, so the following filter on notes._id can pick out the notemaps attached to one
        // note.
        query.associateToThis(
                    "_id",
                    "notes",
                    "_id",
                    "assoc_notemap_note",
                    "notemap_id",
                    "note_id");
        query.filter("notes", "_id", noteDbId);
        return query.cursor(getReadableDatabase());
    }

    public Cursor lookupForAuthor(long authorDbId, int limit, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query = notemapsQuery(projection, selection, selectionArgs, sortOrder);
        // Filtering on the authors table works because notemapsQuery has already joined authors
        // into the query.
        query.filter(
                    "authors",
                    "_id",
                    authorDbId);
        if (limit > 0)
            query.limit(limit);
        return query.cursor(getReadableDatabase());
    }

    public Cursor lookupSearchResults(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query =  notemapsSubsetQuery(
                "assoc_search_notemaps",
                projection,
                selection,
                selectionArgs,
                sortOrder);
        return query.cursor(getReadableDatabase());
    }

    public Cursor lookup(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        return notemapsQuery(projection, selection, selectionArgs, sortOrder)
                .cursor(getReadableDatabase());
    }

    public Cursor lookup(long id, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query = notemapsQuery(projection, selection, selectionArgs, sortOrder);
        // Filtering on notemaps._id together with limit(1) returns at most one row for the given
        // id.
        query.filter("notemaps", BaseColumns._ID, id);
        query.limit(1);
        return query.cursor(getReadableDatabase());
    }

    @Deprecated
    private Cursor lookup(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder, Function<Query, Query> extend) {
        // extend may replace the query. If extend returns null, no query runs and the method
        // returns a null cursor.
        Query q = new Query("notemaps", projection, selection, selectionArgs, sortOrder);
        Cursor rv = null;
        if (extend != null)
            q = extend.apply(q);
        if (q != null) {
            q.innerJoinToThis("author_id", "authors", "_id");
            rv = q.cursor(getReadableDatabase());
        }
        return rv;
    }

    public void lookupAllApiIds(final Function<Long,Void> func) {
        // Only the _id column is read. many passes each row to the callback, which unboxes the id
        // for func and discards func's result.
        Query q = new Query("notemaps", new String[] { "_id" });
        q.many(getReadableDatabase(), new Function<ContentValues, Void>() {
            @Override
            public Void apply(ContentValues input) {
                func.apply(input.getAsLong("_id"));
                return null;
            }
        });
    }

    //endregion

    //region Associations
    public void clearLocationNotemaps() {
        // The clear runs outside any transaction and sends no notification, so observers of the
        // location list are told only when a later insert notifies.
        SQLiteDatabase db = getWritableDatabase();
        LocationNotemapsTable.clear(db);
    }

    private void associateLocationNotemaps(SQLiteDatabase db, Iterable<Long> ids) {
        // This runs as the callback inside insertMany's transaction, one insert per upserted
        // notemap id.
        for(long id : ids)
            LocationNotemapsTable.insert(db, id);
    }

    public void clearNearby() {
        SQLiteDatabase db = getWritableDatabase();
        NearbyNotemapsTable.clear(db);
        // Unlike clearLocationNotemaps, clearNotable and clearFollowed, this clear notifies its
        // list URI immediately.
        changed(contract().notemapsNearbyUri());
    }

    private void associateNearby(SQLiteDatabase db, Iterable<Long> ids) {
        for (long id: ids)
            NearbyNotemapsTable.insert(db, id);
    }

    public void clearNotable() {
        SQLiteDatabase db = getWritableDatabase();
        NotableNotemapsTable.clear(db);
    }

    private void associateNotable(SQLiteDatabase db, Iterable<Long> ids) {
        for(long id : ids) {
            NotableNotemapsTable.insert(db, id);
        }
    }

    public void clearFollowed(long profileDbId) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the followed rows for profileDbId are cleared, so other profiles' followed lists
        // stay in place.
        FollowedNotemapsTable.clear(db, profileDbId);
    }

    private void associatedFollowed(SQLiteDatabase db, Iterable<Long> ids, long profileDbId) {
        for (long id: ids) {
            // The notemap id comes before the profile id in this insert call, which is the reverse
            // of this method's own parameter order.
            FollowedNotemapsTable.insert(db, id, profileDbId);
        }
    }

    public void delete(long authorDbId, long notemapDbId) {
        SQLiteDatabase db = getWritableDatabase();
        Timber.d("deleting single notemap");
        db.beginTransaction();
        try {
            // The delete and both notifications happen inside the transaction. A throw is logged
            // and rolled back, and the caller is not told.
            NotemapsTable.delete(db, notemapDbId);

            changed(contract().authorNotemapsUri(authorDbId));
            changed(contract().notemapsUri());
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Timber.e("Exception during transaction", ex);
        } finally {
            db.endTransaction();
        }
    }

    public void insertAssociation(long noteDbId, long notemapDbId) {
        SQLiteDatabase db = getWritableDatabase();
        // NotemapNoteTable takes the notemap id before the note id, the reverse of this method's
        // parameters. Both the notes and notemaps URIs are notified because the link changes what
        // each side lists.
        NotemapNoteTable.insert(db, notemapDbId, noteDbId);
        changed(contract().notesUri());
        changed(contract().notemapsUri());
    }

    public void deleteAssociation(long noteDbId, long notemapDbId) {
        SQLiteDatabase db = getWritableDatabase();
        NotemapNoteTable.delete(db, notemapDbId, noteDbId);
        changed(contract().notesUri());
        changed(contract().notemapsUri());
    }

    //endregion

    //region Followed Notemaps

    public void deleteFollowedAssociation(long profileDbId, long notemapApiId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // The followed association is removed by profile and notemapApiId, and the followed
            // list for that profile is notified before commit.
            FollowedNotemapsTable.deleteNotemapForAuthor(db, profileDbId, notemapApiId);
            changed(contract().notemapsFollowedUri(profileDbId));
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // The exception is concatenated into the message rather than passed as a throwable, so
            // only its toString is logged.
            Timber.e("Exception during transaction: " + ex);
        } finally {
            db.endTransaction();
        }
    }

    public void insertSingleFollowedAssociation(long profileDbId, long notemapApiId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // The existence check and the insert share one transaction. When the row already
            // exists, the transaction is never marked successful and nothing is notified, so a
            // duplicate call has no effect.
            if (!FollowedNotemapsTable.exists(db, profileDbId, notemapApiId)) {
                FollowedNotemapsTable.insert(db, notemapApiId, profileDbId);
                changed(contract().notemapsFollowedUri(profileDbId));
                db.setTransactionSuccessful();
            }

        } catch (Exception ex) {
            Timber.e("Exception during transaction: " + ex);
        } finally {
            db.endTransaction();
        }

    }

    //endregion

    //region Queries

    protected Query notemapsQuery(Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        // Adds the authors table via author_id and _id, so every lookup built on this query can
        // project and filter author columns. lookupForAuthor depends on this join.
        Query rv = new Query("notemaps", projection, selection, selectionArgs, sortOrder);
        rv.innerJoinToThis("author_id", "authors", "_id");
        return rv;
    }

    protected Query notemapsSubsetQuery(String subsetTable, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        // The subset table is the starting point, and its notemap_id is matched to notemaps._id,
        // so only notemaps present in that association table come back.
        Query rv = buildSubsetQuery(
                subsetTable,
                "notemap_id",
                "notemaps",
                "_id",
                projection,
                selection,
                selectionArgs,
                sortOrder);

        // The notemaps table is named explicitly as the join's left side because the query is
        // built around the subset table rather than notemaps.
        rv.innerJoin("notemaps", "author_id", "authors", "_id");

        return rv;
    }

    //endregion

    public void clearUserNotemaps(DatabaseTransaction transaction, long authorDbId) {
        // This uses the caller's transaction and neither begins nor ends one, so the caller
        // decides whether the clear commits. Notification goes through the transaction as well.
        SQLiteDatabase db = transaction.getWritableDatabase();
        transaction.changed(contract().authorUri(authorDbId));
        NotemapsTable.clearByAuthor(db, authorDbId);
    }

    public void clearDestination(long destDbId) {
        // Only the association rows for destDbId are cleared, and that destination's URI is
        // notified at once.
        DestinationNotemapsTable.clear(getWritableDatabase(), destDbId);
        changed(contract().destinationUri(destDbId));
    }

    private void associateDestination(SQLiteDatabase db, long destDbId, Iterable<Long> notemapDbIds) {
        for (long notemapDbId: notemapDbIds) {
            // One destination association row is inserted per notemap id, all inside insertMany's
            // transaction.
            DestinationNotemapsTable.insert(db, destDbId, notemapDbId);
        }
    }

    public Cursor lookupForDestination(long destDbId, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query query = notemapsQuery(projection, selection, selectionArgs, sortOrder);
        // Links notemaps to destinations through assoc_destination_notemaps, so the filter on
        // destinations.destination_id below keeps only the notemaps of one destination.
        query.associateToThis(
                        "_id",
                        "destinations",
                        "destination_id",
                        "assoc_destination_notemaps",
                        "notemap_id",
                        "destination_id");
        query.filter("destinations", "destination_id", destDbId);

        return query.cursor(getReadableDatabase());
    }
}
