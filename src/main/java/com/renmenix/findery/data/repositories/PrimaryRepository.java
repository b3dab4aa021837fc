package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.AuthorsTable;

import java.util.Map;

/**
 * Base for repositories of primary tables, adding author insertion and subset-join helpers.
 */
public abstract class PrimaryRepository extends Repository {

    protected PrimaryRepository(Context ctx,
                                FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    /**
     * Inserts the given authors into the database
     * @param db the database
     * @param allAuthors the authors for each id
     * @return the database ids of the inserted authors, keyed by the given ids
     */
    protected Map<Long, Long> insertAuthors(SQLiteDatabase db,
                                            Map<Long, ContentValues> allAuthors) {
        Map<Long, Long> rv = Maps.newHashMap();
        for (Map.Entry<Long, ContentValues> e : allAuthors.entrySet()) {
            Optional<Long> id = AuthorsTable.insertIfMissing(db, e.getValue());
            if (id.isPresent()) {
                rv.put(e.getKey(), id.get());
            }
        }
        return rv;
    }

    /**
     * Builds a query that can select items from the subset
     * @param subsetTable the subset table
     * @param subsetTableIdColumn the id column for the subset table
     * @param sourceTable the source table
     * @param sourceTableIdColumn the id column for the source table
     * @param projection the projection
     * @param selection the selection
     * @param selectionArgs the selection args
     * @param sortOrder the sort order
     */
    protected Query buildSubsetQuery(String subsetTable,
                                     String subsetTableIdColumn,
                                     String sourceTable,
                                     String sourceTableIdColumn,
                                     Iterable<String> projection,
                                     String selection,
                                     String[] selectionArgs,
                                     String sortOrder) {
        Query query = new Query(subsetTable, projection, selection,
                selectionArgs, sortOrder);
        query.innerJoinToThis(subsetTableIdColumn, sourceTable, sourceTableIdColumn);
        return query;
    }

}
