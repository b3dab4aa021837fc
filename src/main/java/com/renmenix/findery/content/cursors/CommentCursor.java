/*
 * Single shared instance that reads one comment row by column name. Comment fields come from
 * "comments_" columns. Author fields prefer "authors_" columns, and when those are null they fall
 * back to a comment column or report absence.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;

import com.google.common.base.Optional;
import com.renmenix.findery.utils.ImageUtils;

import java.util.Date;

public final class CommentCursor extends ObjectCursor {
    private static final CommentCursor INSTANCE = new CommentCursor();
    public static CommentCursor getInstance() {
        return INSTANCE;
    }
    protected CommentCursor(){}

    public Uri getAvatarUri(Cursor cursor){
        // The shared image helper sizes the avatar with the default avatar size.
        return getImageUri(cursor, "authors_image_url",
                ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE);
    }

    public Spanned getCommentText(Cursor cursor) {
        // Renders the comment as HTML with line breaks; getRawCommentText returns the same column
        // unformatted.
        return getHtmlWithBreaks(cursor, "comments_comment");
    }

    public String getRawCommentText(Cursor cr) {
        return getString(cr, "comments_comment");
    }

    public Date getCreatedAt(Cursor cursor) {
        return getDate(cursor, "comments_created_at");
    }

    public long getId(Cursor cursor) {
        return getLong(cursor, "comments_id");
    }

    /*
     * This is nullable because we may or may not have a local
     * representation of the author.
     */
    public String getAuthorUsername(Cursor cursor) {
        final String fromAuthorLocal = getString(cursor, "authors_username");

        // Null is returned only when both username columns are null.
        if (fromAuthorLocal != null) {
            return fromAuthorLocal;
        } else {
            return getString(cursor, "comments_author_username");
        }
    }

    /*
     * Absent when there is no local author data.
     */
    public Optional<Long> getAuthorId(Cursor cursor) {
        // The null check comes first so a missing author yields absent rather than whatever
        // getLong gives for a null column.
        if (!isNull(cursor, "authors_id")) {
            return Optional.fromNullable(getLong(cursor, "authors_id"));
        } else {
            return Optional.absent();
        }
    }
}
