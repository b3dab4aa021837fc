/*
 * Serves one news note with its author and flag columns. A URI news_notes/<number> is matched, the
 * caller's column names are mapped through PROJECTION_MAP to qualified columns of news_notes,
 * authors and assoc_flagged_notes, and the id plus the remaining arguments go to
 * NewsNotesRepository. Any other URI gives a null cursor.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.NewsNotesRepository;

import java.util.Map;

public class NewsNotesController extends Controller {
    private static final int MATCH_NEWS_NOTE = 2001;
    /**
     * _id and news_note_id both resolve to news_notes._id. Author fields are prefixed authors_ so
     * they stay apart from the note's own columns, for example authors_image_url becomes
     * authors.avatar_image_url.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    static {
        PROJECTION_MAP.put("_id", "news_notes._id");
        PROJECTION_MAP.put("news_note_id", "news_notes._id");
        PROJECTION_MAP.put("news_note_category", "news_notes.category");
        PROJECTION_MAP.put("news_note_title", "news_notes.title");
        PROJECTION_MAP.put("news_note_message", "news_notes.message");
        PROJECTION_MAP.put("news_note_display_address", "news_notes.display_address");
        PROJECTION_MAP.put("news_note_image_url", "news_notes.image_url");
        PROJECTION_MAP.put("news_note_latitude", "news_notes.latitude");
        PROJECTION_MAP.put("news_note_longitude", "news_notes.longitude");
        PROJECTION_MAP.put("news_note_visibility", "news_notes.visibility");
        PROJECTION_MAP.put("news_note_created_at", "news_notes.created_at");
        PROJECTION_MAP.put("news_note_link", "news_notes.link");
        PROJECTION_MAP.put("news_note_favoriters_count", "news_notes.favoriters_count");
        PROJECTION_MAP.put("news_note_comments_count", "news_notes.comments_count");
        PROJECTION_MAP.put("news_note_has_external_media", "news_notes.has_external_media");
        PROJECTION_MAP.put("news_note_thumbnail_url", "news_notes.thumbnail_url");
        PROJECTION_MAP.put("authors_id", "authors._id");
        PROJECTION_MAP.put("authors_name", "authors.name");
        PROJECTION_MAP.put("authors_username", "authors.username");
        PROJECTION_MAP.put("authors_image_url", "authors.avatar_image_url");
        // This column is qualified with assoc_flagged_notes, so it only resolves in a query whose
        // FROM clause includes that table.
        PROJECTION_MAP.put("flagged_note_id", "assoc_flagged_notes.note_id");
    }

    /**
     * The matcher is static and private to this class, so the code 2001 here does not collide with
     * the same code in other controllers.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private final NewsNotesRepository mRepo;

    public NewsNotesController(
        FinderyContract finderyContract,
        Context context,
        OpenHelper openHelper
    ) {
        MATCHER.addURI(finderyContract.authority(), "news_notes/#", MATCH_NEWS_NOTE);
        mRepo = new NewsNotesRepository(context, finderyContract, openHelper);
    }

    @Override
    public Cursor query(
        Uri uri,
        String[] projection,
        String selection,
        String[] selectionArgs,
        String sortOrder
    ) {
        Cursor rv = null;
        // The projection is mapped once, before matching, and is passed on only when the URI
        // matches.
        Iterable<String> internalProjection = transformInboundProjection(
            projection,
            new ProjectionTransform(PROJECTION_MAP)
        );
        switch(MATCHER.match(uri)) {
            case MATCH_NEWS_NOTE:
                // getApiId takes the note id from the news_notes/# URI. Selection, arguments and
                // sort are forwarded exactly as received.
                rv = mRepo.lookup(
                    getApiId(uri),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
        }
        return rv;
    }

}
