/*
 * Routes notemap queries: the full list, one notemap, nearby, notable, location and search lists,
 * and lists per note, per author, per followed author and per destination. The constructor builds
 * one NotemapsRepository and registers ten patterns on the class's static matcher. query maps the
 * caller's projection through PROJECTION_MAP once, then switches on the match code and calls the
 * repository method for that list. Patterns containing # carry an id read by getApiId, and both
 * author lists also pass a limit from getLimit; an unmatched URI yields null.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.NotemapsRepository;

import java.util.Map;

public class NotemapsController extends Controller {

    /**
     * Codes 2001 to 2010 pair one to one with the patterns registered in the constructor. They are
     * private to this class's matcher.
     */
    private static final int MATCH_NOTEMAPS = 2001;
    private static final int MATCH_NOTEMAP = 2002;
    private static final int MATCH_NOTEMAPS_NEARBY = 2003;
    private static final int MATCH_NOTEMAPS_NOTABLE = 2004;
    private static final int MATCH_NOTE_NOTEMAPS = 2005;
    private static final int MATCH_AUTHOR_NOTEMAPS = 2006;
    private static final int MATCH_NOTEMAPS_LOCATION = 2007;
    private static final int MATCH_NOTEMAPS_FOLLOWED = 2008;
    private static final int MATCH_NOTEMAPS_SEARCH = 2009;
    private static final int MATCH_NOTEMAPS_DESTINATION = 2010;

    /**
     * Callers use the keys exactly as listed: notemap_content_type has a singular prefix, unlike
     * the other notemaps_ keys. Both _id and notemaps_id resolve to notemaps._id.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    static {
        PROJECTION_MAP.put("_id", "notemaps._id");
        PROJECTION_MAP.put("notemaps_id", "notemaps._id");
        PROJECTION_MAP.put("notemaps_name", "notemaps.name");
        PROJECTION_MAP.put("notemaps_description", "notemaps.description");
        PROJECTION_MAP.put("notemaps_created_at", "notemaps.created_at");
        PROJECTION_MAP.put("notemaps_last_note_added_at",
            "notemaps.last_note_added_at");
        PROJECTION_MAP.put("notemaps_image_url", "notemaps.cover_image_url");
        PROJECTION_MAP.put("notemaps_link", "notemaps.link");
        PROJECTION_MAP.put("notemaps_notecount", "notemaps.note_count");
        PROJECTION_MAP.put("notemap_content_type", "notemaps.content_type");
        PROJECTION_MAP.put("authors_id", "authors._id");
        PROJECTION_MAP.put("authors_name", "authors.name");
        PROJECTION_MAP.put("authors_username", "authors.username");
        PROJECTION_MAP.put("authors_image_url", "authors.avatar_image_url");
    }

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private NotemapsRepository mRepo;

    public NotemapsController(
        FinderyContract finderyContract,
        Context context,
        OpenHelper openHelper
    ) {
        mRepo = new NotemapsRepository(context, finderyContract, openHelper);
        // UriMatcher's # matches digits only, so literal segments such as nearby, notable,
        // location and search can never be taken for notemaps/#. The order of registration
        // therefore does not change results.
        MATCHER.addURI(finderyContract.authority(), "notemaps", MATCH_NOTEMAPS);
        MATCHER.addURI(
            finderyContract.authority(),
            "notemaps/nearby",
            MATCH_NOTEMAPS_NEARBY
        );
        MATCHER.addURI(
            finderyContract.authority(),
            "notemaps/notable",
            MATCH_NOTEMAPS_NOTABLE
        );
        MATCHER.addURI(finderyContract.authority(), "notemaps/#", MATCH_NOTEMAP);
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/#/notemaps",
            MATCH_NOTE_NOTEMAPS
        );
        MATCHER.addURI(finderyContract.authority(), "authors/#/notemaps", MATCH_AUTHOR_NOTEMAPS);
        MATCHER.addURI(finderyContract.authority(), "notemaps/location", MATCH_NOTEMAPS_LOCATION);
        // This pattern has four segments and authors/#/notemaps has three, so a URI matches at
        // most one of them.
        MATCHER.addURI(
            finderyContract.authority(),
            "authors/#/notemaps/followed",
            MATCH_NOTEMAPS_FOLLOWED
        );
        MATCHER.addURI(finderyContract.authority(), "notemaps/search", MATCH_NOTEMAPS_SEARCH);
        MATCHER.addURI(
            finderyContract.authority(),
            "destinations/#/notemaps",
            MATCH_NOTEMAPS_DESTINATION
        );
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
        Iterable<String> internalProjection = transformInboundProjection(
            projection,
            new ProjectionTransform(PROJECTION_MAP)
        );
        switch(MATCHER.match(uri)) {
            case MATCH_NOTEMAPS:
                rv = mRepo.lookup(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTEMAP:
                // The id comes from the single # in notemaps/#, read with the one-argument
                // getApiId.
                rv = mRepo.lookup(
                    getApiId(uri),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTE_NOTEMAPS:
                // Index 1 is where the # sits in notes/#/notemaps, whose segments for
                // notes/5/notemaps are notes, 5 and notemaps. The author, followed and destination
                // patterns also have their id second and use the same index.
                rv = mRepo.lookupForNote(
                    getApiId(uri, 1),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTEMAPS_NEARBY:
                rv = mRepo.lookupNearby(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTEMAPS_NOTABLE:
                rv = mRepo.lookupNotable(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_AUTHOR_NOTEMAPS:
                // Along with the author id, getLimit reads a row limit from the URI; the followed
                // list below takes both the same way.
                rv = mRepo.lookupForAuthor(
                    getApiId(uri, 1),
                    getLimit(uri),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTEMAPS_LOCATION:
                rv = mRepo.lookupLocationNotemaps(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTEMAPS_FOLLOWED:
                // Uses the same author id and limit as the plain author list, but for the
                // four-segment followed path and a different repository method.
                rv = mRepo.lookupFollowedNotemaps(
                    getApiId(uri, 1),
                    getLimit(uri),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTEMAPS_SEARCH:
                rv = mRepo.lookupSearchResults(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTEMAPS_DESTINATION:
                // Destination lists take the id from segment 1 of destinations/#/notemaps and read
                // no limit.
                rv = mRepo.lookupForDestination(
                    getApiId(uri, 1),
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
