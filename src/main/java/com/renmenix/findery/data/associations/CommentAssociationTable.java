/*
 * Base for tables that link a comment to one other record. makeContentValues puts the comment id
 * under comment_id and the other id under the column the subclass names.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;

class CommentAssociationTable {
    protected interface Columns {
        String COMMENT_ID = "comment_id";
    }

    protected static ContentValues makeContentValues(long commentId, String otherColumn, long otherId) {
        final ContentValues vals = new ContentValues();
        vals.put(Columns.COMMENT_ID, commentId);
        vals.put(otherColumn, otherId);
        return vals;
    }
}
