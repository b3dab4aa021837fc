/*
 * Single shared instance reading a note as it appears in news. Text fields come both formatted and
 * raw, images come as sized Uris, and counts, category and flags come as plain values. Getters
 * read the current row of the caller's cursor by column name.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import com.renmenix.findery.utils.ImageUtils;

import java.util.Date;

public class NewsNoteCursor extends ObjectCursor {
    private static final NewsNoteCursor INSTANCE = new NewsNoteCursor();
    public static NewsNoteCursor getInstance() {
        return INSTANCE;
    }
    protected NewsNoteCursor(){}

    public String getTitle(Cursor cursor) {
        // Decodes entities in the title; getRawTitle returns the column as stored.
        return getStringWithEntities(cursor, "news_note_title");
    }

    public String getRawTitle(Cursor cursor) {
        return getString(cursor, "news_note_title");
    }

    public Spanned getMessage(Cursor cursor) {
        // Renders the message as HTML with line breaks; getRawMessage keeps the stored text.
        return getHtmlWithBreaks(cursor, "news_note_message");
    }

    public String getRawMessage(Cursor cursor) {
        return getString(cursor, "news_note_message");
    }

    public String getDisplayAddress(Cursor cursor) {
        return getString(cursor, "news_note_display_address");
    }

    public Uri getImageUri(Cursor cursor) {
        // Calls the three-argument getImageUri helper with the note column and the default note
        // size.
        return getImageUri(cursor, "news_note_image_url",
                ImageUtils.DEFAULT_NOTE_IMAGE_SIZE);
    }

    public double getLatitude(Cursor cursor) {
        return getDouble(cursor, "news_note_latitude");
    }

    public double getLongitude(Cursor cursor) {
        return getDouble(cursor, "news_note_longitude");
    }

    public String getLink(Cursor cursor) {
        return getString(cursor, "news_note_link");
    }

    public String getVisibility(Cursor cursor) {
        return getString(cursor, "news_note_visibility");
    }

    public Date getCreatedAt(Cursor cursor) {
        return getDate(cursor, "news_note_created_at");
    }

    public Uri getAvatarUri(Cursor cursor) {
        // The avatar comes from the "authors_" column, not a "news_note_" one, at the default
        // avatar size.
        return getImageUri(cursor,  "authors_image_url",
                ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE);
    }

    public long getId(Cursor cursor) {
        return getLong(cursor, "news_note_id");
    }

    public int getFavoritersCount(Cursor cursor) {
        return getInt(cursor, "news_note_favoriters_count");
    }

    public int getCommentsCount(Cursor cursor) {
        return getInt(cursor, "news_note_comments_count");
    }

    public int getCategory(Cursor cursor) {
        return getInt(cursor, "news_note_category");
    }

    public boolean getHasExternalMedia(Cursor cursor) {
        // Read through getBool, so the base helper turns the stored column into a boolean.
        return getBool(cursor, "news_note_has_external_media");
    }

    public String getThumbnailUrl(Cursor cursor) {
        return getString(cursor, "news_note_thumbnail_url");
    }

    public Uri getThumbnailUri(Cursor cursor) {
        final String thumbUrl = getThumbnailUrl(cursor);
        // Null or empty thumbnail strings give null; others are parsed with Uri.parse.
        return !TextUtils.isEmpty(thumbUrl) ? Uri.parse(thumbUrl) : null;
    }
}
