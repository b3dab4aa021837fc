/*
 * Answers read-only tag queries. A content URI is matched against three patterns: all tags, the
 * tags of one note, or the tags of one author. The matching TagsRepository lookup then returns the
 * cursor. The caller's projection is first passed to transformInboundProjection with
 * PROJECTION_MAP, which pairs public column names with table-qualified ones. The constructor
 * registers the URI patterns under the contract's authority, so an instance must exist before
 * query can match anything.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.TagsRepository;

import java.util.Map;

public class TagsController extends Controller {
    private static final int MATCH_NOTE_TAGS = 2001;
    private static final int MATCH_AUTHOR_TAGS = 2002;
    private static final int MATCH_TAGS = 2003;

    /**
     * Both "_id" and "tags_id" pair with "tags._id", so either name selects the tag id.
     */
    private static final Map<String, String> PROJECTION_MAP;
    static {
        PROJECTION_MAP = Maps.newHashMap();
        PROJECTION_MAP.put(BaseColumns._ID, "tags._id");
        PROJECTION_MAP.put("tags_id", "tags._id");
        PROJECTION_MAP.put("tags_name", "tags.name");
    }

    /**
     * Static, so every instance adds its contract's patterns to this same matcher.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private TagsRepository mRepo;

    public TagsController(FinderyContract contract, Context ctx,
            OpenHelper helper) {
        mRepo = new TagsRepository(ctx, contract, helper);

        MATCHER.addURI(contract.authority(), "authors/#/tags", MATCH_AUTHOR_TAGS);
        MATCHER.addURI(contract.authority(), "notes/#/tags", MATCH_NOTE_TAGS);
        MATCHER.addURI(contract.authority(), "tags", MATCH_TAGS);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        Cursor rv = null;

        final Iterable<String> internalProjection = transformInboundProjection(projection,
                new ProjectionTransform(PROJECTION_MAP));

        final int match = MATCHER.match(uri);

        switch (match) {
            case MATCH_TAGS:
                rv = mRepo.lookup(internalProjection, selection, selectionArgs, sortOrder);
                break;

            // Path segment 1 is the note id, the number in "notes/#/tags".
            case MATCH_NOTE_TAGS:
                rv = mRepo.lookupNoteTags(getApiId(uri, 1), transformInboundProjection(projection,
                        new ProjectionTransform(PROJECTION_MAP)), selection, selectionArgs,
                        sortOrder);
                break;

            // The author id is read from path segment 1, the number in "authors/#/tags".
            case MATCH_AUTHOR_TAGS:
                rv = mRepo.lookupForAuthor(getApiId(uri, 1), internalProjection, selection,
                        selectionArgs, sortOrder);
                break;

            // A URI matching no pattern leaves rv null, so query returns null.
            default:
        }
        return rv;
    }
}
