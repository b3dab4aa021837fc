/*
 * Routes place queries to PlacesRepository by URI: the place of a note, the places an author
 * follows, and a single place. Each route passes an id taken from the URI, the projection
 * transformed with PROJECTION_MAP, and the caller's selection, arguments and sort order; an
 * unmatched URI returns null. The matcher is static and filled by the constructor, so every
 * instance shares its routes.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.PlacesRepository;

import java.util.Map;

public class PlacesController extends Controller {
    /**
     * These codes are only compared within this class's own matcher, so other controllers reusing
     * 2001 do not clash with them.
     */
    private static final int MATCH_NOTE_PLACE = 2001;
    private static final int MATCH_AUTHOR_FOLLOWED_PLACES = 2002;
    private static final int MATCH_PLACE = 2003;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();

    static {
        PROJECTION_MAP.put("_id", "places._id");
        // _id and places_id both map to places._id, so either outward name yields the row id.
        PROJECTION_MAP.put("places_id", "places._id");
        PROJECTION_MAP.put("places_name", "places.name");
        PROJECTION_MAP.put("places_address", "places.address");
        PROJECTION_MAP.put("places_latitude", "places.latitude");
        PROJECTION_MAP.put("places_longitude", "places.longitude");
        PROJECTION_MAP.put("places_neighborhood", "places.neighborhood");
        PROJECTION_MAP.put("places_city", "places.city");
    }

    private PlacesRepository mRepo;

    public PlacesController(FinderyContract contract, Context ctx, OpenHelper helper) {
        mRepo = new PlacesRepository(ctx, contract, helper);
        MATCHER.addURI(contract.authority(), "notes/#/place", MATCH_NOTE_PLACE);
        MATCHER.addURI(contract.authority(), "authors/#/followed_places", MATCH_AUTHOR_FOLLOWED_PLACES);
        MATCHER.addURI(contract.authority(), "places/#", MATCH_PLACE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor rv = null;

        switch (MATCHER.match(uri)) {
            case MATCH_NOTE_PLACE:
                rv = mRepo.lookupPlaceForNote(
                        getApiId(uri, 1),
                        transformInboundProjection(
                                projection,
                                new ProjectionTransform(PROJECTION_MAP)),
                        selection,
                        selectionArgs,
                        sortOrder);
                break;

            case MATCH_AUTHOR_FOLLOWED_PLACES:
                rv = mRepo.lookupFollowedForAuthor(
                        getApiId(uri, 1),
                        transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)),
                        selection,
                        selectionArgs,
                        sortOrder);
                break;

            // This route calls getApiId without an index, unlike the two routes above, where the
            // id is segment 1.
            case MATCH_PLACE:
                rv = mRepo.lookupPlace(
                        getApiId(uri),
                        transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)),
                        selection,
                        selectionArgs,
                        sortOrder);
                break;
        }
        return rv;
    }

}
