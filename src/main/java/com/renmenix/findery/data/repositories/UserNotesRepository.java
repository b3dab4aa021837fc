package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.FlaggedNotesTable;
import com.renmenix.findery.data.associations.PrivateNotesTable;
import com.renmenix.findery.data.associations.UserNotesRelationshipsTable;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.utils.QueryUtils;

import java.util.Map;

import timber.log.Timber;

/**
 * User-specific notes data access.
 */
public class UserNotesRepository extends NotesRepository {

    public UserNotesRepository(Context ctx, FinderyContract contract, OpenHelper helper) {
        super(ctx, contract, helper);
    }

    /**
     * Inserts notes at once.
     *
     * @param notes  the notes
     * @param authorsByNoteApiId  the note authors
     * @param privateType  the private type
     */
    public boolean insertMany(final Iterable<ContentValues> notes, Map<Long, ContentValues> authorsByNoteApiId, final Integer privateType) {
        // Private associations are written inside the parent insertMany's association step, using
        // the notes' own "_id" values rather than the noteDbIds passed in.
        return insertMany(notes, authorsByNoteApiId, new IAssociateMany() {
            @Override
            public void associate(SQLiteDatabase db, Iterable<Long> noteDbIds) {
                insertPrivateAssociation(db, notes, privateType);
            }
        });
    }

    /**
     * Queries flagged note association.
     *
     * @param noteApiId  the note id
     * @return  the query result
     */
    public Cursor lookupFlaggedNote(long noteApiId, Iterable<String> projection, String selection, String[] selectionArgs,
                                    String sortOrder) {
        Query q = new Query("assoc_flagged_notes", projection, selection, selectionArgs,  sortOrder);
        q.filter("note_id", noteApiId);
        return q.cursor(getReadableDatabase());
    }

    /**
     * Inserts flagged note association.
     *
     * @param noteApiId  the note id
     */
    public void insertFlaggedNote(long noteApiId) {
        // The transaction and notification order matches the other writers: notification only
        // after success is marked, and errors are logged and swallowed.
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            FlaggedNotesTable.insert(db, noteApiId);

            db.setTransactionSuccessful();
            changed(contract().flaggedNoteUri(noteApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
            return;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts private note associations.
     *
     * @param db  the database connection
     * @param notes  the notes
     * @param privateType  the private type
     */
    private void insertPrivateAssociation(SQLiteDatabase db, Iterable<ContentValues> notes, Integer privateType) {
        for (ContentValues note : notes) {
            // Notes without an "_id" key are skipped silently and get no private association.
            if (note.containsKey("_id")) {
                long noteId = note.getAsLong("_id");
                PrivateNotesTable.insert(db, noteId, privateType);
            }
        }

        // Only types 1, 2 and 3 send a change notification; any other value still inserts rows but
        // notifies nobody. A null privateType throws on unboxing here.
        switch (privateType) {
            case 1:
                changed(contract().notePrivatePersonalUri());
                break;
            case 2:
                changed(contract().notePrivateSentUri());
                break;
            case 3:
                changed(contract().notePrivateReceivedUri());
                break;
        }
    }

    /**
     * Queries all private personal notes.
     */
    public Cursor lookupPrivatePersonal(Iterable<String> projection, String selection, String[] selectionArgs,
                                        String sortOrder) {
        // Set default sort order to created_at DESC
        Query query = notesSubsetQuery("private_notes_table", projection, selection, selectionArgs,
                (sortOrder == null) ? QueryUtils.descendingSortOrder("created_at") : sortOrder);
        // Filter by private note association
        query.filter("private_type", 1);

        return query.cursor(getReadableDatabase());
    }

    /**
     * Queries all private sent notes.
     */
    public Cursor lookupPrivateSent(Iterable<String> projection, String selection, String[] selectionArgs,
                                    String sortOrder) {
        // Set default sort order to created_at DESC
        Query query = notesSubsetQuery("private_notes_table", projection, selection, selectionArgs,
                (sortOrder == null) ? QueryUtils.descendingSortOrder("created_at") : sortOrder);
        // Filter by private note association
        query.filter("private_type", 2);
        // Sent notes are grouped by note id, so a note with several association rows of this type
        // appears once; the personal query does not group.
        query.groupBy("notes._id");

        return query.cursor(getReadableDatabase());
    }

    /**
     * Queries all private received notes.
     */
    public Cursor lookupPrivateReceived(Iterable<String> projection, String selection, String[] selectionArgs,
                                        String sortOrder) {

        Query query = notesSubsetQuery("private_notes_table", projection, selection, selectionArgs,
                // Set default sort order to created_at DESC
                (sortOrder == null) ? QueryUtils.descendingSortOrder("created_at") : sortOrder);
        // Filter by private note association
        query.filter("private_type", 3);
        query.groupBy("notes._id");

        return query.cursor(getReadableDatabase());
    }

    /**
     * Queries relationships.
     *
     * @param noteApiId  the note id
     * @return  the query result
     */
    public Cursor lookupRelationships(long noteApiId, Iterable<String> projection, String selection, String[] selectionArgs,
                                      String sortOrder) {
        Query q = new Query("user_notes_relationships", projection, selection, selectionArgs, sortOrder);
        q.filter("note_id", noteApiId);
        return q.cursor(getReadableDatabase());
    }

    /**
     * Inserts or updates the relationship states at once.
     *
     * @param relationships ContentValues containing relationship information to sync with.
     */

    public void updateCurrentRelationshipsUser(ContentValues relationships, long noteApiId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // A result of -1 means no relationship row exists yet for this note, so a new row is
            // inserted instead of updated.
            long noteDbId = UserNotesRelationshipsTable.lookupIdForApiId(db, noteApiId);
            if (noteDbId == -1) {
                UserNotesRelationshipsTable.insert(db, relationships);
            } else {
                UserNotesRelationshipsTable.update(db, noteDbId, relationships);
            }
            db.setTransactionSuccessful();
            changed(contract().userNotesRelationshipsUri(noteApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction: " + e);
            return;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates the favorite state of an existing relationship for the given note.
     */
    public void updateFavoriteRelationshipsUser(boolean isFavorited, long noteApiId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            long dbId = UserNotesRelationshipsTable.lookupIdForApiId(db, noteApiId);
            // When no relationship row exists the favorite state is not written, yet the
            // transaction still commits and observers are still notified.
            if (dbId != -1) {
                UserNotesRelationshipsTable.updateFavoriteState(db, dbId, isFavorited);
            }
            db.setTransactionSuccessful();
            changed(contract().userNotesRelationshipsUri(noteApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction: " + e);
            return;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates the found state of an existing relationship for the given note.
     */
    public void updateFoundRelationshipsUser(boolean isFound, long noteApiId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            long dbId = UserNotesRelationshipsTable.lookupIdForApiId(db, noteApiId);
            // As with favorites, a missing row means nothing is written but observers are still
            // notified.
            if (dbId != -1) {
                UserNotesRelationshipsTable.updateFoundState(db, dbId, isFound);
            }
            db.setTransactionSuccessful();
            changed(contract().userNotesRelationshipsUri(noteApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction: " + e);
            return;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes all relationships.
     */
    public void clearRelationships() {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            UserNotesRelationshipsTable.clear(db);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
            return;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes all private notes of the given type.
     */
    public void clearPrivateNotes(int type) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Only rows of the given private type are removed, and no change notification is sent.
            PrivateNotesTable.clear(db, type);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
            return;
        } finally {
            db.endTransaction();
        }
    }
}
