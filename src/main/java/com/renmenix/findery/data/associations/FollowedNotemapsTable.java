/*
 * Records which notemaps each author follows, one row per author and notemap. Rows are added,
 * removed for an author or for a single pair, and checked for existence through a Query.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.data.Query;

public class FollowedNotemapsTable extends NotemapAssociationTable {
    public static final String TABLE = "assoc_notemap_followed";

    /**
     * Merges both column sets, so NOTEMAP_ID and AUTHOR_ID resolve through one interface.
     */
    public interface Columns extends NotemapAssociationTable.Columns, AuthorAssociationTable.Columns {}

    public static void insert(SQLiteDatabase db,
                              long notemapId, long authorId) {
        // The notemap id goes first because the notemap helper writes its own id under notemap_id.
        db.insert(TABLE, null, makeContentValues(notemapId, Columns.AUTHOR_ID, authorId));
    }

    /**
     * Removes every notemap the author follows.
     */
    public static void clear(SQLiteDatabase db,
                             long authorId) {
        db.delete(TABLE, String.format("%s=?", Columns.AUTHOR_ID), new String[] { Long.toString(authorId) });
    }

    public static void deleteNotemapForAuthor(SQLiteDatabase db, long authorId, long notemapId) {
        db.delete(TABLE, String.format("%s=? AND %s=?", Columns.AUTHOR_ID, Columns.NOTEMAP_ID), new String[] {Long.toString(authorId), Long.toString(notemapId)});
    }

    /**
     * Filters on both ids and reports whether any row comes back. The parameter order differs from
     * insert: after insert(db, 4, 7), which is notemap 4 and author 7, exists(db, 7, 4) returns
     * true.
     */
    public static boolean exists(SQLiteDatabase db, long authorId, long notemapId) {
        final Query q = new Query(TABLE, new String[] { Columns.AUTHOR_ID, Columns.NOTEMAP_ID});
        q.filter(Columns.AUTHOR_ID, authorId);
        q.filter(Columns.NOTEMAP_ID, notemapId);
        return q.hasResults(db);
    }
}
