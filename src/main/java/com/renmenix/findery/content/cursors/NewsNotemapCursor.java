/*
 * Single shared instance reading a notemap as shown in news: title, note count, HTML description,
 * link, creation date, image, id and category, each looked up by column name.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import com.renmenix.findery.utils.ImageUtils;

import java.util.Date;

public class NewsNotemapCursor extends ObjectCursor {
    private static final NewsNotemapCursor INSTANCE = new NewsNotemapCursor();
    public static NewsNotemapCursor getInstance() {
        return INSTANCE;
    }
    protected NewsNotemapCursor(){}

    public String getTitle(Cursor cursor) {
        // The title comes from "news_notemap_name", with entities decoded.
        return getStringWithEntities(cursor, "news_notemap_name");
    }

    public int getNoteCount(Cursor cursor) {
        return getInt(cursor, "news_notemap_notecount");
    }

    public Spanned getDescription(Cursor cursor) {
        // The description is rendered as HTML with line breaks; this class has no raw getter for
        // it.
        return getHtmlWithBreaks(cursor, "news_notemap_description");
    }

    public String getLink(Cursor cursor) {
        return getString(cursor, "news_notemap_link");
    }

    public Date getCreatedAt(Cursor cursor) {
        return getDate(cursor, "news_notemap_created_at");
    }

    public Uri getImageUri(Cursor cursor){
        Uri rv = null;
        final String baseUri = getString(cursor, "news_notemap_image_url");
        // As in DestinationCursor, a null or empty base gives null; otherwise the default notemap
        // size is appended as a final path segment.
        if (!TextUtils.isEmpty(baseUri)) {
            rv = Uri.withAppendedPath(Uri.parse(baseUri), ImageUtils.DEFAULT_NOTEMAP_IMAGE_SIZE);
        }
        return rv;
    }

    public long getId(Cursor cursor) {
        return getLong(cursor, "news_notemap_id");
    }

    public int getCategory(Cursor cursor) {
        return getInt(cursor, "news_notemap_category");
    }

}
