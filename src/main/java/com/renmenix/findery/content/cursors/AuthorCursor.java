/*
 * Single shared instance that reads one author row from a caller-supplied cursor, looking up each
 * value by column name through the ObjectCursor helpers. The caller positions the cursor, and
 * every getter reads its current row. It implements AuthorListItem so list code can read authors
 * and followers through the same four calls.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import com.renmenix.findery.utils.ImageUtils;

public final class AuthorCursor extends ObjectCursor implements AuthorListItem {
    private static final AuthorCursor INSTANCE = new AuthorCursor();
    public static AuthorCursor getInstance() {
        return INSTANCE;
    }
    protected AuthorCursor(){}
    @Override
    public String getUserName(Cursor cursor) {
        return getString(cursor, "authors_username");
    }

    public Spanned getDescription(Cursor cursor) {
        // Formats the description HTML with paragraph handling; getRawDescription returns the same
        // column unformatted.
        return getHtmlWithParagraphs(cursor, "authors_description");
    }

    public String getRawDescription(Cursor cursor) {
        return getString(cursor, "authors_description");
    }

    @Override
    public String getHomeTown(Cursor cursor) {
        return getString(cursor, "authors_hometown");
    }

    public String getBlogURL(Cursor cursor) {
        return getString(cursor, "authors_blog_url");
    }

    public String getTwitter(Cursor cursor) {
        String rv = getString(cursor, "authors_twitter");
        if (!TextUtils.isEmpty(rv)) {
            rv = Uri.parse(getString(cursor, "authors_twitter")).getLastPathSegment();
        }
        return rv;
    }

    @Override
    public Uri getAvatarUri(Cursor cursor) {
        Uri rv = null;
        final String baseUri = getString(cursor, "authors_image_url");
        // Only a null column is skipped; an empty string still goes to makeAvatarImageUri.
        if (baseUri != null) {
            rv = ImageUtils.makeAvatarImageUri(getString(cursor, "authors_image_url"));
        }
        return rv;
    }

    public long getId(Cursor cursor) {
        return getLong(cursor, "authors_id");
    }

    public String getEmail(Cursor cursor) {
        return getString(cursor, "authors_email");
    }

    @Override
    public String getName(Cursor cursor) {
        return getString(cursor, "authors_name");
    }

    public int getNotesCount(Cursor cursor) {
        // Reads "count_notes", which, unlike the other counts, has no "authors_" prefix.
        return getInt(cursor, "count_notes");
    }

    public int getNotemapsCount(Cursor cursor) {
        return getInt(cursor, "authors_count_notemaps");
    }

    public int getFavoriteNotesCount(Cursor cursor) {
        return getInt(cursor, "authors_count_favorites");
    }

    public int getFollowedNotemapsCount(Cursor cursor) {
        return getInt(cursor, "authors_count_followed_notemaps");
    }

    public int getFollowersCount(Cursor cursor) {
        return getInt(cursor, "authors_count_followed");
    }

    public int getFollowingCount(Cursor cursor) {
        return getInt(cursor, "authors_count_following");
    }
}
