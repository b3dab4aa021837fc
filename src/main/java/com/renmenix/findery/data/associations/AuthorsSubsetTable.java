/*
 * Base for tables that hold a plain list of author ids; makeContentValues fills author_id through
 * the inherited two-argument helper.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;

public abstract class AuthorsSubsetTable extends SubsetTable {
    public interface Columns {
        String AUTHOR_ID = "author_id";
    }
    protected static ContentValues makeContentValues(long authorId) {
        return makeContentValues(Columns.AUTHOR_ID, authorId);
    }

}
