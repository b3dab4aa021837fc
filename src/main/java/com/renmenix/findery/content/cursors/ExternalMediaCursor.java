/*
 * Single shared instance reading an external media row by column name. It exposes the embed HTML,
 * width and height, media type and provider name. It also exposes the request URL and the media
 * and thumbnail URLs, each as a raw string or as a parsed Uri.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class ExternalMediaCursor extends ObjectCursor {
    private static final ExternalMediaCursor INSTANCE = new ExternalMediaCursor();
    public static ExternalMediaCursor getInstance() {
        return INSTANCE;
    }
    protected ExternalMediaCursor(){}

    public String getHtml(Cursor cursor) {
        return getString(cursor, "external_media_html");
    }

    public int getWidth(Cursor cursor) {
        return getInt(cursor, "external_media_width");
    }

    public int getHeight(Cursor cursor) {
        return getInt(cursor, "external_media_height");
    }

    public String getRequestUrl(Cursor cursor) {
        return getString(cursor, "external_media_request_url");
    }

    public String getProviderName(Cursor cursor) {
        return getString(cursor, "external_media_provider_name");
    }

    public int getMediaType(Cursor cursor) {
        // Returns the stored type code as an int without interpreting it.
        return getInt(cursor, "external_media_type");
    }

    public String getThumbnailUrl(Cursor cursor) {
        return getString(cursor, "external_media_thumbnail_url");
    }

    public Uri getThumbnailUri(Cursor cursor) {
        final String thumbUrl = getThumbnailUrl(cursor);
        // Null or empty strings give null instead of a Uri, so callers must check before use.
        return !TextUtils.isEmpty(thumbUrl) ? Uri.parse(thumbUrl) : null;
    }

    public String getUrl(Cursor cursor) {
        return getString(cursor, "external_media_url");
    }

    public Uri getUri(Cursor cursor) {
        final String url = getUrl(cursor);
        // Same rule as getThumbnailUri: a null or empty url gives null, otherwise Uri.parse of it.
        return !TextUtils.isEmpty(url) ? Uri.parse(url) : null;
    }
}
