/*
 * Keeps the locally stored news feed by category: it saves news items with the notes, notemaps,
 * places, comments and external media they refer to, reads items per category and clears a
 * category. Every insert is insert-if-missing, so repeated rows are kept unchanged. insert and
 * insertNewGlobalNote notify a category's URI only when a news item in it was newly added.
 * Self-managed transactions log and roll back on failure, while clearNews runs within a caller's
 * DatabaseTransaction.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Maps;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.CommentsTable;
import com.renmenix.findery.data.primary.ExternalMediaTable;
import com.renmenix.findery.data.primary.NewsNotemapsTable;
import com.renmenix.findery.data.primary.NewsNotesTable;
import com.renmenix.findery.data.primary.NewsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.PlacesTable;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class NewsRepository extends Repository {

    public NewsRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    public void insertNewGlobalNote(ContentValues it, ContentValues note) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // The item's insert result alone decides the notification; the note is stored either
            // way, and category 1 is the one notified.
            boolean added = maybeInsertItem(db, it);
            maybeInsertNote(db, note);
            if (added) changed(1);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.w("failed to complete transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    public void deleteNoteNewsItem(long noteId) {
        SQLiteDatabase db = getWritableDatabase();
        Timber.d("deleting note related news");

        db.beginTransaction();
        try {
            NewsTable.deleteNoteNews(db, noteId);
            // Categories 2 and 1 are both notified whether or not any row was removed.
            changed(2);
            changed(1);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The lists are parallel: index i of news, notes, notemaps, comments, places and externalMedia
     * all belong to categories.get(i), so each needs at least categories.size() entries, or the
     * IndexOutOfBoundsException is caught, the transaction rolls back and false is returned.
     */
    public boolean insert(List<Integer> categories,
                       List<ContentValues> news,
                       List<ContentValues> notes,
                       List<ContentValues> notemaps,
                       List<ContentValues> comments,
                       List<ContentValues> places,
                       List<ContentValues> externalMedia) {
        boolean rv = false;
        // Tracks per category whether any of its items was new, so each category is notified once
        // after the loop rather than once per item.
        Map<Integer, Boolean> categoriesAdded = Maps.newHashMap();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < categories.size(); i++) {
                if (!categoriesAdded.containsKey(categories.get(i))) {
                    categoriesAdded.put(categories.get(i), false);
                }
                boolean added = maybeInsertItem(db, news.get(i));
                // Null entries in notes, notemaps, places, comments and media are skipped, while
                // the news item itself is always passed on.
                maybeInsertNewsNote(db, notes.get(i), categories.get(i));
                maybeInsertNewsNotemap(db, notemaps.get(i), categories.get(i));
                maybeInsertPlace(db, places.get(i));
                maybeInsertComment(db, comments.get(i));
                maybeInsertExternalMedia(db, externalMedia.get(i));
                // ORs this item's result into the category's flag; e.g. categories [3, 3, 5] where
                // only the first item is new ends as {3: true, 5: false}, so only category 3 is
                // notified and true is returned.
                categoriesAdded.put(categories.get(i), added || categoriesAdded.get(categories.get(i)));
            }

            for (Map.Entry<Integer, Boolean> entry : categoriesAdded.entrySet()) {
                if (entry.getValue()) {
                    changed(entry.getKey().intValue());
                    rv = true;
                }
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Timber.w("failed to complete transaction", e);
        } finally {
            db.endTransaction();
        }
        return rv;
    }

    private boolean maybeInsertItem(SQLiteDatabase db, ContentValues it) {
        // -1 from insertIfMissing means no row was written, which counts here as the item already
        // being present.
        return NewsTable.insertIfMissing(db, it) != -1;
    }

    private void maybeInsertNote(SQLiteDatabase db, ContentValues note) {
        if (null != note) {
            NotesTable.insertIfMissing(db, note);
        }
    }

    private void maybeInsertNotemap(SQLiteDatabase db, ContentValues notemap) {
        if (null != notemap) {
            NotemapsTable.insertIfMissing(db, notemap);
        }
    }

    private void maybeInsertNewsNote(SQLiteDatabase db, ContentValues note, int category) {
        if (null != note) {
            // Writes the category into the caller's ContentValues, which stays changed after the
            // call.
            note.put("category", category);
            NewsNotesTable.insertIfMissing(db, note);
        }
    }

    private void maybeInsertNewsNotemap(SQLiteDatabase db, ContentValues notemap, int category) {
        if (null != notemap) {
            notemap.put("category", category);
            NewsNotemapsTable.insertIfMissing(db, notemap);
        }
    }

    private void maybeInsertPlace(SQLiteDatabase db, ContentValues place) {
        if (null != place) {
            PlacesTable.insertIfMissing(db, place);
        }
    }

    private void maybeInsertComment(SQLiteDatabase db, ContentValues comment) {
        if (null != comment) {
            CommentsTable.insertIfMissing(db, comment);
        }
    }

    private void maybeInsertExternalMedia(SQLiteDatabase db, ContentValues media) {
        if (null != media) {
            ExternalMediaTable.insertIfMissing(db, media);
        }
    }

    public Cursor lookup(int category, Iterable<String> projection, String selection, String[] selectionArgs, String sortOrder) {
        Query q = new Query("news", projection, selection, selectionArgs, sortOrder);
        // Newest first by created_at, restricted to one category.
        q.orderDescending("created_at");
        q.filter("category", category);
        return q.cursor(getReadableDatabase());
    }

    private void changed(int category) {
        changed(contract().newsCategoryUri(category));
    }

    public boolean exists(long apiId) {
        // Only _id is selected, since the query just checks whether any row matches.
        Query q = new Query("news", new String[]{ "_id" });
        q.filter("_id", apiId);
        return q.hasResults(getReadableDatabase());
    }

    public void clearNews(DatabaseTransaction transaction, int category) {
        SQLiteDatabase db = transaction.getWritableDatabase();
        // The URI is handed to the caller's transaction before the deletes; news, news notes and
        // news notemaps of the category are cleared together and commit or roll back with that
        // transaction.
        transaction.changed(contract().newsCategoryUri(category));
        NewsTable.clearNewsByCategory(db, category);
        NewsNotesTable.clearByCategory(db, category);
        NewsNotemapsTable.clearByCategory(db, category);
    }

}
