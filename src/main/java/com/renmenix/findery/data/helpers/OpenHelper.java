/*
 * Opens a SQLite database through SQLiteAssetHelper and can wipe its contents. clear runs a DELETE
 * on each name from getAllTables inside one transaction. If every delete succeeds the transaction
 * commits; if any delete throws, it ends without being marked successful and all the deletes roll
 * back. Subclasses extend the list by overriding getAllTables.
 */
package com.renmenix.findery.data.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.Arrays;

import timber.log.Timber;

public class OpenHelper extends SQLiteAssetHelper {

    /**
     * Passes a null cursor factory, so the default cursor is used.
     */
    public OpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Resets all data within the currently connected database.
     * @return true if successful
     */
    public boolean clear() {
        // Stays false unless the loop completes without an exception.
        boolean isSuccessful = false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Iterable<String> allTables = getAllTables();
            for (String tableName : allTables) {
                Timber.d(String.format("clearing table (name=%s)", tableName));
                db.delete(tableName, null, null);
            }

            isSuccessful = true;
            // Must come after the last delete, because endTransaction commits only when this was
            // called first.
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Timber.e("error clearing", e);
        }
        finally {
            // Runs on both success and failure, so the transaction is always closed.
            db.endTransaction();
        }
        return isSuccessful;
    }

    /**
     * Names of all tables emptied by {@link #clear()}.
     */
    protected Iterable<String> getAllTables() {
        // Only rows are removed, not tables. A name with no matching table makes delete throw,
        // which rolls back the whole clear.
        String[] tables = new String[] {
            /** Primary Tables */
            "notemaps",
            "authors",
            "notes",
            "places",
            "tags",
            "blog_features",
            "comments",
            "news",

            /** Association/junction Tables */
            "assoc_notemap_note",
            "assoc_nearby_notemaps",
            "assoc_nearby_notes",
            "assoc_notable_notemaps",
            "assoc_notable_notes",
            "assoc_map_notes",
            "assoc_author_note_finder",
            "assoc_note_tag",
            "assoc_location_notes",
            "assoc_location_notemaps",
            "assoc_author_followers",
            "assoc_author_favorites",
            "assoc_author_favorite_comments",
            "assoc_notemap_followed",
            "assoc_author_places",

            /** Search Table junctions */
            "assoc_search_notes",
            "assoc_search_notemaps",
            "assoc_search_places",
            "assoc_search_authors",

            "notepoints",
        };
        return Arrays.asList(tables);
    }
}
