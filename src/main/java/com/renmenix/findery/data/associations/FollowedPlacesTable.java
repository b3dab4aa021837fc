/*
 * Links authors to the places they follow. Links are added one at a time, and all places of one
 * author can be removed together.
 */
package com.renmenix.findery.data.associations;

import android.database.sqlite.SQLiteDatabase;

public class FollowedPlacesTable extends AuthorAssociationTable {
    public static final String TABLE = "assoc_author_places";

    public interface Columns extends AuthorAssociationTable.Columns {
        String PLACE_ID = "place_id";
    }
    /**
     * The author id fills author_id and the place id fills place_id, through the shared author
     * helper.
     */
    public static void insert(SQLiteDatabase db, long authorId, long placeId) {
        db.insert(TABLE, null, makeContentValues(authorId, Columns.PLACE_ID, placeId));
    }

    public static void clearPlaces(SQLiteDatabase db, long authorId) {
        db.delete(TABLE, String.format("%s=?", Columns.AUTHOR_ID), new String[] { Long.toString(authorId)});
    }
}
