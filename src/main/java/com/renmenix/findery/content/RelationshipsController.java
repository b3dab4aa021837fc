/*
 * Serves relationship rows for authors, notes, notemaps and comments. Each of the four URI forms
 * ends in a numeric id and goes to its own repository, and all four repositories are built over
 * the same UserOpenHelper. One PROJECTION_MAP covers the columns of all four relationship tables,
 * and the caller's projection is transformed once before dispatch. An unmatched URI returns null.
 * The matcher and map are static, so the constructor's registrations apply to every instance.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.data.repositories.UserCommentsRepository;
import com.renmenix.findery.data.repositories.UserNotemapsRepository;
import com.renmenix.findery.data.repositories.UserNotesRepository;

import java.util.Map;

public class RelationshipsController extends Controller {

    /**
     * Codes are only compared within this class's matcher, so reusing 2001 to 2004 in other
     * controllers does not clash.
     */
    private static final int MATCH_USER_AUTHORS_RELATIONSHIPS = 2001;
    private static final int MATCH_USER_NOTES_RELATIONSHIPS = 2002;
    private static final int MATCH_USER_NOTEMAPS_RELATIONSHIPS = 2003;
    private static final int MATCH_USER_COMMENTS_RELATIONSHIPS = 2004;

    /**
     * Entries are grouped by table: authors, notes, notemaps and comments relationships. Each key
     * is an outward column name and each value a table-qualified column, so keys must stay unique
     * across all four groups because they share one map.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        PROJECTION_MAP.put("user_authors_relationships_author_id",
                "user_authors_relationships.author_id");
        PROJECTION_MAP.put("user_authors_relationships_is_current_user",
                "user_authors_relationships.is_current_user");
        PROJECTION_MAP.put("user_authors_relationships_is_blocked",
                "user_authors_relationships.is_blocked");
        PROJECTION_MAP.put("user_authors_relationships_is_blocking",
                "user_authors_relationships.is_blocking");
        PROJECTION_MAP.put("user_authors_relationships_is_following",
                "user_authors_relationships.is_following");
        PROJECTION_MAP.put("user_authors_relationships_is_followed",
                "user_authors_relationships.is_followed");


        PROJECTION_MAP.put("user_notes_relationships_note_id",
                "user_notes_relationships.note_id");
        PROJECTION_MAP.put("user_notes_relationships_can_commennt",
                "user_notes_relationships.can_comment");
        PROJECTION_MAP.put("user_notes_relationships_can_favorite",
                "user_notes_relationships.can_favorite");
        PROJECTION_MAP.put("user_notes_relationships_is_favorited",
                "user_notes_relationships.is_favorited");
        PROJECTION_MAP.put("user_notes_relationships_is_found",
                "user_notes_relationships.is_found");
        PROJECTION_MAP.put("user_notes_relationships_is_unfound",
                "user_notes_relationships.is_unfound");


        PROJECTION_MAP.put("user_notemaps_relationships_notemap_id",
                "user_notemaps_relationships.notemap_id");
        PROJECTION_MAP.put("user_notemaps_relationships_is_following",
                "user_notemaps_relationships.is_following");


        PROJECTION_MAP.put("user_comments_relationships_comment_id",
                "user_comments_relationships.comment_id");
        PROJECTION_MAP.put("user_cs_relationships_can_favorite",
                "user_comments_relationships.can_favorite");
        PROJECTION_MAP.put("user_cs_relationships_is_favorited",
                "user_comments_relationships.is_favorited");

    }

    private UserNotemapsRepository mUserNotemapsRepo;
    private UserAuthorsRepository mUserAuthorsRepo;
    private UserNotesRepository mUserNotesRepo;
    private UserCommentsRepository mUserCommentsRepo;

    /**
     * Builds the four repositories from the same contract, context and UserOpenHelper, then
     * registers one route per repository under contract.authority().
     */
    public RelationshipsController(FinderyContract controllerContract,
            Context context,
            UserOpenHelper userOpenHelper) {
        mUserAuthorsRepo = new UserAuthorsRepository(context,
                controllerContract,
                userOpenHelper);
        mUserNotesRepo = new UserNotesRepository(context,
                controllerContract,
                userOpenHelper);
        mUserNotemapsRepo = new UserNotemapsRepository(context,
                controllerContract,
                userOpenHelper);
        mUserCommentsRepo = new UserCommentsRepository(context,
                controllerContract,
                userOpenHelper);
        MATCHER.addURI(controllerContract.authority(),
                "users/relationships/#",
                MATCH_USER_AUTHORS_RELATIONSHIPS);
        MATCHER.addURI(controllerContract.authority(),
                "notes/relationships/#",
                MATCH_USER_NOTES_RELATIONSHIPS);
        MATCHER.addURI(controllerContract.authority(),
                "notemaps/relationships/#",
                MATCH_USER_NOTEMAPS_RELATIONSHIPS);
        MATCHER.addURI(controllerContract.authority(),
                "comments/relationships/#",
                MATCH_USER_COMMENTS_RELATIONSHIPS);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs,
            String sortOrder) {
        Cursor rv = null;
        // The projection is transformed before matching, so that work is done even when the URI
        // matches nothing and null is returned.
        Iterable<String> internalProjection = transformInboundProjection(projection,
                new ProjectionTransform(PROJECTION_MAP));
        switch (MATCHER.match(uri)) {
            case MATCH_USER_AUTHORS_RELATIONSHIPS:
                // The id from segment 2 is passed first, followed by the transformed projection
                // and the caller's selection, arguments and sort order unchanged; the other three
                // routes follow the same shape.
                rv = mUserAuthorsRepo.lookupRelationships(getApiId(uri, 2),
                        internalProjection,
                        selection,
                        selectionArgs,
                        sortOrder);
                break;

            case MATCH_USER_NOTES_RELATIONSHIPS:
                rv = mUserNotesRepo.lookupRelationships(getApiId(uri, 2),
                        internalProjection,
                        selection,
                        selectionArgs,
                        sortOrder);
                break;

            case MATCH_USER_NOTEMAPS_RELATIONSHIPS:
                rv = mUserNotemapsRepo.lookupRelationships(getApiId(uri, 2),
                        internalProjection,
                        selection,
                        selectionArgs,
                        sortOrder);
                break;

            // As the last case it needs no break, but a case added after it would need one.
            case MATCH_USER_COMMENTS_RELATIONSHIPS:
                rv = mUserCommentsRepo.lookupRelationships(getApiId(uri, 2),
                        internalProjection,
                        selection,
                        selectionArgs,
                        sortOrder);
        }
        // Null here means the URI matched none of the four routes; otherwise the repository's own
        // result is returned as is.
        return rv;
    }

}
