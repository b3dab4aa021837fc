/*
 * Base for tables that hold a plain list of place ids; makeContentValues fills place_id through
 * the inherited helper.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;

public abstract class PlacesSubsetTable extends SubsetTable {
    public interface Columns {
        String place_id = "place_id";
    }

    protected static ContentValues makeContentValues(long placeId) {
        return makeContentValues(Columns.place_id, placeId);
    }
}
