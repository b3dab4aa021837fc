/*
 * Single shared instance that reads a follower row through the AuthorListItem calls plus an id,
 * using "followers_" columns.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;

import com.renmenix.findery.utils.ImageUtils;

public final class FollowersCursor extends ObjectCursor implements AuthorListItem {
    private static final FollowersCursor INSTANCE = new FollowersCursor();
    public static FollowersCursor getInstance() {
        return INSTANCE;
    }
    protected FollowersCursor(){}
    @Override
    public String getName(Cursor cursor) {
        return getString(cursor, "followers_name");
    }

    @Override
    public String getUserName(Cursor cursor) {
        return getString(cursor, "followers_username");
    }

    @Override
    public String getHomeTown(Cursor cursor) {
        return getString(cursor, "followers_hometown");
    }

    @Override
    public Uri getAvatarUri(Cursor cursor) {
        // The column is passed straight to makeAvatarImageUri with no null check, so what a null
        // URL yields depends on that method. AuthorCursor, by contrast, returns null first.
        return ImageUtils.makeAvatarImageUri(getString(cursor, "followers_image_url"));
    }

    public long getId(Cursor cursor) {
        return getLong(cursor, "followers_id");
    }
}
