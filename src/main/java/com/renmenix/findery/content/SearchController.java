/*
 * Answers a single search route, search/# under the contract's authority, by passing the numeric
 * segment, the transformed projection and the caller's selection, arguments and sort order to
 * SearchRepository.lookup; other URIs return null.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.SearchRepository;

import java.util.Map;

public class SearchController extends Controller {

    private static final int MATCH_COUNT = 2001;

    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private final SearchRepository mRepo;
    static {
        PROJECTION_MAP.put("search_count", "search.count");
    }

    public SearchController(
            FinderyContract contract,
            Context context,
            OpenHelper openHelper) {
        mRepo = new SearchRepository(context, contract, openHelper);
        // The matcher is static, so this route, added on each construction, is seen by every
        // instance.
        MATCHER.addURI(contract.authority(),
                "search/#",
                MATCH_COUNT);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor rv = null;
        Iterable<String> internalProjection = transformInboundProjection(
                projection,
                new ProjectionTransform(PROJECTION_MAP));
        switch (MATCHER.match(uri)) {

            case MATCH_COUNT:
                rv = mRepo.lookup(
                        getInt(uri, 1),
                        internalProjection,
                        selection,
                        selectionArgs,
                        sortOrder);
                break;
        }
        return rv;
    }

}
