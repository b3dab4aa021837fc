/*
 * Base for tables that hold a plain list of notemap ids; makeContentValues fills notemap_id
 * through the inherited helper.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;

public abstract class NotemapsSubsetTable extends SubsetTable {
    public interface Columns {
        String NOTEMAP_ID = "notemap_id";
    }

    protected static ContentValues makeContentValues(long notemapId) {
        return makeContentValues(Columns.NOTEMAP_ID, notemapId);
    }
}
