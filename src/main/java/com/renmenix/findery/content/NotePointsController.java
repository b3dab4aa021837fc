/*
 * Returns note coordinates for the note_points collection. The single pattern is the fixed path
 * note_points with no id. On a match, the mapped projection, selection and sort go to
 * NotePointsRepository, which receives no id; other URIs give null.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.NotePointsRepository;

import java.util.Map;

public class NotePointsController extends Controller {
    private static final int MATCH_NOTE_POINTS = 2001;
    /**
     * Four names are mapped, covering the id (as _id or notepoints_id) and latitude and longitude
     * of notepoints.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    static {
        PROJECTION_MAP.put("_id", "notepoints._id");
        PROJECTION_MAP.put("notepoints_id", "notepoints._id");
        PROJECTION_MAP.put("notepoints_latitude", "notepoints.latitude");
        PROJECTION_MAP.put("notepoints_longitude", "notepoints.longitude");
    }

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private NotePointsRepository mRepo;

    public NotePointsController(
        FinderyContract finderyContract,
        Context context,
        OpenHelper openHelper
    ) {
        // The repository is built before the pattern is registered. This order has no effect,
        // because neither call reads what the other sets up.
        mRepo = new NotePointsRepository(context, finderyContract, openHelper);
        MATCHER.addURI(finderyContract.authority(), "note_points", MATCH_NOTE_POINTS);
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
            case MATCH_NOTE_POINTS:
                rv = mRepo.lookup(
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
