/*
 * Base for tables that link an author to one other record. A subclass passes its second column
 * name and id, and makeContentValues builds the two-column row that the subclass inserts.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;

abstract class AuthorAssociationTable {
    protected interface Columns {
        String AUTHOR_ID = "author_id";
    }

    protected static ContentValues makeContentValues(long authorId, String otherColumn, long otherId) {
        final ContentValues vals = new ContentValues();
        vals.put(Columns.AUTHOR_ID, authorId);
        vals.put(otherColumn, otherId);
        return vals;
    }
}
