/*
 * Base for tables that link a notemap to one other record. makeContentValues writes the notemap id
 * under notemap_id and the other id under the given column.
 */
package com.renmenix.findery.data.associations;

import android.content.ContentValues;

abstract class NotemapAssociationTable {
    protected interface Columns extends NotemapsSubsetTable.Columns {}

    protected static ContentValues makeContentValues(long notemapId, String otherColumn, long otherId) {
        final ContentValues vals = new ContentValues();
        vals.put(Columns.NOTEMAP_ID, notemapId);
        vals.put(otherColumn, otherId);
        return vals;
    }
}
