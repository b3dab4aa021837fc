/*
 * Defines one method that takes a database and a collection of notemap ids and associates them;
 * implementors decide what they are linked to.
 */
package com.renmenix.findery.data.repositories;

import android.database.sqlite.SQLiteDatabase;

public interface IAssociateMany {
    public void associate(SQLiteDatabase db, Iterable<Long> notemapIds);
}
