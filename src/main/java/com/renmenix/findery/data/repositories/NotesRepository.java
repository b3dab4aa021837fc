/*
 * Stores notes fetched in bulk together with their authors and links them to one of several
 * association tables (search results, nearby, notable, map, location, tag, notemap, destination,
 * favorites), then reads them back as cursors joined to authors. Every bulk write goes through the
 * protected insertMany, which inserts authors, then notes, then runs an optional IAssociateMany
 * callback on the resulting note ids, all in one transaction. After a write, the affected content
 * URIs are passed to changed(). The lookup methods build a Query over notes or over an association
 * table joined to notes, and add filters, ordering or a limit before opening the cursor.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.AuthorNoteFinderTable;
import com.renmenix.findery.data.associations.DestinationNotesTable;
import com.renmenix.findery.data.associations.FavoriteNotesTable;
import com.renmenix.findery.data.associations.LocationNotesTable;
import com.renmenix.findery.data.associations.MapNotesTable;
import com.renmenix.findery.data.associations.NearbyNotesTable;
import com.renmenix.findery.data.associations.NotableNotesTable;
import com.renmenix.findery.data.associations.NoteTagTable;
import com.renmenix.findery.data.associations.NotemapNoteTable;
import com.renmenix.findery.data.associations.SearchNotesTable;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.SearchTable;
import com.renmenix.findery.utils.QueryUtils;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class NotesRepository extends PrimaryRepository {
    public NotesRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    /**
     * Bulk insert with no association callback, so only the authors and notes tables are written;
     * the two URIs are reported only when insertMany committed a non-empty list of note ids.
     */
    public void insertMany(Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId) {
        boolean changed = insertMany(notes, authorsByNoteId, null);
        if (changed) {
            changed(contract().notesUri());
            changed(contract().authorsNearbyUri());
        }
    }

    /**
     * Empties the search association table outside any transaction; no URI is reported here.
     */
    public void clearSearch() {
        SearchNotesTable.clear(getWritableDatabase());
    }

    /**
     * Unlike most bulk paths, the return value of insertMany is ignored, so the three URIs below
     * are reported whether or not anything was written.
     */
    public void insertManySearchNotes(final int count, List<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId) {
        insertMany(notes, authorsByNoteId, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase database, Iterable<Long> noteIds) {
                for(long noteId : noteIds) {
                    SearchNotesTable.insert(database, noteId);
                }
                // Runs once, after every returned note id has been linked, and inside the same
                // transaction; count is stored under key 1, the same key passed to
                // searchCountUri(1) below.
                SearchTable.insert(database, 1, count);
            }
        });

        changed(contract().notesUri());
        changed(contract().notesSearchUri());
        changed(contract().searchCountUri(1));
    }

    public void insertManyWithAssociatedNotemap(Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId, final long notemapId) {
        boolean changed = insertMany(notes, authorsByNoteId, new IAssociateMany() {

            @Override
            public void associate(SQLiteDatabase database, Iterable<Long> noteIds) {
                // The whole id list goes to the notemap table in one call rather than one insert
                // per id.
                NotemapNoteTable.associateNotemapWithNotes(database, notemapId, noteIds);
            }

        });

        if (changed) {
            changed(contract().notemapNotesUri(notemapId));
        }
    }

    /**
     * If the nearby callback throws, the whole transaction rolls back, including the authors and
     * notes written before it.
     */
    public void insertManyNearby(Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId) {
        boolean changed = insertMany(notes, authorsByNoteId, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase database, Iterable<Long> noteIds) {
                Timber.d("repopulating nearby table");
                associateNearby(database, noteIds);
            }
        });

        if (changed) {
            changed(contract().notesNearbyUri());
            changed(contract().notesUri());
            changed(contract().authorsNearbyUri());
        }
    }

    /**
     * Links every returned note id to destinationId and reports only that destination's URI on
     * success.
     */
    public void insertManyWithAssociatedDestination(Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId, final long destinationId) {
        boolean changed = insertMany(notes, authorsByNoteId, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase database, Iterable<Long> noteIds) {
                associateDestination(database, destinationId, noteIds);
            }
        });

        if (changed) {
            changed(contract().destinationUri(destinationId));
        }
    }

    /**
     * Returns the insertMany flag, so the caller learns whether a non-empty batch was committed;
     * false covers both an empty batch and a failed transaction.
     */
    public boolean insertFavoriteNotesForAuthor(final long authorId, Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId) {
        boolean changed = insertMany(notes, authorsByNoteId, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase database, Iterable<Long> noteIds) {
                Timber.d("repopulating favorites table");
                associateFavorites(database, authorId, noteIds);
            }
        });

        if (changed) {
            changed(contract().authorFavoritesUri(authorId));
        }

        return changed;
    }

    /**
     * Removes one author–note favorite link in its own transaction; exceptions are logged and
     * swallowed, so a failure leaves the link in place and the caller is not told.
     */
    public void deleteFavoriteNote(long authorId, long noteId) {
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            FavoriteNotesTable.clearFavorite(database, authorId, noteId);

            database.setTransactionSuccessful();
            // These reports are made after the transaction is marked successful but before
            // endTransaction commits it.
            changed(contract().authorFavoritesUri(authorId));
            changed(contract().noteFindersUri(noteId));
        } catch (Exception exception) {
            Timber.e("Exception during transaction", exception);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Clears one finder link for the note and reports only the note's finders URI; unlike the
     * sibling methods, failures are logged at debug level.
     */
    public void deleteFinderNote(long authorId, long noteId) {
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            AuthorNoteFinderTable.clearFinderForNote(database, authorId, noteId);

            database.setTransactionSuccessful();
            changed(contract().noteFindersUri(noteId));
        } catch (Exception exception) {
            Timber.d("Exception during transaction", exception);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds a single favorite link; both the author's favorites and the note's finders URIs are
     * reported because the link appears in both views.
     */
    public void insertFavoriteNote(long authorId, long noteId) {
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            FavoriteNotesTable.insert(database, authorId, noteId);

            database.setTransactionSuccessful();
            changed(contract().authorFavoritesUri(authorId));
            changed(contract().noteFindersUri(noteId));
        } catch (Exception exception) {
            Timber.e("Exception during transaction", exception);
        } finally {
            database.endTransaction();
        }
    }

    public void insertManyNotesForTag(final long tagId, Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId) {
        boolean changed = insertMany(notes, authorsByNoteId, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase database, Iterable<Long> noteIds) {
                Timber.d("repopulating tagNotes table");
                for (long noteId : noteIds) {
                    // One association row per note id, each pairing that note with the same tagId.
                    NoteTagTable.insert(database, noteId, tagId);
                }
            }
        });

        if (changed) {
            changed(contract().notesUri());
            changed(contract().tagNotesUri(tagId));
        }
    }

    /**
     * Notable path: on success it reports the notable list, the general notes URI and
     * authorsNearbyUri.
     */
    public void insertManyNotable(Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId) {
        boolean changed = insertMany(notes, authorsByNoteId, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase database, Iterable<Long> noteIds) {
                Timber.d("repopulating notable table");
                associateNotable(database, noteIds);
            }
        });
        if (changed) {
            changed(contract().notesNotableUri());
            changed(contract().notesUri());
            changed(contract().authorsNearbyUri());
        }
    }

    /**
     * Location path: reports authorsLocationUri rather than authorsNearbyUri, unlike the nearby
     * and notable paths.
     */
    public void insertManyLocationNotes(Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId) {
        boolean changed = insertMany(notes, authorsByNoteId, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase database, Iterable<Long> noteIds) {
                Timber.d("repopulating location notes table");
                associateLocationNotes(database, noteIds);
            }
        });
        if (changed) {
            changed(contract().notesLocationUri());
            changed(contract().notesUri());
            changed(contract().authorsLocationUri());
        }
    }

    /**
     * Links one existing note to the map table; the notes table itself is not touched.
     */
    public void insertMapNote(long noteId) {
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            MapNotesTable.insert(database, noteId);

            database.setTransactionSuccessful();
            changed(contract().notesMapUri());
        } catch (Exception exception) {
            Timber.e("Exception during transaction", exception);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The insertMany result is not checked, so the three URIs are reported even for an empty or
     * failed batch.
     */
    public void insertManyMapNotes(Iterable<ContentValues> values, Map<Long, ContentValues> authorsByNoteId) {
        insertMany(values, authorsByNoteId, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase database, Iterable<Long> noteIds) {
                Timber.d("repopulating map-notes table");
                associateMapNotes(database, noteIds);
            }
        });
        changed(contract().notesMapUri());
        changed(contract().notesUri());
        changed(contract().authorsNearbyUri());
    }

    /**
     * Returns the id from NotesTable.insertOrUpdate, or -1 when it throws before assigning; for
     * example, a failed insert yields -1 with the transaction rolled back.
     */
    public long insertSingle(ContentValues noteValues, long authorId) {
        SQLiteDatabase database = getWritableDatabase();
        long noteId = -1;

        Timber.d("inserting single note");

        database.beginTransaction();
        try {
            noteId = NotesTable.insertOrUpdate(database, noteValues);
            // The URI reports come before setTransactionSuccessful, so they are made even if the
            // commit step is not reached.
            changed(contract().authorNotesUri(authorId));
            changed(contract().noteUri(noteId));
            changed(contract().notesUri());

            database.setTransactionSuccessful();
        } catch (Exception exception) {
            Timber.e("Exception during transaction", exception);
        } finally {
            database.endTransaction();
        }

        return noteId;
    }

    /**
     * Deletes the note row and its map-note link together; if either delete throws, both are
     * rolled back and the exception is only logged.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void delete(long authorId, long noteId) {
        SQLiteDatabase database = this.getWritableDatabase();

        Timber.d("deleting single note");

        database.beginTransaction();
        try {
            NotesTable.delete(database, noteId);
            MapNotesTable.delete(database, noteId);
            changed(contract().authorNotesUri(authorId));
            changed(contract().notesMapUri());
            changed(contract().notesUri());

            database.setTransactionSuccessful();
        } catch (Exception exception) {
            Timber.e("Exception during transaction", exception);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Core of every bulk write: authors first, then notes, then the optional association, all
     * under one transaction. Returns true only when no exception occurred and the note id list is
     * non-empty; for example, three notes yield three ids and true, while an empty id list or any
     * exception yields false.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    protected boolean insertMany(Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteId, IAssociateMany associateMany) {
        boolean changed = false;
        SQLiteDatabase database = this.getWritableDatabase();

        Timber.d("updating database");

        // Beginning the transaction before insertAuthors means a later failure in the notes insert
        // or the callback also undoes the author rows.
        database.beginTransaction();
        try {
            // first insert authors
            insertAuthors(database, authorsByNoteId);

            // insert notes
            List<Long> noteIds = NotesTable.insertOrUpdateMany(database, notes);
            // A null callback skips association entirely, as the two-argument insertMany does.
            if (associateMany != null) {
                // do optional associations
                associateMany.associate(database, noteIds);
            }

            Timber.d("updated database");
            // Computed before setTransactionSuccessful, but changed stays false if an exception is
            // thrown on the way here, because the catch skips this line.
            changed = !noteIds.isEmpty();
            database.setTransactionSuccessful();
        } catch (Exception exception) {
            Timber.e("Exception during transaction", exception);
        } finally {
            database.endTransaction();
        }

        return changed;
    }

    /**
     * Runs without a transaction and reports no URI.
     */
    public void clearFavorites(long authorId) {
        FavoriteNotesTable.clearFavorites(getWritableDatabase(), authorId);
    }

    /**
     * One favorite row per id, all pairing the same authorId; it runs inside the caller's
     * transaction through the passed database.
     */
    private void associateFavorites(SQLiteDatabase database, long authorId, Iterable<Long> favoritesIds) {
        for(long favoriteId : favoritesIds) {
            FavoriteNotesTable.insert(database, authorId, favoriteId);
        }
    }

    /**
     * Only this clear and clearDestination report a URI after clearing.
     */
    public void clearNearby() {
        NearbyNotesTable.clear(getWritableDatabase());
        changed(contract().notesNearbyUri());
    }

    /**
     * Each id gets its own insert; a duplicate in the list is passed through twice.
     */
    private void associateNearby(SQLiteDatabase database, Iterable<Long> noteIds) {
        for(long id : noteIds) {
            NearbyNotesTable.insert(database, id);
        }
    }

    /**
     * No transaction and no URI report.
     */
    public void clearNotable() {
        NotableNotesTable.clear(getWritableDatabase());
    }

    private void associateNotable(SQLiteDatabase database, Iterable<Long> noteIds) {
        for(long id : noteIds) {
            NotableNotesTable.insert(database, id);
        }
    }

    /**
     * No transaction and no URI report.
     */
    public void clearMapNotes() {
        MapNotesTable.clear(getWritableDatabase());
    }

    private void associateMapNotes(SQLiteDatabase database, Iterable<Long> noteIds) {
        for(long id : noteIds) {
            MapNotesTable.insert(database, id);
        }
    }

    /**
     * No transaction and no URI report.
     */
    public void clearLocation() {
        LocationNotesTable.clear(getWritableDatabase());
    }

    private void associateLocationNotes(SQLiteDatabase database, Iterable<Long> noteIds) {
        for(long id : noteIds) {
            LocationNotesTable.insert(database, id);
        }
    }

    //////////////////////////////////////////////////////////////////
    // Locations
    public Cursor lookupLocationPhotos(Iterable<String> projection, String selection, String[] args, String order) {
        // Same base query as lookupLocation, narrowed to rows whose image_url is not null.
        Query query = locationNotesQuery(projection, selection, args, order);

        query.filterNotNull("image_url");

        return query.cursor(getReadableDatabase());
    }

    public Cursor lookupLocation(Iterable<String> projection, String selection, String[] args, String order) {
        return locationNotesQuery(projection, selection, args, order).cursor(getReadableDatabase());
    }

    /**
     * Starts from the location association table, joined to notes on note_id and to authors.
     */
    private Query locationNotesQuery(Iterable<String> projection, String selection, String[] args, String order) {
        return notesSubsetQuery("assoc_location_notes", projection, selection, args, order);
    }

    //////////////////////////////////////////////////////////////////
    // Nearby Notes
    public Cursor lookupNearby(Iterable<String> projection, String selection, String[] args, String order) {
        // Rows come from the nearby association table joined through to notes and authors.
        return notesSubsetQuery("assoc_nearby_notes", projection, selection, args, order).cursor(getReadableDatabase());
    }


    //////////////////////////////////////////////////////////////////
    // Notes for Tag id
    public Cursor lookupNotesForTag(long tagId, Iterable<String> projection, String selection, String[] args, String order) {
        Query query = notesQuery(projection, selection, args, order);

        // Joins notes to tags through assoc_note_tag (note_id to notes, tag_id to tags), so the
        // filter below can match on the tag's _id.
        query.associateToThis("_id", "tags", "_id", "assoc_note_tag", "note_id", "tag_id");
        query.filter("tags", "_id", tagId);

        return query.cursor(getReadableDatabase());
    }

    //////////////////////////////////////////////////////////////////
    // Notable Notes
    public Cursor lookupNotable(Iterable<String> projection, String selection, String[] args, String order) {
        // Same subset pattern as lookupNearby, over the notable association table.
        return notesSubsetQuery("assoc_notable_notes", projection, selection, args, order).cursor(getReadableDatabase());
    }

    //////////////////////////////////////////////////////////////////
    // Map notes
    public Cursor lookupMapNotes(Iterable<String> projection, String selection, String[] args, String order) {
        // Same subset pattern, over the map association table.
        return notesSubsetQuery("assoc_map_notes", projection, selection, args, order).cursor(getReadableDatabase());
    }


    public Cursor lookupForNotemap(long notemapId, Iterable<String> projection, String selection, String[] args, String order) {
        Query query = notesQuery(projection, selection, args, order);

        // Same association pattern as the tag lookup, through assoc_notemap_note and keyed on
        // notemaps._id.
        query.associateToThis("_id", "notemaps", "_id", "assoc_notemap_note", "note_id", "notemap_id");
        query.filter("notemaps", "_id", notemapId);

        return query.cursor(getReadableDatabase());
    }

    public Cursor lookupForDestination(long destinationId, Iterable<String> projection, String selection, String[] args, String order) {
        Query query = notesQuery(projection, selection, args, order);

        // Destinations are matched on their destination_id column, not _id, both in the join and
        // in the filter below.
        query.associateToThis("_id", "destinations", "destination_id", "assoc_destination_notes", "note_id", "destination_id");
        query.filter("destinations", "destination_id", destinationId);

        return query.cursor(getReadableDatabase());
    }

    //////////////////////////////////////////////////////////////////
    // Favorite notes for a given author id
    public Cursor lookupFavoritesForAuthor(long authorId, int limit, Iterable<String> projection, String selection, String[] args, String order) {
        Query query = notesQuery(
                projection,
                selection,
                args,
                order == null ? QueryUtils.descendingSortOrder("created_at") : order
                );
        // The authors table is joined a second time under the alias author_for_favorite, so the
        // favoriting author can be filtered separately from the note's own author joined in
        // notesQuery.
        query.associateAlias("_id", "authors", "author_for_favorite", "_id", "assoc_author_favorites", "note_id", "author_id");
        query.filter("author_for_favorite", "_id", authorId);

        // A limit of 0 or less leaves the query without a limit.
        if (limit > 0) {
            query.limit(limit);
        }

        return query.cursor(getReadableDatabase());
    }

    //////////////////////////////////////////////////////////////////
    // Find notes for an author by id
    public Cursor lookupForAuthor(long authorId, int limit, Iterable<String> projection, String selection, String[] args, String order) {
        Query query = notesQuery(
                projection,
                selection,
                args,
                order == null ? QueryUtils.descendingSortOrder("created_at") : order
        );

        // Restricts to notes whose joined author is authorId and whose visibility is public.
        query.filter("authors", "_id", authorId);
        query.filter("visibility", "public");

        if (limit > 0) {
            query.limit(limit);
        }

        return query.cursor(getReadableDatabase());
    }

    // Notes search results
    public Cursor lookupSearchResults(Iterable<String> projection, String selection, String[] args, String order) {
        // Same subset pattern, over the search association table filled by insertManySearchNotes.
        return notesSubsetQuery("assoc_search_notes", projection, selection, args, order).cursor(getReadableDatabase());
    }

    //////////////////////////////////////////////////////////////////
    // Strict lookup -- looks up a note by id
    public Cursor lookup(Iterable<String> projection, String selection, String[] args, String order) {
        // Delegates with -1 as the note id, so the id filter below is still applied.
        return lookup(-1, projection, selection, args, order);
    }

    public Cursor lookup(long noteId, Iterable<String> projection, String selection, String[] args, String order) {
        Query query = notesQuery(projection, selection, args, order);

        // Filters on notes._id and caps the result at one row.
        query.filter("notes", "_id", noteId);
        query.limit(1);

        return query.cursor(getReadableDatabase());
    }

    //////////////////////////////////////////////////////////////////
    // Base Queries
    // Base Notes query joining authors
    protected Query notesQuery(Iterable<String> projection, String selection, String[] args, String order) {
        Query query = new Query("notes", projection, selection, args, order);
        // Joins each note's author_id to authors._id with an inner join.
        query.innerJoinToThis("author_id", "authors", "_id");

        return query;
    }

    protected Query notesSubsetQuery(String notesSubsetTable, Iterable<String> projection, String selection, String[] args, String order) {
        // buildSubsetQuery starts from the association table and links its note_id to notes._id;
        // the author join is then added from notes.
        Query query = buildSubsetQuery(notesSubsetTable, "note_id", "notes", "_id", projection, selection, args, order);

        query.innerJoin("notes", "author_id", "authors", "_id");

        return query;
    }

    /**
     * Neither counter method opens a transaction or reports a URI.
     */
    public void incCommentCount(long noteId) {
        NotesTable.incCommentCount(getWritableDatabase(), noteId);
    }

    public void decCommentCount(long noteId) {
        NotesTable.decCommentCount(getWritableDatabase(), noteId);
    }

    /**
     * Works within the caller's DatabaseTransaction and does not begin or end one itself; the
     * author URI is reported to that transaction before the notes are cleared.
     */
    public void clearUserNotes(DatabaseTransaction transaction, long userApiId) {
        SQLiteDatabase database = transaction.getWritableDatabase();

        transaction.changed(contract().authorUri(userApiId));
        NotesTable.clearNotes(database, userApiId);
    }

    /**
     * Removes every link for this destination without a transaction, then reports its URI.
     */
    public void clearDestination(long destinationId) {
        DestinationNotesTable.clear(getWritableDatabase(), destinationId);
        changed(contract().destinationUri(destinationId));
    }

    /**
     * One link row per note id, each paired with the same destinationId.
     */
    private void associateDestination(SQLiteDatabase database, long destinationId, Iterable<Long> noteIds) {
        for(long id : noteIds) {
            DestinationNotesTable.insert(database, destinationId, id);
        }
    }
}
