package com.renmenix.findery.data.associations;

import android.content.ContentValues;

/**
 * Base class for representing a subset of a {@link com.renmenix.findery.data.primary} Table w/ its
 * own additional metadata (i.e. UserTables or DetailsTables)
 */
class SubsetTable {

    /**
     * Makes a ContentValues record consisting of a single Long field as the one used to
     * associate this record w/ the primary related Table (i.e. the bound subset)
     */
    protected static ContentValues makeContentValues(String idColumn, long associatedId) {
        // The record holds just this one id field, and callers add the subset's own columns to it.
        ContentValues values = new ContentValues();
        values.put(idColumn, associatedId);

        return values;
    }
}
