/*
 * Converts BlogFeature objects into rows of blog_features with the server id in _id. The rows are
 * inserted through the Tables insert-if-missing helpers, matched on _id, one at a time or in
 * batches.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.api.data.BlogFeature;
import com.renmenix.findery.data.Tables;

import java.util.List;

/**
 * The Table responsible for storing and organizing blog features.
 */
public class BlogFeaturesTable {

    /* Table name */
    public static final String TABLE = "blog_features";

    /* Column names */
    public interface Columns {
        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String BODY = "body";
        public static final String POST_URL = "post_url";
        public static final String CREATED_AT = "created_at";
    }

    /**
     * Returns null for a null feature so callers can skip it.
     */
    public static ContentValues make(BlogFeature blogFeature) {
        if (blogFeature == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(Columns.ID, blogFeature.getId());
        values.put(Columns.TITLE, blogFeature.getTitle());
        values.put(Columns.BODY, blogFeature.getBody());
        values.put(Columns.POST_URL, blogFeature.getPostUrl());
        // Stores the creation time as the long from getTime(). The feature must have a non-null
        // creation date, or this throws.
        values.put(Columns.CREATED_AT, blogFeature.getCreatedAt().getTime());

        return values;
    }

    /**
     * Passes false as the last argument to Tables.insertIfMissing, as the other tables here do.
     */
    public static long insertIfMissing(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertIfMissing(db, TABLE, vals, Columns.ID, false);
    }

    /**
     * Batch form that matches each row on _id and returns the list of ids that Tables reports.
     */
    public static List<Long> insertManyIfMissing(SQLiteDatabase db,
                                                 Iterable<ContentValues> toInsert) {
        return Tables.insertManyIfMissing(db, TABLE, toInsert, Columns.ID);
    }

}
