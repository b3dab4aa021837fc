package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Function;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.NoteTagTable;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.TagsTable;

import java.util.Collection;
import java.util.List;

import timber.log.Timber;

/**
 * Tag queries always join through assoc_note_tag and group by tag name, so each name appears once.
 */
public class TagsRepository extends PrimaryRepository {
    public TagsRepository(Context ctx, FinderyContract contract, OpenHelper openHelper) {
        super(ctx, contract, openHelper);
    }

    /**
     * General looks up for a list of tags
     * @param projection the projection to return
     * @param selection the selection
     * @param selectionArgs the arguments for the selection
     * @param sortOrder the sort order
     * @return the cursor
     */
    public Cursor lookup(Iterable<String> projection,
                         String selection,
                         String[] selectionArgs,
                         String sortOrder) {
        // -1 means no tag id filter, so every tag is returned.
        return lookup(-1, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * An apiId of -1 returns every tag, while any other value returns at most one row.
     */
    public Cursor lookup(final long apiId, Iterable<String> projection,
                         String selection,
                         String[] selectionArgs,
                         String sortOrder) {
        return lookup(projection, selection, selectionArgs, sortOrder,
                new Function<Query, Query>() {
                    @Override
                    public Query apply(Query q) {
                        if (-1 != apiId) {
                            q.filter("tags", "_id", apiId);
                            q.limit(1);
                        }
                        return q;
                    }
                });
    }

    /**
     * Looks up tags for the given author api id
     * @param authorApiId the author api id
     * @param projection the projection to be returned
     * @param selection the selection
     * @param selectionArgs the selection args
     * @param sortOrder the sort order
     * @return the cursor
     */
    public Cursor lookupForAuthor(final long authorApiId,
                                  Iterable<String> projection,
                                  String selection,
                                  String[] selectionArgs,
                                  String sortOrder) {
        return lookup(projection, selection, selectionArgs, sortOrder,
                new Function<Query, Query>() {
                    @Override
                    public Query apply(Query q) {
                        // Joins notes to authors; an authorApiId of -1 leaves all authors and so
                        // returns every tag.
                        q.innerJoin("notes", "author_id",
                                "authors", "_id");
                        if (authorApiId != -1) {
                            q.filter("authors", "_id", authorApiId);
                        }
                        return q;
                    }
                });
    }

    /**
     * Looks up the tags cursor with optional template queries
     * @param sortOrder the sort order
     * @param extend a template that reduces the queries, returning null to cancel it
     * @return the cursor
     */
    private Cursor lookup(Iterable<String> projection, String selection,
                          String[] selectionArgs,
                          String sortOrder,
                          Function<Query, Query> extend) {
        Query q = new Query("tags", projection,
                selection, selectionArgs,
                sortOrder);
        q.associateToThis("_id", "notes",
                "_id", "assoc_note_tag",
                "tag_id", "note_id");
        // Grouping by name merges rows from several notes that share a tag, so per-note columns in
        // the projection come from an arbitrary row.
        q.groupBy("tags.name");
        Cursor rv = null;
        // extend runs after the base joins and grouping, so its filters narrow the grouped query.
        if (null != extend) q = extend.apply(q);
        if (null != q) rv = q.cursor(getReadableDatabase());
        return rv;
    }

    public String lookupNameForApiId(long tagApiId) {
        return TagsTable.lookupNameForApiId(getReadableDatabase(), tagApiId);
    }

    public Cursor lookupNoteTags(long noteApiId,
                                 Iterable<String> projection,
                                 String selection,
                                 String[] selectionArgs,
                                 String sortOrder) {
        Query q = new Query("tags", projection,
                selection, selectionArgs, sortOrder);
        q.associateToThis("_id", "notes",
                "_id", "assoc_note_tag", "tag_id",
                "note_id");
        q.filter("notes", "_id", noteApiId);
        return q.cursor(getReadableDatabase());
    }

    /**
     * Inserts the tags into the database with the given api list
     * @param noteApiId the note api id
     * @param tags the tags to add
     */
    public void insertManyForNote(long noteApiId, List<ContentValues> tags) {
        Timber.d("updating database");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            List<Long> apiIds = TagsTable.insertManyIfMissing(db, tags);
            Timber.d("associating with finders table");
            associateNote(db, noteApiId, apiIds);
            db.setTransactionSuccessful();
            changed(contract().noteTagsUri(noteApiId));
        } catch (Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Not transactional; it removes all tag links for the note in one call.
     */
    public void clearNote(long noteApiId) {
        SQLiteDatabase db = getWritableDatabase();
        NoteTagTable.clear(db, noteApiId);
    }

    private void associateNote(SQLiteDatabase db,
                               long noteApiId,
                               Collection<Long> tagDbIds) {
        for (long tagId : tagDbIds) {
            NoteTagTable.insert(db, noteApiId, tagId);
        }
    }

}
