/*
 * Returns settings rows through one route, users/settings. The URI carries no id; the id comes
 * from CurrentUser.apiId() when the query runs. That id goes to
 * UserAuthorsRepository.lookupUserSettings along with the projection transformed by PROJECTION_MAP
 * and the caller's selection, arguments and sort order. Other URIs return null.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import java.util.Map;

public class SettingsUserController extends Controller {
    private static final int MATCH_USERS_SETTINGS = 2001;

    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // authors_id is the one key without the settings_ prefix, yet it still reads from the
        // settings table, from its author_id column.
        PROJECTION_MAP.put("authors_id", "settings.author_id");
        // The remaining keys pair a phone and an email column for each of leaves, mentions,
        // comments, follows and favorites, plus the bump column. Each key is the settings column
        // name with a settings_ prefix.
        PROJECTION_MAP.put("settings_bump_into_notes_by_people_follow",
                "settings.bump_into_notes_by_people_follow");
        PROJECTION_MAP.put("settings_phone_leaves",
                "settings.phone_leaves");
        PROJECTION_MAP.put("settings_phone_mentions",
                "settings.phone_mentions");
        PROJECTION_MAP.put("settings_phone_comments",
                "settings.phone_comments");
        PROJECTION_MAP.put("settings_phone_follows",
                "settings.phone_follows");
        PROJECTION_MAP.put("settings_phone_favorites",
                "settings.phone_favorites");
        PROJECTION_MAP.put("settings_email_leaves",
                "settings.email_leaves");
        PROJECTION_MAP.put("settings_email_mentions",
                "settings.email_mentions");
        PROJECTION_MAP.put("settings_email_comments",
                "settings.email_comments");
        PROJECTION_MAP.put("settings_email_follows",
                "settings.email_follows");
        PROJECTION_MAP.put("settings_email_favorites",
                "settings.email_favorites");
    }

    /**
     * Repository for the current user's settings
     */
    private final UserAuthorsRepository mRepo;

    /**
     * Constructor.
     *
     * @param contract   FinderyContract
     * @param context    Context
     * @param openHelper UserOpenHelper
     */
    public SettingsUserController(
            FinderyContract contract,
            Context context,
            UserOpenHelper openHelper) {
        mRepo = new UserAuthorsRepository(context, contract, openHelper);
        MATCHER.addURI(contract.authority(),
                "users/settings",
                MATCH_USERS_SETTINGS);
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs,
            String sortOrder) {
        Cursor rv = null;
        Iterable<String> internalProjection = transformInboundProjection(projection,
                new ProjectionTransform(PROJECTION_MAP));
        switch (MATCHER.match(uri)) {

            case MATCH_USERS_SETTINGS:
                // The id is read at query time, so the rows follow whatever CurrentUser.apiId()
                // returns then, not anything fixed at construction.
                rv = mRepo.lookupUserSettings(CurrentUser.apiId(),
                        internalProjection,
                        selection,
                        selectionArgs,
                        sortOrder);
                break;
        }
        return rv;
    }

}
