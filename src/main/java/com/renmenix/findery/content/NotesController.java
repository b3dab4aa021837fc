/*
 * Routes note queries to one of two repositories. General, location, single-note, notemap, author,
 * favorite, search, tag and destination queries go to NotesRepository. The personal, sent,
 * received and flagged views go to UserNotesRepository. The constructor creates both repositories
 * and registers seventeen patterns on the static matcher. query maps the caller's column names
 * through PROJECTION_MAP once, then switches on the match code. Ids come from getApiId, the author
 * and favorite lists add a limit from getLimit, and the notemap list gets a default sort when none
 * is given; unmatched URIs return null.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.data.repositories.UserNotesRepository;

import java.util.Map;

public class NotesController extends Controller {

    /**
     * Each code pairs with exactly one pattern in the constructor and one case in query. The
     * values are private to this class's matcher, so repeating codes used by other controllers is
     * harmless.
     */
    private static final int MATCH_NOTES = 2001;
    private static final int MATCH_NOTE = 2002;
    private static final int MATCH_NOTES_NEARBY = 2003;
    private static final int MATCH_NOTES_NOTABLE = 2004;
    private static final int MATCH_NOTES_MAP = 2005;
    private static final int MATCH_NOTEMAP_NOTES = 2007;
    private static final int MATCH_AUTHOR_NOTES = 2008;
    private static final int MATCH_NOTES_LOCATION = 2009;
    private static final int MATCH_AUTHOR_FAVORITES = 2010;
    private static final int MATCH_NOTES_PRIVATE_PERSONAL = 2011;
    private static final int MATCH_NOTES_PRIVATE_SENT = 2012;
    private static final int MATCH_NOTES_PRIVATE_RECEIVED = 2013;
    private static final int MATCH_NOTES_SEARCH = 2014;
    private static final int MATCH_FLAGGED_NOTES = 2015;
    private static final int MATCH_TAG_NOTES = 2016;
    private static final int MATCH_NOTES_LOCATION_PHOTOS = 2017;
    private static final int MATCH_NOTES_DESTINATION = 2018;

    /**
     * The keys mix the notes_ and note_ prefixes (notes_title but note_latitude), so callers must
     * use each key exactly as listed. _id and notes_id both resolve to notes._id.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    static {
        PROJECTION_MAP.put("_id", "notes._id");
        PROJECTION_MAP.put("notes_id", "notes._id");
        PROJECTION_MAP.put("notes_title", "notes.title");
        PROJECTION_MAP.put("notes_message", "notes.message");
        PROJECTION_MAP.put("notes_display_address", "notes.display_address");
        PROJECTION_MAP.put("notes_image_url", "notes.image_url");
        PROJECTION_MAP.put("note_latitude", "notes.latitude");
        PROJECTION_MAP.put("note_longitude", "notes.longitude");
        PROJECTION_MAP.put("note_visibility", "notes.visibility");
        PROJECTION_MAP.put("note_created_at", "notes.created_at");
        PROJECTION_MAP.put("note_link", "notes.link");
        PROJECTION_MAP.put("notes_favoriters_count", "notes.favoriters_count");
        PROJECTION_MAP.put("notes_comments_count", "notes.comments_count");
        PROJECTION_MAP.put("note_has_external_media", "notes.has_external_media");
        PROJECTION_MAP.put("note_thumbnail_url", "notes.thumbnail_url");
        PROJECTION_MAP.put("note_content_type", "notes.content_type");
        PROJECTION_MAP.put("note_city", "notes.city");
        PROJECTION_MAP.put("note_country", "notes.country");
        PROJECTION_MAP.put("note_lang", "notes.lang");
        PROJECTION_MAP.put("note_implicit_title", "notes.implicit_title");
        PROJECTION_MAP.put("authors_id", "authors._id");
        PROJECTION_MAP.put("authors_name", "authors.name");
        PROJECTION_MAP.put("authors_username", "authors.username");
        PROJECTION_MAP.put("authors_image_url", "authors.avatar_image_url");
        // This column is qualified with assoc_flagged_notes, so it only resolves in a query whose
        // FROM clause includes that table.
        PROJECTION_MAP.put("flagged_note_id", "assoc_flagged_notes.note_id");
    }

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Handles the general note lists and single-note lookups.
     */
    private NotesRepository mRepo;
    /**
     * Handles the personal, sent, received and flagged views.
     */
    private UserNotesRepository mUserNotesRepo;

    public NotesController(
        FinderyContract finderyContract,
        Context context,
        OpenHelper openHelper
    ) {
        mRepo = new NotesRepository(context, finderyContract, openHelper);
        mUserNotesRepo = new UserNotesRepository(
            context,
            finderyContract,
            openHelper
        );
        MATCHER.addURI(finderyContract.authority(), "notes", MATCH_NOTES);
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/nearby",
            MATCH_NOTES_NEARBY
        );
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/notable",
            MATCH_NOTES_NOTABLE
        );
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/map",
            MATCH_NOTES_MAP
        );
        // Because # matches digits only, notes/search, notes/map or notes/location never land on
        // notes/#, whatever the registration order.
        MATCHER.addURI(finderyContract.authority(), "notes/#", MATCH_NOTE);
        MATCHER.addURI(
            finderyContract.authority(),
            "notemaps/#/notes",
            MATCH_NOTEMAP_NOTES
        );
        MATCHER.addURI(finderyContract.authority(), "authors/#/notes", MATCH_AUTHOR_NOTES);
        // UriMatcher compares whole segments, so location and location_with_photos are distinct,
        // and neither matches the other.
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/location",
            MATCH_NOTES_LOCATION
        );
        MATCHER.addURI(finderyContract.authority(), "notes/location_with_photos", MATCH_NOTES_LOCATION_PHOTOS);
        MATCHER.addURI(
            finderyContract.authority(),
            "authors/#/favorites",
            MATCH_AUTHOR_FAVORITES
        );
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/personal",
            MATCH_NOTES_PRIVATE_PERSONAL
        );
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/sent",
            MATCH_NOTES_PRIVATE_SENT
        );
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/received",
            MATCH_NOTES_PRIVATE_RECEIVED
        );
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/search",
            MATCH_NOTES_SEARCH
        );
        // notes/#/flagged has three segments, so it never collides with notes/#. For example,
        // notes/12/flagged is routed to the user-notes repository.
        MATCHER.addURI(
            finderyContract.authority(),
            "notes/#/flagged",
            MATCH_FLAGGED_NOTES
        );
        MATCHER.addURI(
            finderyContract.authority(),
            "tag/#/notes",
            MATCH_TAG_NOTES
        );
        MATCHER.addURI(
            finderyContract.authority(),
            "destinations/#/notes",
            MATCH_NOTES_DESTINATION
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
        // The projection is mapped once, before the switch, and reused by whichever branch runs.
        Iterable<String> internalProjection = transformInboundProjection(
            projection,
            new ProjectionTransform(PROJECTION_MAP)
        );
        switch(MATCHER.match(uri)) {
            case MATCH_NOTES:
                // The bare notes collection takes no id and no limit; all arguments pass straight
                // through.
                rv = mRepo.lookup(internalProjection, selection, selectionArgs,
                    sortOrder);
                break;
            case MATCH_NOTE:
                // Looks up one note by the id in notes/#, read with the one-argument getApiId.
                rv = mRepo.lookup(
                    getApiId(uri),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_NEARBY:
                rv = mRepo.lookupNearby(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_NOTABLE:
                rv = mRepo.lookupNotable(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_MAP:
                rv = mRepo.lookupMapNotes(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTEMAP_NOTES:
                // TextUtils.isEmpty is true for both null and an empty string, so both get
                // note_created_at DESC. A caller-given order such as note_title ASC is kept as is.
                // The default uses the outward name from PROJECTION_MAP, not notes.created_at.
                String defaultSort = TextUtils.isEmpty(sortOrder)
                    ? "note_created_at DESC"
                    : sortOrder;
                rv = mRepo.lookupForNotemap(
                    getApiId(uri, 1),
                    internalProjection,
                    selection,
                    selectionArgs,
                    defaultSort
                );
                break;
            case MATCH_AUTHOR_NOTES:
                // The author id is the second segment of authors/#/notes, for example the 9 in
                // authors/9/notes. getLimit supplies a row limit from the same URI.
                rv = mRepo.lookupForAuthor(
                    getApiId(uri, 1),
                    getLimit(uri),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_LOCATION:
                rv = mRepo.lookupLocation(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_AUTHOR_FAVORITES:
                // Favorites use the same author id and limit handling as the author list, but call
                // a separate repository method.
                rv = mRepo.lookupFavoritesForAuthor(
                    getApiId(uri, 1),
                    getLimit(uri),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_PRIVATE_PERSONAL:
                // The three private views share one shape: no id, only projection, selection,
                // arguments and sort, each sent to its own UserNotesRepository method.
                rv = mUserNotesRepo.lookupPrivatePersonal(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_PRIVATE_SENT:
                rv = mUserNotesRepo.lookupPrivateSent(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_PRIVATE_RECEIVED:
                rv = mUserNotesRepo.lookupPrivateReceived(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_SEARCH:
                rv = mRepo.lookupSearchResults(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_FLAGGED_NOTES:
                // Takes the note id from segment 1 of notes/#/flagged and queries
                // UserNotesRepository rather than NotesRepository.
                rv = mUserNotesRepo.lookupFlaggedNote(
                    getApiId(uri, 1),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_TAG_NOTES:
                // The id comes from tag/#/notes, whose first segment is the singular tag, unlike
                // the plural paths elsewhere.
                rv = mRepo.lookupNotesForTag(
                    getApiId(uri, 1),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_LOCATION_PHOTOS:
                // location_with_photos calls its own repository method instead of going through
                // the plain location case.
                rv = mRepo.lookupLocationPhotos(
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
            case MATCH_NOTES_DESTINATION:
                // Destination notes read the destination id from segment 1 and take no limit.
                rv = mRepo.lookupForDestination(
                    getApiId(uri, 1),
                    internalProjection,
                    selection,
                    selectionArgs,
                    sortOrder
                );
                break;
        }
        // rv is still null here if the URI matched none of the seventeen patterns.
        return rv;
    }
}
