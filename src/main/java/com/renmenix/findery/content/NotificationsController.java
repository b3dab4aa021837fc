/*
 * Answers content queries for the notifications list: a URI with path notifications under the
 * contract's authority is matched, and the caller's projection is passed with PROJECTION_MAP to
 * transformInboundProjection before going to NotificationsRepository.lookup. Any other URI yields
 * a null cursor. The matcher and map are static, so every instance shares the routes the
 * constructor registers.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.NotificationsRepository;

import java.util.Map;

public class NotificationsController extends Controller {
    private static final int MATCH_ALL = 2001;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Keys are the column names callers ask for, and values are table-qualified columns, so fields
     * from notifications and authors can sit in one result.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();

    static {
        PROJECTION_MAP.put("notifications_news_item_id", "notifications.news_item_id");
        PROJECTION_MAP.put("notifications_actor_id", "notifications.actor_id");
        PROJECTION_MAP.put("notifications_text", "notifications.text");
        PROJECTION_MAP.put("notifications_api_id", "notifications.api_id");
        PROJECTION_MAP.put("notifications_news_type", "notifications.news_type");
        PROJECTION_MAP.put("authors_username", "authors.username");
        PROJECTION_MAP.put("authors_image_url", "authors.avatar_image_url");
    }

    private NotificationsRepository mRepo;

    public NotificationsController(TransientContract contract, Context ctx, OpenHelper helper) {
        mRepo = new NotificationsRepository(ctx, contract, helper);
        MATCHER.addURI(contract.authority(), "notifications", MATCH_ALL);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor rv = null;
        Iterable<String> internalProjection = transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP));

        switch (MATCHER.match(uri)) {

            case MATCH_ALL:
                // Only the projection is forwarded here; selection, selection arguments and sort
                // order are not passed to the repository.
                rv = mRepo.lookup(internalProjection);
                break;
        }
        return rv;
    }

}
