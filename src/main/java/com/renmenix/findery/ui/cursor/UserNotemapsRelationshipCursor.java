/*
 * Shared singleton that reads the user_notemaps_relationships_is_following boolean from the
 * current row of a Cursor passed in; it keeps no per-cursor state, so callers can share the one
 * instance.
 */
package com.renmenix.findery.ui.cursor;

import android.database.Cursor;

import com.renmenix.findery.content.cursors.ObjectCursor;

public final class UserNotemapsRelationshipCursor extends ObjectCursor {
    private static final UserNotemapsRelationshipCursor INSTANCE = new UserNotemapsRelationshipCursor();

    public static UserNotemapsRelationshipCursor getInstance() {
        return INSTANCE;
    }

    protected UserNotemapsRelationshipCursor() {
        super();
    }

    public boolean getIsFollowing(Cursor cursor) {
        return getBool(cursor, "user_notemaps_relationships_is_following");
    }
}
