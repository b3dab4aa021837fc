/*
 * Answers queries for news items filtered by a numeric category. A URI of the form news/<number>
 * is matched, and its last segment becomes the category. The caller's column names are rewritten
 * through PROJECTION_MAP, and the remaining query arguments go to NewsRepository; any other URI
 * yields a null cursor.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.NewsRepository;

import java.util.Map;

import timber.log.Timber;

public class NewsController extends Controller {

    private static final int MATCH_NEWS_CATEGORY = 2001;

    /**
     * Keys are the names a caller may request and values are columns qualified with the news
     * table; both _id and news_id resolve to news._id, so either returns the row id.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    static {
        PROJECTION_MAP.put("_id", "news._id");
        PROJECTION_MAP.put("news_id", "news._id");
        PROJECTION_MAP.put("news_created_at", "news.created_at");
        PROJECTION_MAP.put("news_type", "news.type");
        PROJECTION_MAP.put("news_note_id", "news.note_api_id");
        PROJECTION_MAP.put("news_user_id", "news.user_api_id");
        PROJECTION_MAP.put("news_followee_id",
            "news.followee_api_id");
        PROJECTION_MAP.put("news_place_id", "news.place_api_id");
        PROJECTION_MAP.put("news_notemap_id", "news.notemap_api_id");
        PROJECTION_MAP.put("news_comment_id", "news.comment_api_id");
    }

    private final NewsRepository mRepo;

    /**
     * The matcher is static and private, so all instances of this class share it and the
     * constructor registers its pattern there.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public NewsController(
        FinderyContract finderyContract,
        Context context,
        OpenHelper openHelper
    ) {
        MATCHER.addURI(finderyContract.authority(), "news/#", MATCH_NEWS_CATEGORY);
        mRepo = new NewsRepository(context, finderyContract, openHelper);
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
        switch(MATCHER.match(uri)) {
            case MATCH_NEWS_CATEGORY:
                // The projection is transformed only after a match, so an unmatched URI returns
                // null without using the map.
                rv = query(
                    getCategory(uri),
                    transformInboundProjection(
                        projection,
                        new ProjectionTransform(PROJECTION_MAP)
                    ),
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
        }
        return rv;
    }

    private Cursor query(
        int category,
        Iterable<String> projection,
        String selection,
        String[] selectionArgs,
        String sortOrder
    ) {
        return mRepo.lookup(category, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Integer.decode reads the segment, so a leading zero makes it octal: news/010 gives 8 while
     * news/42 gives 42. A number too large for int, such as news/99999999999, throws
     * NumberFormatException, which is logged, and -1 is returned.
     */
    private int getCategory(Uri uri) {
        int rv = -1;
        try {
            rv = Integer.decode(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            Timber.w("failed to extract category from " + uri);
        }
        return rv;
    }
}
