/*
 * Serves one news notemap together with its author's columns. A URI news_notemaps/<number> is
 * matched, the caller's projection is mapped to qualified columns of news_notemaps and authors,
 * and the id from the URI goes with the other query arguments to NewsNotemapsRepository. Unmatched
 * URIs return null.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.NewsNotemapsRepository;

import java.util.Map;

public class NewsNotemapsController extends Controller {
    /**
     * Reusing 2001 does not clash with other controllers, because each class keeps its own private
     * matcher.
     */
    private static final int MATCH_NEWS_NOTEMAP = 2001;
    /**
     * Values are table-qualified so that joined author columns stay distinct: authors_name becomes
     * authors.name next to news_notemaps.name. Both _id and news_notemap_id resolve to
     * news_notemaps._id.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    static {
        PROJECTION_MAP.put("_id", "news_notemaps._id");
        PROJECTION_MAP.put("news_notemap_id", "news_notemaps._id");
        PROJECTION_MAP.put("news_notemap_category", "news_notemaps.category");
        PROJECTION_MAP.put("news_notemap_name", "news_notemaps.name");
        PROJECTION_MAP.put("news_notemap_description", "news_notemaps.description");
        PROJECTION_MAP.put("news_notemap_created_at", "news_notemaps.created_at");
        PROJECTION_MAP.put("news_notemap_last_note_added_at", "news_notemaps.last_note_added_at");
        PROJECTION_MAP.put("news_notemap_image_url", "news_notemaps.cover_image_url");
        PROJECTION_MAP.put("news_notemap_link", "news_notemaps.link");
        PROJECTION_MAP.put("news_notemap_notecount", "news_notemaps.note_count");
        PROJECTION_MAP.put("authors_id", "authors._id");
        PROJECTION_MAP.put("authors_name", "authors.name");
        PROJECTION_MAP.put("authors_username", "authors.username");
        PROJECTION_MAP.put("authors_image_url", "authors.avatar_image_url");
    }

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private final NewsNotemapsRepository mRepo;

    public NewsNotemapsController(
        FinderyContract finderyContract,
        Context context,
        OpenHelper openHelper
    ) {
        MATCHER.addURI(finderyContract.authority(), "news_notemaps/#", MATCH_NEWS_NOTEMAP);
        mRepo = new NewsNotemapsRepository(context, finderyContract, openHelper);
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
        // The projection is rewritten before the URI is checked, so this runs even for a URI that
        // ends up unmatched.
        Iterable<String> internalProjection = transformInboundProjection(
            projection,
            new ProjectionTransform(PROJECTION_MAP)
        );
        switch(MATCHER.match(uri)) {
            case MATCH_NEWS_NOTEMAP:
                // getApiId, inherited from Controller, supplies the id from the matched
                // news_notemaps/# URI. Selection, arguments and sort order pass through unchanged.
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
