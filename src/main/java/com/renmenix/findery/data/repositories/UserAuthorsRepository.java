/*
 * Keeps the signed-in user's own author data: the current author and its authentication, per-user
 * settings, follow and block state toward other authors, and note recipients. It also removes
 * authentications for authors no longer listed. Each update or insert method opens a transaction
 * on the writable database, commits only if nothing throws, and notifies observers at the matching
 * contract URI; exceptions are logged and not rethrown. Reads build a Query on one table,
 * sometimes joined to authors, notes or authentications, and return either a cursor or one string
 * column.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.NoteRecipientsTable;
import com.renmenix.findery.data.associations.UserAuthorsRelationshipsTable;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.AuthenticationTable;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.SettingsTable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class UserAuthorsRepository extends AuthorsRepository {
    public UserAuthorsRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    /**
     * Writes or updates the author row. Only when authentication is non-null, it stores that row
     * with author_id set to the id returned by insertOrUpdate. Existing authentication rows are
     * marked non-current before the insert, so that update cannot reach the new row. The
     * notification URI uses the _id from the passed author values, not the returned row id.
     */
    public void updateCurrentAuthenticatedUser(ContentValues authentication,
                                               ContentValues author) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long authorId = AuthorsTable.insertOrUpdate(db, author);
            if (authentication != null) {
                // This changes the caller's ContentValues object.
                authentication.put("author_id", authorId);
                AuthenticationTable.markAllNonCurrent(db);
                AuthenticationTable.insert(db, authentication);
            }
            db.setTransactionSuccessful();
            changed(contract().authorUri(author.getAsLong("_id")));
        } catch (Exception e) {
            Timber.e("Exception during transaction: ", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null settings argument still commits an empty transaction and sends the settings
     * notification.
     */
    public void updateUserSettings(long authorApiId, ContentValues settings) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (settings != null) {
                SettingsTable.insertOrUpdate(db, settings, authorApiId);
            }
            db.setTransactionSuccessful();
            changed(contract().settingsUserUri());
        } catch (Exception e) {
            Timber.e("Exception during transaction: " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * When lookupIdForApiId returns -1 no relationship row exists and nothing is written, yet the
     * transaction still commits and observers are still notified.
     */
    public void updateFollowingStateUser(boolean isFollowing, long authorApiId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long authorDbId = UserAuthorsRelationshipsTable.lookupIdForApiId(db, authorApiId);
            if (authorDbId != -1L) {
                UserAuthorsRelationshipsTable.updateFollowingState(db, authorDbId, isFollowing);
            }
            db.setTransactionSuccessful();
            changed(contract().userAuthorsRelationshipsUri(authorApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction: " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same flow as updateFollowingStateUser, but sets the blocking flag.
     */
    public void updateBlockingStateUser(boolean isBlocking, long authorApiId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long authorDbId = UserAuthorsRelationshipsTable.lookupIdForApiId(db, authorApiId);
            if (authorDbId != -1L) {
                UserAuthorsRelationshipsTable.updateBlockingState(db, authorDbId, isBlocking);
            }
            db.setTransactionSuccessful();
            changed(contract().userAuthorsRelationshipsUri(authorApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction: " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upsert: with no existing row (-1) the values are inserted as given; otherwise they overwrite
     * the found row. authorApiId is used only for the lookup and the notification URI and is not
     * added to relationships.
     */
    public void updateCurrentRelationshipsUser(ContentValues relationships,
                                               long authorApiId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long authorDbId = UserAuthorsRelationshipsTable.lookupIdForApiId(db, authorApiId);
            if (authorDbId == -1L) {
                UserAuthorsRelationshipsTable.insert(db, relationships);
            } else {
                UserAuthorsRelationshipsTable.update(db, authorDbId, relationships);
            }
            db.setTransactionSuccessful();
            changed(contract().userAuthorsRelationshipsUri(authorApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction: " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the authors into the database with the given api list
     * @param authors the authors list
     */
    public void insertManyRecipients(long noteApiId,
                                     Iterable<ContentValues> authors) {
        Timber.d("updating database");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The ids returned here become the note's new recipient list.
            List<Long> apiIds = AuthorsTable.insertManyIfMissing(db, authors);
            Timber.d("associating with recipients table");
            associateRecipients(db, noteApiId, apiIds);
            db.setTransactionSuccessful();
            changed(contract().noteRecipientsUri(noteApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears the note's current recipients before inserting, so the list is replaced rather than
     * appended. Because this runs inside insertManyRecipients' transaction, a failure partway also
     * undoes the clear. An empty iterable leaves the note with no recipients.
     */
    private void associateRecipients(SQLiteDatabase db, long noteApiId, Iterable<Long> authorDbIds) {
        NoteRecipientsTable.clearRecipients(db, noteApiId);
        for (long authorId : authorDbIds) {
            NoteRecipientsTable.insert(db, noteApiId, authorId);
        }
    }

    /**
     * Looks up the recipients for the note
     */
    public Cursor lookupNoteRecipients(
            long noteApiId,
            Iterable<String> projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        Query q = new Query("authors", projection,
                selection, selectionArgs, sortOrder);
        // Authors are reached through assoc_note_recipients, whose recipient_id matches
        // authors._id and whose note_id matches notes._id; the filter then narrows the rows to
        // noteApiId.
        q.associateToThis(
                "_id",
                "notes", "_id",
                "assoc_note_recipients",
                "recipient_id",
                "note_id"
        );
        q.filter("notes", "_id", noteApiId);
        return q.cursor(getReadableDatabase());
    }

    public Cursor lookupRelationships(long authorApiId,
                                      Iterable<String> projection,
                                      String selection,
                                      String[] selectionArgs,
                                      String sortOrder) {
        Query q = new Query("user_authors_relationships",
                projection, selection, selectionArgs, sortOrder);
        q.filter("author_id", authorApiId);
        return q.cursor(getReadableDatabase());
    }

    public Cursor lookupCurrent(Iterable<String> projection,
                                String selection,
                                String[] selectionArgs,
                                String sortOrder) {
        Query q = new Query("authors", projection,
                selection, selectionArgs, sortOrder);
        // Joins authentications on author_id so the is_current filter picks the author whose
        // authentication row is flagged current.
        q.innerJoinToThis("_id",
                "authentications", "author_id");
        q.filter("is_current", 1);
        return q.cursor(getReadableDatabase());
    }

    /**
     * Reads one column for one author by _id, through Query.oneAsString; lookupUserNameForApiId
     * does the same for username.
     */
    public String lookupEmailForApiId(long apiId) {
        Query q = new Query("authors", new String[]{"email"});
        q.filter("_id", apiId);
        return q.oneAsString(getReadableDatabase(), "email");
    }

    public String lookupUserNameForApiId(long apiId) {
        Query q = new Query("authors", new String[]{"username"});
        q.filter("_id", apiId);
        return q.oneAsString(getReadableDatabase(), "username");
    }

    public Cursor lookupUserSettings(long apiId,
                                     Iterable<String> projection,
                                     String selection,
                                     String[] selectionArgs,
                                     String sortOrder) {
        Query q = new Query("settings", projection,
                selection, selectionArgs, sortOrder);
        q.filter("author_id", apiId);
        return q.cursor(getReadableDatabase());
    }

    /**
     * Finds the token stored for an author by username, joining authors to authentications through
     * author_id. The username is lower-cased before a case-insensitive match. A null username
     * throws NullPointerException before any query runs.
     */
    public String lookupTokenForUser(String username) {
        SQLiteDatabase db = getReadableDatabase();
        Query q = new Query("authentications",
                new String[]{"token"});
        q.innerJoinToThis("author_id",
                "authors", "_id");
        q.caseInsensitiveFilter("username", username.toLowerCase());
        return q.oneAsString(db, "token");
    }

    /**
     * Selects every author whose username matches none of the given names and deletes their
     * authentication rows in one transaction; the author rows themselves stay. An empty set adds
     * no filter, so every author is selected. Returns the usernames of the selected authors, or an
     * empty set if the transaction failed. No change notification is sent.
     */
    public Iterable<String> prune(Set<String> usernames) {
        boolean pruned = true;
        Query q = new Query("authors",
                new String[]{"_id",
                "username",
                "email" });
        for (String username : usernames) {
            // Adds one exclusion condition per username, each lower-cased first.
            q.filterCaseInsensitiveNotIn("username", username.toLowerCase());
        }
        // get the list of authors to delete
        Iterable<ContentValues> deleted = q.many(getReadableDatabase());
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues vals : deleted) {
                AuthenticationTable.delete(db, vals.getAsLong("_id"));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Failed to remove users", e);
            pruned = false;
        } finally {
            db.endTransaction();
        }
        // Iterables.transform returns a lazy view that maps each row of deleted to its username
        // each time the result is iterated.
        return pruned
                ? Iterables.transform(deleted, new Function<ContentValues, String>() {
                    @Override
                    public String apply(ContentValues vals) {
                        return vals.getAsString("username");
                    }
                })
                : new HashSet<String>();
    }
}
